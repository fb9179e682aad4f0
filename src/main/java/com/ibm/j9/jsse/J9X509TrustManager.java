/*
 * Makes trust decisions from one KeyStore: server chains are passed with the current time to
 * CertificateVerifierSecurity, and the accepted issuers are the certificates held in the store's
 * trusted certificate entries.
 */
package com.ibm.j9.jsse;

import com.ibm.j9.jsse.support.Msg;
import com.ibm.oti.security.provider.CertificateVerifierSecurity;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.X509TrustManager;

public final class J9X509TrustManager implements X509TrustManager {

private final KeyStore keyStore;

public J9X509TrustManager(KeyStore ks)
{
	keyStore = ks;
}

/* (non-Javadoc)
 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
 */
public void checkClientTrusted(X509Certificate[] certificates,
		String authenticationType) throws CertificateException{
	throw new CertificateException(Msg.getString("K03bc")); //$NON-NLS-1$
}

/* (non-Javadoc)
 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
 */
public void checkServerTrusted(X509Certificate[] certificates,
		String authenticationType) throws CertificateException {
		// new Date() means validity is judged at the moment of each call.
		CertificateVerifierSecurity.verifyCertificateChain(keyStore, certificates, new Date());
}

public X509Certificate[] getAcceptedIssuers() {
	Vector result = null;
	try
	{
		result = new Vector(this.keyStore.size());
		Enumeration aliases = keyStore.aliases();
		while(aliases.hasMoreElements())
		{
			String alias = (String)aliases.nextElement();
			// Only trusted certificate entries count; certificates attached to key entries are
			// left out.
			if (keyStore.isCertificateEntry(alias))
			{
				result.add(keyStore.getCertificate(alias));
			}
		}
	}
	catch(KeyStoreException e)
	{
		// A key store error, such as a store that was never loaded, yields null instead of a
		// partial array.
		return null;
	}
	return (X509Certificate[])result.toArray(new X509Certificate[result.size()]);
}
}
