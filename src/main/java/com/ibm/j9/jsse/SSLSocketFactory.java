package com.ibm.j9.jsse;

import com.ibm.j9.jsse.support.Msg;
import com.ibm.j9.ssl.CipherSpec;
import com.ibm.j9.ssl.J9SSLContext;
import com.ibm.j9.ssl.J9SSLSessionContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {

	private static String DFLT_PROVIDER_TRUSTMGR_ALG = "IBMJ9X509"; //$NON-NLS-1$

	private J9SSLContext context;

	/**
	 * <P>Constructs a factory from scratch, using the first trust manager
	 * of the default trust manager factory algorithm.
	 */
	public SSLSocketFactory() {
		J9SSLSessionContext sessionContextImpl = new J9SSLSessionContext();

		X509TrustManager tm = null;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(DFLT_PROVIDER_TRUSTMGR_ALG);
			// A null KeyStore asks the factory to load its own default trust material rather than
			// any caller-supplied store.
			tmf.init((KeyStore)null);
			TrustManager[] candidates = tmf.getTrustManagers();
			// Only the first trust manager is used, and the cast assumes it is an
			// X509TrustManager; any others the factory returns are ignored.
			tm = (X509TrustManager) candidates[0];
		}
		catch(NoSuchAlgorithmException e) {
			// Both lookup failures become InternalError because this no-argument constructor
			// cannot throw checked exceptions; the message keys tell them apart.
			throw new InternalError(Msg.getString("K03b8",e.getMessage())); //$NON-NLS-1$
		}
		catch(KeyStoreException e) {
			throw new InternalError(Msg.getString("K03b9",e.getMessage())); //$NON-NLS-1$
		}

		SecureRandom randomSource = new SecureRandom();
		context = new J9JSSESSLContext(tm, randomSource, sessionContextImpl);
	}

	/**
	 * Constructs a factory that uses the given context.
	 *
	 * @param context the SSL context for created sockets
	 */
	public SSLSocketFactory(J9SSLContext context) {
		// The context is stored as given and shared by every socket this factory creates.
		this.context = context;
	}

	public String[] getDefaultCipherSuites() {
		// A clone is returned so callers cannot alter the shared supported list; default and
		// supported suites are always the same set.
		return CipherSpec.SUPPORTED_SPEC_IDS.clone();
	}

	public String[] getSupportedCipherSuites() {
		return CipherSpec.SUPPORTED_SPEC_IDS.clone();
	}


	/*
	 * These are the methods that forces sockets to be "secured".
	 */

	/**
	 * Return a socket which is connecting to the named
	 * host on the specified TCP port, layered over the
	 * given already connected socket.
	 */
	public Socket createSocket(Socket s,
			String host, int port, boolean autoClose) throws IOException
			{
		// Layering requires an already connected socket; an unconnected one is rejected before any
		// SSL socket is built.
		if (!s.isConnected()) {
			throw new IOException(Msg.getString("K0074")); //$NON-NLS-1$
		}
		return new SSLSocketImpl(s, host, port, autoClose, context, getDefaultCipherSuites());
			}

	/**
	 * Return a socket which is connecting to the named
	 * host on the specified TCP port.
	 */
	public Socket createSocket(String host, int port)
			throws IOException, UnknownHostException {
		return new SSLSocketImpl(host, port, context, getDefaultCipherSuites());
	}

	/**
	 * Return a socket which is connecting to the named
	 * host on the specified TCP port, and binding locally
	 * to the given port/address.
	 */
	public Socket createSocket(String host, int port,
			InetAddress localAddr, int localPort)
			throws IOException, UnknownHostException {

		return new SSLSocketImpl(host, port, localAddr, localPort, context, getDefaultCipherSuites());
	}

	/**
	 * Return an unconnected socket.
	 */
	public Socket createSocket() throws IOException {
		// Each socket receives its own copy of the cipher suite list from getDefaultCipherSuites.
		return new SSLSocketImpl(context, getDefaultCipherSuites());
	}

	/**
	 * Return a socket which is connecting to the named
	 * address on the specified TCP port.
	 */
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return new SSLSocketImpl(host, port, context, getDefaultCipherSuites());
	}

	/**
	 * Return a socket which is connecting to the named
	 * address on the specified TCP port, and binding locally
	 * to the given port/address.
	 */
	public Socket createSocket(InetAddress host, int port,
			InetAddress localAddr, int localPort)
			throws IOException {
		return new SSLSocketImpl(host, port, localAddr, localPort, context, getDefaultCipherSuites());
	}
}
