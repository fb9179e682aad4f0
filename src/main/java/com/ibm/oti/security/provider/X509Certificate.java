/*
 * Adapts an X509CertImpl to the java.security.cert.X509Certificate API by passing each overridden
 * method to the certificate that the runtime's X.509 factory parsed. Arguments, results and
 * exceptions pass through unchanged. The wrapped object is fixed at construction and is the same
 * one the X509CertImpl holds. Callers can therefore run checks such as
 * CertificateVerifierSecurity's validity and signature tests on it as on any parsed certificate.
 */
package com.ibm.oti.security.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * The java.security.cert form of an X509CertImpl.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

	/**
	 * This is the X509CertImpl's own parsed certificate, taken by reference from getCertificate.
	 */
	private final java.security.cert.X509Certificate cert;

	/**
	 * Parsing already happened in X509CertImpl, so a bad encoding fails there and never here.
	 */
	public X509Certificate(X509CertImpl impl) {
		cert = impl.getCertificate();
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	/**
	 * CertificateVerifierSecurity calls this for each chain element. It throws the expired or
	 * not-yet-valid exception when the date falls outside notBefore to notAfter.
	 */
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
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

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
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

	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}

	/**
	 * Certificate.equals and hashCode compare these encoded bytes. A wrapper therefore equals any
	 * other certificate object with the same encoding, as the trusted.equals(last) test in
	 * CertificateVerifierSecurity needs.
	 */
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	/**
	 * A SignatureException here means the key did not sign this certificate.
	 * CertificateVerifierSecurity catches it as a GeneralSecurityException so it can try the next
	 * trusted entry with the same subject.
	 */
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public String toString() {
		return cert.toString();
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}
}
