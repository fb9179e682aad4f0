package com.ibm.j9.jsse;

import com.ibm.oti.security.provider.X509CertImpl;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

/**
 * The javax.security.cert form of an X509CertImpl.
 */
public class X509CertificateJSSE extends X509Certificate {

	private final java.security.cert.X509Certificate cert;

	public X509CertificateJSSE(X509CertImpl impl) {
		cert = impl.getCertificate();
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		try {
			cert.checkValidity(date);
		} catch (java.security.cert.CertificateExpiredException e) {
			throw new CertificateExpiredException(e.getMessage());
		} catch (java.security.cert.CertificateNotYetValidException e) {
			throw new CertificateNotYetValidException(e.getMessage());
		}
	}

	/**
	 * Answers the version as it is encoded: 0 for version 1.
	 */
	public int getVersion() {
		return cert.getVersion() - 1;
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		try {
			return cert.getEncoded();
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new CertificateEncodingException(e.getMessage());
		}
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		verify(key, null);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		try {
			if (sigProvider == null) {
				cert.verify(key);
			} else {
				cert.verify(key, sigProvider);
			}
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateException(e.getMessage());
		}
	}

	public String toString() {
		return cert.toString();
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}
}
