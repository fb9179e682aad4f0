package com.ibm.oti.security.provider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Checks a certificate chain, peer certificate first, against the trusted
 * certificate entries of a key store.
 */
public class CertificateVerifierSecurity {

	/**
	 * Accepts the chain only when every certificate is valid on the date, each
	 * is signed by the next, and the last is, or is signed by, a trusted entry.
	 */
	public static void verifyCertificateChain(KeyStore keyStore, X509Certificate[] chain, Date date)
			throws CertificateException {
		// A null or empty chain is refused before any check.
		if (chain == null || chain.length == 0) {
			throw new CertificateException("empty certificate chain"); //$NON-NLS-1$
		}
		try {
			for (int i = 0; i < chain.length; i++) {
				chain[i].checkValidity(date);
				if (i + 1 < chain.length) {
					// Each certificate must be signed by the key of the one after it. The last one
					// is checked only against the key store below.
					chain[i].verify(chain[i + 1].getPublicKey());
				}
			}
			X509Certificate last = chain[chain.length - 1];
			Enumeration aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String)aliases.nextElement();
				// Key entries are skipped, so only certificate entries act as trust anchors.
				if (!keyStore.isCertificateEntry(alias)) {
					continue;
				}
				X509Certificate trusted = (X509Certificate)keyStore.getCertificate(alias);
				// An exact match accepts a chain that ends at a trusted certificate itself.
				if (trusted.equals(last)) {
					return;
				}
				if (trusted.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
					try {
						last.verify(trusted.getPublicKey());
						return;
					} catch (GeneralSecurityException e) {
						// another trusted entry with that name may have signed it
					}
				}
			}
		} catch (CertificateException e) {
			// Rethrown unchanged so validity failures keep their own types, apart from wrapped
			// signature errors.
			throw e;
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e.toString());
		}
		// Also reached when the key store has no certificate entries.
		throw new CertificateException("no trusted certificate for " + chain[chain.length - 1].getIssuerX500Principal()); //$NON-NLS-1$
	}
}
