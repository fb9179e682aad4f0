/*
 * Checks the IBMJ9X509 trust and key managers and the JSSE certificate wrapper against the key
 * store from TestPeer. That key store has the aliases client, expired, rogue and server. The
 * static block calls TestPeer.install before any test runs. Each test rebuilds the chains it needs
 * through the chain helper.
 */
package com.ibm.j9.jsse.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.j9.jsse.X509CertificateJSSE;
import com.ibm.oti.security.provider.X509CertImpl;

import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class X509ManagersTest {
	static {
		TestPeer.install();
	}

	private static X509Certificate[] chain(String alias) throws Exception {
		Certificate[] chain = TestPeer.keyStore().getCertificateChain(alias);
		// Retypes the Certificate array as X509Certificate[], which throws ArrayStoreException if
		// any element is not an X509Certificate.
		return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

	@Test
	public void trustManager() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("IBMJ9X509");
		tmf.init(TestPeer.keyStore());
		X509TrustManager tm = (X509TrustManager)tmf.getTrustManagers()[0];
		tm.checkServerTrusted(chain("server"), "RSA");
		// The leaf certificate alone, without its issuer, must also pass.
		tm.checkServerTrusted(new X509Certificate[] {chain("server")[0]}, "RSA");
		// Chains under the aliases rogue and expired must each be rejected; reaching fail means
		// one was accepted.
		for (String alias : new String[] {"rogue", "expired"}) {
			try {
				tm.checkServerTrusted(chain(alias), "RSA");
				fail(alias);
			} catch (CertificateException e) {
			}
		}
		try {
			// The client chain is expected to fail the client trust check.
			tm.checkClientTrusted(chain("client"), "RSA");
			fail();
		} catch (CertificateException e) {
		}
		// The only accepted issuer is the second certificate of the server chain.
		assertArrayEquals(new X509Certificate[] {chain("server")[1]}, tm.getAcceptedIssuers());
	}

	@Test
	public void keyManager() throws Exception {
		KeyStore keyStore = TestPeer.keyStore();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("IBMJ9X509");
		kmf.init(keyStore, TestPeer.PASSWORD);
		X509KeyManager km = (X509KeyManager)kmf.getKeyManagers()[0];
		String[] aliases = km.getClientAliases("RSA", null);
		Arrays.sort(aliases);
		assertArrayEquals(new String[] {"client", "expired", "rogue", "server"}, aliases);
		// With no matching key type the manager returns null, not an empty array.
		assertNull(km.getClientAliases("EC", null));
		Principal[] issuers = {chain("rogue")[0].getIssuerDN()};
		// EC matches no alias, so RSA plus the issuer of rogue's leaf is expected to pick rogue.
		assertEquals("rogue", km.chooseClientAlias(new String[] {"EC", "RSA"}, issuers, null));
		assertArrayEquals(chain("client"), km.getCertificateChain("client"));
		assertEquals(keyStore.getKey("client", TestPeer.PASSWORD), km.getPrivateKey("client"));
	}

	@Test
	public void certificateEqualityFromEncoding() throws Exception {
		byte[] encoded = chain("server")[0].getEncoded();
		X509CertificateJSSE cert = new X509CertificateJSSE(new X509CertImpl(encoded));
		// A cloned array makes equality depend on content, not on sharing the same array.
		X509CertificateJSSE same = new X509CertificateJSSE(new X509CertImpl(encoded.clone()));
		int hash = 0;
		for (int i = 0; i < encoded.length; i++) {
			// Signed bytes weighted by index, with int overflow wrapping; for bytes 0x30, 0x82
			// this is 0*48 + 1*(-126) = -126.
			hash += encoded[i] * i;
		}
		assertEquals(same, cert);
		assertEquals(hash, cert.hashCode());
		assertFalse(cert.equals(new X509CertificateJSSE(new X509CertImpl(chain("client")[0].getEncoded()))));
		assertFalse(cert.equals("certificate"));
	}
}
