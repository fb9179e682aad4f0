/*
 * Socket code uses this interface to reach randomness, chain checks, the per-host session cache,
 * the session-creation switch and client key selection without knowing the context class. A chain
 * that is refused surfaces as CertificateException. The alias from getClientAlias is the key that
 * the chain and private-key lookups then take.
 */
package com.ibm.j9.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * What an SSL socket needs of its context: randomness, trust, the session
 * cache and the client's keys.
 */
public interface J9SSLContext {

	public void getRandomBytes(byte[] buffer);

	public void verifyCertificateChain(X509Certificate[] certChain) throws CertificateException;

	public void addSession(SessionState session);

	public void removeSession(SessionState session);

	public SessionState getSession(String hostName);

	public J9SSLSessionContext getSessionContext();

	public boolean getSessionCreationEnabled();

	public void setEnableSessionCreation(boolean enabled);

	public String getClientAlias(String[] keyAlgorithmName, Principal[] trustedIssuers);

	public X509Certificate[] getClientCertificateChain(String alias);

	public PrivateKey getPrivateKey(String alias);
}
