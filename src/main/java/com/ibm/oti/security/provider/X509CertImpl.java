package com.ibm.oti.security.provider;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The internal form of one DER-encoded X.509 certificate. The runtime's X.509
 * certificate factory parses the encoding.
 */
public class X509CertImpl {

	private final java.security.cert.X509Certificate certificate;

	public X509CertImpl(byte[] encoded) throws CertificateException {
		// Throws CertificateException when the bytes are not a certificate. A factory is fetched
		// on each construction.
		certificate = (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509") //$NON-NLS-1$
				.generateCertificate(new ByteArrayInputStream(encoded));
	}

	/**
	 * Answers the parsed certificate.
	 */
	public java.security.cert.X509Certificate getCertificate() {
		return certificate;
	}
}
