package com.ibm.j9.jsse.tests;

import com.ibm.j9.jsse.J9JSSEProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The test peer, the runtime's own SunJSSE server, and the key store that
 * both sides use (src/test/resources/test.p12; the README says how it was made).
 */
public class TestPeer {
	public static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Installs the provider first, as a program does.
	 */
	public static void install() {
		// Position 1 puts this provider ahead of the runtime's for plain getInstance calls.
		Security.insertProviderAt(new J9JSSEProvider(), 1);
	}

	/**
	 * Answers test.p12, or a store of only those key entries.
	 */
	public static KeyStore keyStore(String... aliases) throws Exception {
		KeyStore all = KeyStore.getInstance("PKCS12");
		// One password opens both the store and its keys.
		all.load(TestPeer.class.getResourceAsStream("/test.p12"), PASSWORD);
		if (aliases.length == 0) {
			return all;
		}
		KeyStore some = KeyStore.getInstance("PKCS12");
		// Loading null makes an empty store that entries can be added to.
		some.load(null, null);
		for (String alias : aliases) {
			// Copying only the named key entries limits which keys a key manager can choose.
			some.setKeyEntry(alias, all.getKey(alias, PASSWORD), PASSWORD, all.getCertificateChain(alias));
		}
		return some;
	}

	/**
	 * Answers an SSL context of the provider with the IBMJ9X509 managers on
	 * test.p12 and those client keys.
	 */
	public static SSLContext client(String... keyAliases) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("IBMJ9X509");
		tmf.init(keyStore());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("IBMJ9X509");
		// With no aliases, the whole of test.p12, with all its keys, is passed.
		kmf.init(keyStore(keyAliases), PASSWORD);
		// The provider is named so the context is J9JSSE's whatever the provider order.
		SSLContext context = SSLContext.getInstance("SSL", "J9JSSE");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/**
	 * Starts a SunJSSE server with that key, protocol and suite. It answers
	 * one line of each connection with the line in upper case and the client's
	 * name, then closes it.
	 */
	public static SSLServerSocket server(String alias, String protocol, String suite, boolean needClientAuth)
			throws Exception {
		// The server trusts all of test.p12, so a client key from it is accepted.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keyStore(alias), PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(keyStore());
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Port 0 takes a free port, and callers read it with getLocalPort.
		final SSLServerSocket server = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(0);
		server.setEnabledProtocols(new String[] {protocol});
		server.setEnabledCipherSuites(new String[] {suite});
		server.setNeedClientAuth(needClientAuth);
		Thread thread = new Thread() {
			public void run() {
				// After close, accept throws, the catch swallows it, and this check ends the loop.
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						String client = "anonymous";
						try {
							// Stays "anonymous" when the client sent no certificate.
							client = ((javax.net.ssl.SSLSocket)s).getSession().getPeerPrincipal().getName();
						} catch (SSLPeerUnverifiedException e) {
						}
						// Closing s at the end of the try sends the close_notify that exchange
						// waits for.
						s.getOutputStream().write((line.toUpperCase() + " from " + client + "\n").getBytes());
					} catch (IOException e) {
					}
				}
			}
		};
		// A daemon thread, so a server left open does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	/**
	 * Sends the line and answers the reply, which must end with close_notify.
	 */
	public static String exchange(Socket socket, String line) throws IOException {
		socket.getOutputStream().write((line + "\n").getBytes());
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		String reply = reader.readLine();
		// After the one-line reply, the stream must be at its end. Any further byte fails.
		if (reader.read() != -1) {
			throw new IOException("no close_notify");
		}
		return reply;
	}
}
