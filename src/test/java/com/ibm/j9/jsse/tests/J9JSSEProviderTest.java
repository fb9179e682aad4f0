/*
 * Checks the J9JSSE provider's registration and its client-only SSLContext through the standard
 * javax.net.ssl lookups. The static block puts the provider first, so getInstance calls without a
 * provider name find its classes. The tests share system properties, so defaultSocketFactory
 * clears what it sets before other tests run.
 */
package com.ibm.j9.jsse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.j9.jsse.J9X509KeyManager;
import com.ibm.j9.jsse.J9X509TrustManager;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class J9JSSEProviderTest {
	static {
		TestPeer.install();
	}

	@Test
	public void providerServesItsOwnClasses() throws Exception {
		for (String name : new String[] {"SSL", "TLS", "TLSv1", "SSLv3"}) {
			assertEquals("J9JSSE", SSLContext.getInstance(name).getProvider().getName());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("IBMJ9X509");
		// A null key store makes X509TrustManagerFactory load the javax.net.ssl.trustStore file,
		// else the runtime's cacerts. No trust-store property is set here, so cacerts is loaded
		// with a null password.
		tmf.init((KeyStore)null);
		assertTrue(tmf.getTrustManagers()[0] instanceof J9X509TrustManager);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("IBMJ9X509");
		kmf.init(null, null);
		assertTrue(kmf.getKeyManagers()[0] instanceof J9X509KeyManager);
	}

	@Test
	public void contextIsClientOnly() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		try {
			// A plain TrustManager of no X509 kind must make init fail with
			// KeyManagementException.
			context.init(null, new TrustManager[] {new TrustManager() {}}, null);
			fail();
		} catch (KeyManagementException e) {
		}
		// All nulls select the default managers. The server side must then be absent: there is no
		// server session context, and server sockets and engines throw
		// UnsupportedOperationException.
		context.init(null, null, null);
		assertNull(context.getServerSessionContext());
		try {
			context.getServerSocketFactory();
			fail();
		} catch (UnsupportedOperationException e) {
		}
		try {
			context.createSSLEngine();
			fail();
		} catch (UnsupportedOperationException e) {
		}
	}

	@Test
	public void trustManagerFactoryErrors() throws Exception {
		assertEquals("IBMJ9X509", TrustManagerFactory.getDefaultAlgorithm());
		assertEquals("J9JSSE", TrustManagerFactory.getInstance("IBMJ9X509", "J9JSSE").getProvider().getName());
		// The test expects a null name and an unknown name to give the same
		// NoSuchAlgorithmException.
		for (String algorithm : new String[] {null, "none"}) {
			try {
				TrustManagerFactory.getInstance(algorithm);
				fail();
			} catch (NoSuchAlgorithmException e) {
			}
		}
		try {
			// An empty provider name is an argument error, whereas a non-empty unknown name is
			// NoSuchProviderException.
			TrustManagerFactory.getInstance("IBMJ9X509", "");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			TrustManagerFactory.getInstance("IBMJ9X509", "none");
			fail();
		} catch (NoSuchProviderException e) {
		}
		try {
			// When the provider object itself is given, an algorithm it does not offer is
			// NoSuchAlgorithmException.
			TrustManagerFactory.getInstance("none", Security.getProvider("J9JSSE"));
			fail();
		} catch (NoSuchAlgorithmException e) {
		}
	}

	@Test
	public void defaultSocketFactory() throws Exception {
		SSLServerSocket server = TestPeer.server("server", "TLSv1", "TLS_RSA_WITH_AES_128_CBC_SHA", false);
		try {
			// the built-in factory trusts the key store named by javax.net.ssl.trustStore
			System.setProperty("javax.net.ssl.trustStore", "src/test/resources/test.p12");
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			// The trust-store properties above must be set before this call, because the default
			// factory's trust managers are built from them.
			Socket socket = SSLSocketFactory.getDefault().createSocket("localhost", server.getLocalPort());
			assertEquals("DEFAULT from anonymous", TestPeer.exchange(socket, "default"));
			socket.close();
			// The test expects a class name that cannot be loaded to fall back to the provider's
			// own factory. A loadable name, set next, must be used as given.
			System.setProperty("ssl.SocketFactory.provider", "no.such.Factory");
			assertEquals(com.ibm.j9.jsse.SSLSocketFactory.class, SSLSocketFactory.getDefault().getClass());
			System.setProperty("ssl.SocketFactory.provider", "sun.security.ssl.SSLSocketFactoryImpl");
			assertEquals("sun.security.ssl.SSLSocketFactoryImpl", SSLSocketFactory.getDefault().getClass().getName());
		} finally {
			server.close();
			// Cleared even on failure, so later null-key-store inits in other tests read cacerts
			// again.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("ssl.SocketFactory.provider");
		}
	}
}
