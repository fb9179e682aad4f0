/*
 * Answers key manager queries from one KeyStore opened with one password. Client and server alias
 * lookups walk every alias through getCandidateAliases. That keeps key entries whose X509
 * certificate has exactly the requested public key algorithm and, when trusted issuers are given,
 * whose issuer name matches one of theirs. Each lookup returns null rather than an empty array
 * when nothing matches, and the choose methods take the first alias of a non-null result.
 * Certificate chains and private keys are read straight from the store by alias, with store
 * failures turned into null.
 */
package com.ibm.j9.jsse;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;

public class J9X509KeyManager implements X509KeyManager {

private KeyStore keyStore;
/**
 * The same password is used to recover every private key in getPrivateKey.
 */
private char[] keyStorePassword;

J9X509KeyManager(KeyStore keyStore, char[] keyStorePassword)
{
	this.keyStore = keyStore;
	this.keyStorePassword = keyStorePassword;
}

public String[] getClientAliases(String keyAlgorithmName, Principal[] trustedIssuers) {
	Vector trustedIssuerList = buildTrustedIssuerList(trustedIssuers);
	Vector candidateAliases = null;
	try
	{
		candidateAliases = getCandidateAliases(keyStore,keyAlgorithmName,trustedIssuerList);
	}
	catch (KeyStoreException e)
	{
       // Not expected, but if it occurs, then we can't find the
       // aliases requested, so we finish here.
       return null;
	}

	// An empty match list becomes null, which chooseClientAlias relies on to move to the next
	// algorithm.
	int resultSize = candidateAliases.size();

	if (resultSize != 0)
	{
		String result[] = new String[resultSize];
		candidateAliases.toArray(result);
		return result;
	}
	else
	{
		return null;
	}
}

/**
 * Get list of aliases for key entries in the key store that have
 * the correct algorithm (== keyAlgorithmName) and whose issuer is in
 * the trusted issuer list (any issuer if the list is null).
 * @param keyStore the key store to search
 * @param keyAlgorithmName the required public key algorithm
 * @param trustedIssuerList names of the trusted issuers, or null
 * @return the matching aliases
 * @throws KeyStoreException
 */
private static Vector getCandidateAliases(KeyStore keyStore,
		                           final String keyAlgorithmName,
		                           final Vector trustedIssuerList) throws KeyStoreException

{
	Vector candidateAliases = new Vector();
	Enumeration aliases = keyStore.aliases();

	while(aliases.hasMoreElements())
		{
			String alias = (String)aliases.nextElement();

			if (isEntryCandidate(alias,keyStore,keyAlgorithmName,trustedIssuerList))
			{
				candidateAliases.add(alias);
			}
		}
	return candidateAliases;
}

private static boolean isEntryCandidate(String alias, KeyStore keyStore, String keyAlgorithmName, Vector trustedIssuerList) throws KeyStoreException

{
		// Only key entries qualify; trusted certificate entries never do, whatever their
		// certificate.
		if (keyStore.isKeyEntry(alias))
		{
			Certificate cert = keyStore.getCertificate(alias);
			if (cert instanceof X509Certificate)
			{
				X509Certificate x509Cert = (X509Certificate)cert;
				// Exact, case-sensitive comparison with the algorithm name the certificate's
				// public key reports.
				if (x509Cert.getPublicKey().getAlgorithm().equals(keyAlgorithmName))
				{
					// A null list accepts any issuer, while an empty list accepts none.
					if (trustedIssuerList == null) return true;

					Principal certIssuer = x509Cert.getIssuerDN();
					// Issuers are matched as name strings, not Principal objects, because
					// buildTrustedIssuerList stores names.
					if (trustedIssuerList.contains(certIssuer.getName()))
					{
							return true;
					}
				}
			}
		}
		return false;
}

private static Vector buildTrustedIssuerList(Principal[] trustedIssuers)
{
	// Null in gives null out, which isEntryCandidate treats as no issuer restriction.
	if (trustedIssuers == null) return null;

	Vector result = new Vector(trustedIssuers.length);
	for(int i=0;i<trustedIssuers.length;i++)
	{
		result.add(trustedIssuers[i].getName());
	}

	return result;
}

public String chooseClientAlias(String[] keyAlgorithmNames, Principal[] trustedIssuers, Socket socket) {
	if (keyAlgorithmNames == null) return null;

	for(int i=0;i<keyAlgorithmNames.length;i++)
	{
		String[] aliases = getClientAliases(keyAlgorithmNames[i],trustedIssuers);

		if (aliases != null)
		{
			// A non-null result from getClientAliases always has at least one element, so index 0
			// exists.
			return aliases[0];
		}
	}

	return null;
}


private boolean isValidAlgorithmName(String name)
{
	// Accepts only the exact strings RSA and DSS.
	if (name.equals("RSA") || name.equals("DSS"))
	{
		return true;
	}

	return false;

}

public String[] getServerAliases(String keyAlgorithmName, Principal[] trustedIssuers) {

	if (keyAlgorithmName == null) return null;

	// Without trusted issuers the algorithm must be RSA or DSS, so null issuers with "EC" returns
	// null at once; when issuers are given, any algorithm name reaches the key store search.
	if (trustedIssuers == null && !isValidAlgorithmName(keyAlgorithmName))
	{
		return null;
	}

	Vector trustedIssuerList = buildTrustedIssuerList(trustedIssuers);
	Vector candidateAliases = null;
	try
	{
		candidateAliases = getCandidateAliases(keyStore,keyAlgorithmName,trustedIssuerList);
	}
	catch (KeyStoreException e)
	{
       // Not expected, but if it occurs, then we can't find the
       // aliases requested, so we finish here.
       return null;
	}

	int resultSize = candidateAliases.size();

	if (resultSize != 0)
	{
		String result[] = new String[resultSize];
		candidateAliases.toArray(result);
		return result;
	}
	else
	{
		return null;
	}
}

public String chooseServerAlias(String keyAlgorithmName, Principal[] trustedIssuers, Socket socket) {
	String[] aliases = getServerAliases(keyAlgorithmName,trustedIssuers);
	// getServerAliases never returns an empty array, so a non-null result has an element at index
	// 0.
	if (aliases != null)
		return aliases[0];
	
	return null;
}

public X509Certificate[] getCertificateChain(String certChainAlias) {
	if (certChainAlias == null) return null;

	try
	{
		Certificate[] certChain = keyStore.getCertificateChain(certChainAlias);
		if (certChain != null)
		{
			// Each element is cast to X509Certificate, so the stored chain must hold only X509
			// certificates.
			X509Certificate[] result = new X509Certificate[certChain.length];
			for(int i=0;i<certChain.length;i++)
			{
				result[i]=(X509Certificate)certChain[i];
			}
			return result;
		}
		else
		{
			return null;
		}
	}
	catch (KeyStoreException e)
	{
	  return null;
	}
}

public PrivateKey getPrivateKey(String keyAlias) {
	if (keyAlias == null) return null;
	try
	{
		// Uses the store-wide password; a key that is not a PrivateKey, such as a secret key, or
		// any recovery failure yields null.
		Key result = keyStore.getKey(keyAlias, this.keyStorePassword);
		if (result instanceof PrivateKey)
		{
			return (PrivateKey)result;
		}
		else
		{
			return null;
		}
	}
	catch(KeyStoreException e)
	{
		return null;
	}
	catch(NoSuchAlgorithmException e)
	{
		return null;
	}
	catch(UnrecoverableKeyException f)
	{
		return null;
	}
}

}
