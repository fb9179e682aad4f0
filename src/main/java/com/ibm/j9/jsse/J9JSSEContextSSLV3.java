/*
 * Provides the SSLContext service behind this provider. engineInit picks one X509 key manager and
 * one X509 trust manager, taken from the caller's arrays or from default factories, adds a random
 * source, and wraps them in a J9JSSESSLContext. Socket factories are built over that context, so
 * engineInit must run before engineGetSocketFactory, which otherwise throws IllegalStateException.
 * One session table is created with each instance. It is shared by the wrapper returned from
 * engineGetClientSessionContext and by every J9JSSESSLContext that engineInit builds, so cached
 * sessions stay visible through the client session context even after a repeated engineInit.
 */
package com.ibm.j9.jsse;

import com.ibm.j9.jsse.support.Msg;
import com.ibm.j9.ssl.J9SSLContext;
import com.ibm.j9.ssl.J9SSLSessionContext;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 *
 * This is the SSL Context SPI (service provider interface) implementation for the
 * J9 JSSE implementation of the SSLV3 specification. It is returned by the SSLContext
 * class and hence should be ignored unless you are implementing an SSL provider
 */

public class J9JSSEContextSSLV3 extends SSLContextSpi{

/**
 * Set only at the end of engineInit, after sslContext is assigned; the socket factory and the
 * client session context check it first.
 */
private boolean initialised = false;
private J9SSLContext sslContext;
/**
 * Created once per instance and passed to each J9JSSESSLContext built by engineInit, so the table
 * outlives a repeated engineInit.
 */
private J9SSLSessionContext sessionContextImpl = new J9SSLSessionContext();
/**
 * Wraps the same table that sslContext writes to, so it reflects sessions added during handshakes.
 */
private J9JSSESessionContext sessionContext = new J9JSSESessionContext(sessionContextImpl);

/* (non-Javadoc)
 * @see javax.net.ssl.SSLContextSpi#engineInit(javax.net.ssl.KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)
 */
protected void engineInit(KeyManager[] keyManagers, final TrustManager[] trustManagers,
                SecureRandom secureRandom) throws KeyManagementException{

	X509KeyManager km = null;

	if (keyManagers == null)
	{
		km = getDefaultKeyManager();
	}
	else
	{
		// Takes the first X509KeyManager in the array. An array holding none, including an empty
		// array, makes engineInit throw KeyManagementException before any field changes.
		km=findValidKeyManager(keyManagers);
	}

	X509TrustManager tm = null;

	if (trustManagers == null)
	{
		tm = getDefaultTrustManager();
	}
	else
	{
		// Same rule as for key managers: the first X509TrustManager wins, and none at all means
		// KeyManagementException.
		tm = findValidTrustManager(trustManagers);
	}

	SecureRandom randomSource = null;
	if (secureRandom == null)
	{
	    randomSource = new SecureRandom();
	}
	else
	{
	    randomSource = secureRandom;
	}

	// Any exception above leaves sslContext and initialised as they were, so a failed re-init
	// keeps the earlier context in use.
	sslContext = new J9JSSESSLContext(km, tm, randomSource,sessionContextImpl);
	initialised = true;
}


/* (non-Javadoc)
 * @see javax.net.ssl.SSLContextSpi#engineGetSocketFactory()
 */
protected javax.net.ssl.SSLSocketFactory engineGetSocketFactory() {
	if (!initialised)
	{
	    throw new IllegalStateException();
	}
	// Builds a new factory on each call, bound to whichever sslContext is current at that moment.
	return new SSLSocketFactory(sslContext);
}

/* (non-Javadoc)
 * @see javax.net.ssl.SSLContextSpi#engineGetServerSocketFactory()
 */
protected SSLServerSocketFactory engineGetServerSocketFactory() {
	if (!initialised)
	{
	    throw new IllegalStateException();
	}
	throw new UnsupportedOperationException(Msg.getString("K03bc")); //$NON-NLS-1$
}

protected SSLEngine engineCreateSSLEngine() {
	throw new UnsupportedOperationException(Msg.getString("K03bc")); //$NON-NLS-1$
}

protected SSLEngine engineCreateSSLEngine(String host, int port) {
	throw new UnsupportedOperationException(Msg.getString("K03bc")); //$NON-NLS-1$
}

/* (non-Javadoc)
 * @see javax.net.ssl.SSLContextSpi#engineGetServerSessionContext()
 */
protected javax.net.ssl.SSLSessionContext engineGetServerSessionContext() {
	if (!initialised)
	{
	    return null;
	}
	return null;
}

/* (non-Javadoc)
 * @see javax.net.ssl.SSLContextSpi#engineGetClientSessionContext()
 */
protected javax.net.ssl.SSLSessionContext engineGetClientSessionContext() {
	if (!initialised)
	{
	    return null;
	}
	return sessionContext;
}

/**
 * Initialises a Trust Manager using the default system keystore.
 */

private static X509TrustManager getDefaultTrustManager() throws KeyManagementException
{
    X509TrustManager tm = null;

    try
    {
    // Uses the IBMJ9X509 factory that this package's provider registers; a null key store leaves
    // the choice of trust source to the factory, and the first manager it returns is cast to
    // X509TrustManager.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("IBMJ9X509"); //$NON-NLS-1$
    tmf.init((KeyStore)null);
    TrustManager[] candidates = tmf.getTrustManagers();
    tm = (X509TrustManager)candidates[0];
    }
    catch (NoSuchAlgorithmException e)
    {
        throw new KeyManagementException(Msg.getString("K03a6")); //$NON-NLS-1$
    }
    catch (KeyStoreException e)
    {
        throw new KeyManagementException(Msg.getString("K03a7")); //$NON-NLS-1$
    }

    return tm;
}

private static X509KeyManager getDefaultKeyManager() throws KeyManagementException
{
    X509KeyManager km = null;

    try
    {
    // Uses the platform's default key manager algorithm with no key store and no password; the
    // first returned manager must be an X509KeyManager or the cast throws ClassCastException.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(null,null);
    KeyManager[] candidates = kmf.getKeyManagers();
    km = (X509KeyManager) candidates[0];
    }
    catch (KeyStoreException e)
    {
        throw new KeyManagementException(Msg.getString("K03a7")); //$NON-NLS-1$
    }
    catch (UnrecoverableKeyException e)
    {
        throw new KeyManagementException(Msg.getString("K03a7")); //$NON-NLS-1$
    }
    catch (NoSuchAlgorithmException e)
    {
        throw new KeyManagementException(Msg.getString("K03a8")); //$NON-NLS-1$
    }

    return km;
}

private static X509TrustManager findValidTrustManager(TrustManager[] trustManagers) throws KeyManagementException
{
	// Scans in array order; elements of other TrustManager types are skipped.
	for(int i=0;i<trustManagers.length;i++)
	{
		if(trustManagers[i] instanceof X509TrustManager)
		{
			return (X509TrustManager)trustManagers[i];
		}
	}

	throw new KeyManagementException(Msg.getString("K03a9")); //$NON-NLS-1$

}

private static X509KeyManager findValidKeyManager(KeyManager[] keyManagers) throws KeyManagementException
{
	for(int i=0;i<keyManagers.length;i++)
	{
		if (keyManagers[i] instanceof X509KeyManager)
		{
			return (X509KeyManager)keyManagers[i];
		}
	}

	throw new KeyManagementException(Msg.getString("K03aa")); //$NON-NLS-1$
}
}
