package com.ibm.j9.jsse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * TrustManagerFactory.IBMJ9X509: makes a J9X509TrustManager on a key store.
 */
public class X509TrustManagerFactory extends TrustManagerFactorySpi {

	private J9X509TrustManager manager;

	/**
	 * A null key store asks for the default trust material: the key store file
	 * named by javax.net.ssl.trustStore, else the runtime's cacerts.
	 */
	protected void engineInit(KeyStore keyStore) throws KeyStoreException {
		if (keyStore == null) {
			String file = System.getProperty("javax.net.ssl.trustStore", //$NON-NLS-1$
					System.getProperty("java.home") + "/lib/security/cacerts"); //$NON-NLS-1$ //$NON-NLS-2$
			String password = System.getProperty("javax.net.ssl.trustStorePassword"); //$NON-NLS-1$
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				InputStream in = new FileInputStream(file);
				try {
					keyStore.load(in, password == null ? null : password.toCharArray());
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new KeyStoreException(e.toString());
			}
		}
		// A non-null key store is used as given. For the default one, any failure to open or load
		// the file, such as a missing file or a wrong password, becomes a KeyStoreException that
		// holds only the cause's toString.
		manager = new J9X509TrustManager(keyStore);
	}

	/**
	 * Parameter objects are never accepted. Only the key store form of init makes a manager.
	 */
	protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException();
	}

	protected TrustManager[] engineGetTrustManagers() {
		// Each call answers a new array around the same manager. Before any init, the array holds
		// null.
		return new TrustManager[] {manager};
	}
}
