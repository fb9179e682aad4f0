/*
 * Drives the provider's client socket against TestPeer's SunJSSE server over each supported suite
 * and both protocol versions, then checks what SSLSession reports. It also covers refused
 * handshakes, client authentication, resumption through one context's cache, and sockets layered
 * on an existing connection. Each server is closed in a finally block, which makes its accept
 * throw and ends its thread's loop.
 */
package com.ibm.j9.jsse.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class SSLSocketImplTest {
	static {
		TestPeer.install();
	}

	/**
	 * Callers read the returned session after both the socket and the server are closed, so its
	 * fields must outlive the connection.
	 */
	private static SSLSession connect(String protocol, String suite) throws Exception {
		SSLServerSocket server = TestPeer.server("server", protocol, suite, false);
		try (SSLSocket socket = (SSLSocket)TestPeer.client().getSocketFactory().createSocket("localhost",
				server.getLocalPort())) {
			// SunJSSE takes the ClientKeyExchange format from the offered version
			socket.setEnabledProtocols(new String[] {protocol});
			// A one-element array lets the anonymous listener store the session it receives.
			final SSLSession[] completed = new SSLSession[1];
			socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
				public void handshakeCompleted(HandshakeCompletedEvent event) {
					completed[0] = event.getSession();
				}
			});
			assertEquals("HELLO from anonymous", TestPeer.exchange(socket, "hello"));
			// The listener must already have run by the time exchange returns, or completed[0]
			// would still be null.
			assertEquals(socket.getSession(), completed[0]);
			return socket.getSession();
		} finally {
			server.close();
		}
	}

	@Test
	public void tlsWithCbcSuite() throws Exception {
		SSLSession session = connect("TLSv1", "TLS_RSA_WITH_AES_128_CBC_SHA");
		assertEquals("TLSv1", session.getProtocol());
		assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", session.getCipherSuite());
		// X500Principal.getName uses RFC 2253 form with no space after the comma, while the legacy
		// getSubjectDN name has one. Both strings name the same subject.
		assertEquals("CN=localhost,O=Security", ((X509Certificate)session.getPeerCertificates()[0])
				.getSubjectX500Principal().getName());
		assertEquals("CN=localhost, O=Security", session.getPeerCertificateChain()[0].getSubjectDN().getName());
		// The server sends a chain of two certificates, and the session must keep both.
		assertEquals(2, session.getPeerCertificates().length);
		assertEquals("localhost", session.getPeerHost());
	}

	@Test
	public void sslv3WithRc4() throws Exception {
		SSLSession session = connect("SSLv3", "SSL_RSA_WITH_RC4_128_SHA");
		assertEquals("SSLv3", session.getProtocol());
		assertEquals("SSL_RSA_WITH_RC4_128_SHA", session.getCipherSuite());
		assertEquals("CN=localhost,O=Security", session.getPeerPrincipal().getName());
	}

	@Test
	public void sslv3WithTripleDes() throws Exception {
		assertEquals("SSL_RSA_WITH_3DES_EDE_CBC_SHA", connect("SSLv3", "SSL_RSA_WITH_3DES_EDE_CBC_SHA").getCipherSuite());
	}

	@Test
	public void handshakeRefusals() throws Exception {
		// an untrusted server, a version that the client has not enabled, and no session creation
		String[][] cases = {{"rogue", "TLSv1", "TLSv1"}, {"server", "SSLv3", "TLSv1"}, {"server", "TLSv1", null}};
		// Each row gives the server alias, server protocol and client protocol. A null client
		// protocol means the client enables the server's version but disables session creation, so
		// only that setting can refuse the handshake.
		for (String[] c : cases) {
			SSLServerSocket server = TestPeer.server(c[0], c[1], "SSL_RSA_WITH_RC4_128_SHA", false);
			try (SSLSocket socket = (SSLSocket)TestPeer.client().getSocketFactory().createSocket("localhost",
					server.getLocalPort())) {
				socket.setEnabledProtocols(new String[] {c[2] == null ? c[1] : c[2]});
				socket.setEnableSessionCreation(c[2] != null);
				try {
					// Whether or not getSession has tried a handshake, a refused one leaves no
					// verified peer. Both certificate getters must therefore throw
					// SSLPeerUnverifiedException, and startHandshake must then throw
					// SSLHandshakeException.
					socket.getSession().getPeerCertificates();
					fail();
				} catch (SSLPeerUnverifiedException e) {
				}
				try {
					socket.getSession().getPeerCertificateChain();
					fail();
				} catch (SSLPeerUnverifiedException e) {
				}
				socket.startHandshake();
				// Reaching this line means the row was accepted, and the message names that row.
				fail(Arrays.toString(c));
			} catch (SSLHandshakeException e) {
			} finally {
				server.close();
			}
		}
	}

	@Test
	public void clientAuthentication() throws Exception {
		for (String protocol : new String[] {"TLSv1", "SSLv3"}) {
			// needClientAuth makes the server demand a certificate. The client context holds only
			// the client key entry, so that entry's subject is what the server echoes back.
			SSLServerSocket server = TestPeer.server("server", protocol, "SSL_RSA_WITH_RC4_128_SHA", true);
			try (SSLSocket socket = (SSLSocket)TestPeer.client("client").getSocketFactory().createSocket("localhost",
					server.getLocalPort())) {
				socket.setEnabledProtocols(new String[] {protocol});
				assertEquals("HI from CN=Test Client,O=Security", TestPeer.exchange(socket, "hi"));
				// The local principal is the subject of the certificate the client sent.
				assertEquals("CN=Test Client,O=Security", socket.getSession().getLocalPrincipal().getName());
			} finally {
				server.close();
			}
		}
	}

	@Test
	public void secondConnectionResumesSession() throws Exception {
		SSLServerSocket server = TestPeer.server("server", "TLSv1", "TLS_RSA_WITH_AES_128_CBC_SHA", false);
		// Both sockets come from one factory and so share one context and session cache. The test
		// expects each handshake to run at its first exchange, so the first session is cached
		// before the second socket offers it.
		SSLSocketFactory factory = TestPeer.client().getSocketFactory();
		try (SSLSocket first = (SSLSocket)factory.createSocket("localhost", server.getLocalPort());
				SSLSocket second = (SSLSocket)factory.createSocket("localhost", server.getLocalPort())) {
			TestPeer.exchange(first, "one");
			assertEquals("TWO from anonymous", TestPeer.exchange(second, "two"));
			assertArrayEquals(first.getSession().getId(), second.getSession().getId());
		} finally {
			server.close();
		}
	}

	@Test
	public void layeredSocket() throws Exception {
		SSLServerSocket server = TestPeer.server("server", "TLSv1", "TLS_RSA_WITH_AES_128_CBC_SHA", false);
		SSLSocketFactory factory = TestPeer.client().getSocketFactory();
		try (Socket plain = new Socket("localhost", server.getLocalPort())) {
			// With autoClose false, closing the SSL layer must leave the plain socket open.
			Socket socket = factory.createSocket(plain, "localhost", server.getLocalPort(), false);
			assertEquals("LAYERED from anonymous", TestPeer.exchange(socket, "layered"));
			socket.close();
			assertTrue(!plain.isClosed());
		} finally {
			server.close();
		}
		try {
			// Layering over an unconnected socket must be refused with an IOException.
			factory.createSocket(new Socket(), "localhost", 1, true);
			fail();
		} catch (IOException e) {
		}
	}
}
