/*
 * Holds the key manager, trust manager, random source and shared session table chosen by
 * J9JSSEContextSSLV3.engineInit, and exposes them to the SSL layer through J9SSLContext. Session
 * calls go straight to the shared table, and server chains are checked through the trust manager.
 * Client aliases, chains and private keys come from the key manager only when it is an
 * X509KeyManager; otherwise those lookups return null. The session-creation flag is only stored
 * and reported here.
 */
package com.ibm.j9.jsse;

import com.ibm.j9.ssl.J9SSLContext;
import com.ibm.j9.ssl.J9SSLSessionContext;
import com.ibm.j9.ssl.SessionState;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class J9JSSESSLContext implements J9SSLContext {

private final X509TrustManager trustManager;
private final KeyManager keyManager;
private final SecureRandom randomSource;
private final J9SSLSessionContext sessionTable;
/**
 * Starts true; only setEnableSessionCreation changes it.
 */
private boolean sessionCreationAllowed = true;

/**
 * Leaves keyManager null, so getClientAlias, getClientCertificateChain and getPrivateKey all
 * return null for a context built this way.
 */
J9JSSESSLContext(X509TrustManager trustManager, SecureRandom random,J9SSLSessionContext sessionTable){
	keyManager = null;
	this.trustManager=trustManager;
	randomSource=random;
	this.sessionTable=sessionTable;
}

J9JSSESSLContext(KeyManager keyManager, X509TrustManager trustManager, SecureRandom random,J9SSLSessionContext sessionTable){
	this.keyManager = keyManager;
	this.trustManager=trustManager;
	randomSource=random;
	this.sessionTable=sessionTable;
}

public void getRandomBytes(byte[] buffer) {
	randomSource.nextBytes(buffer);
}

public void verifyCertificateChain(X509Certificate[] certChain) throws CertificateException{
	// The first certificate's public key algorithm, for example RSA, is passed as the
	// authentication type, so the chain must hold at least one certificate.
	trustManager.checkServerTrusted(certChain, certChain[0].getPublicKey().getAlgorithm());
}

public void addSession(SessionState session) {
	// The table is the one shared with the context's session context wrapper, so added sessions
	// show up there too.
	sessionTable.addSession(session);
}

public void removeSession(SessionState session) {
	sessionTable.removeSession(session);
}

public SessionState getSession(String hostName) {
	return sessionTable.getSession(hostName);
}

/**
 * Return the session context associated with the context.
 * @return the session context
 */
public J9SSLSessionContext getSessionContext()
{
	return sessionTable;
}

/**
 * Determines whether sessions are permitted to be created.
 * @return true if a session can be created, false otherwise.
 */
public boolean getSessionCreationEnabled()
{
	return sessionCreationAllowed;
}

/**
 * Enable or disable session creation for this SSL context.
 * @param enabled true if session creation should be enabled.
 */
public void setEnableSessionCreation(boolean enabled)
{
	sessionCreationAllowed = enabled;
}

public String getClientAlias(String[] keyAlgorithmName, Principal[] trustedIssuers) {

	// Also covers a null keyManager, since null fails instanceof.
	if (!(keyManager instanceof X509KeyManager)) return null;

	X509KeyManager km = (X509KeyManager)keyManager;

	// Algorithms are tried in the given order and the first alias of the first one with any match
	// wins: for {"RSA","DSA"} with no RSA alias and DSA aliases {"a","b"}, the result is "a".
	for (int i=0;i<keyAlgorithmName.length;i++)
		{
		String[] aliases = km.getClientAliases(keyAlgorithmName[i], trustedIssuers);
		if (aliases != null && aliases.length > 0)
			{
			return aliases[0];
			}
		}

	return null;
}

public X509Certificate[] getClientCertificateChain(String alias) {
	if (alias != null) {
	    if (keyManager instanceof X509KeyManager) {
	        X509KeyManager km = (X509KeyManager)keyManager;
	        return km.getCertificateChain(alias);
	    }
	}
	return null;
}

public PrivateKey getPrivateKey(String alias) {
	if (alias != null) {
	    if (keyManager instanceof X509KeyManager) {
	        X509KeyManager km = (X509KeyManager)keyManager;
	        return km.getPrivateKey(alias);
	    }
	}

	return null;
}
}
