package com.ibm.j9.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * KeyManagerFactory.IBMJ9X509: makes a J9X509KeyManager on a key store and
 * its password; a null key store is an empty one.
 */
public class X509KeyManagerFactory extends KeyManagerFactorySpi {

	private J9X509KeyManager manager;

	protected void engineInit(KeyStore keyStore, char[] password) throws KeyStoreException {
		if (keyStore == null) {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				keyStore.load(null, null);
			} catch (Exception e) {
				throw new KeyStoreException(e.toString());
			}
		}
		manager = new J9X509KeyManager(keyStore, password);
	}

	protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException();
	}

	protected KeyManager[] engineGetKeyManagers() {
		return new KeyManager[] {manager};
	}
}
