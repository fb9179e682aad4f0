/*
 * Registers this package's JSSE classes with the Java security framework: an X509 trust manager
 * factory and key manager factory under the name IBMJ9X509, and one SSLContext implementation
 * reachable under several protocol names.
 */
package com.ibm.j9.jsse;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class J9JSSEProvider extends Provider {
	private static final String PROVIDER_NAME = "J9JSSE";
	private static final double VERSION = 1.0;
	private static final String INFO = "J9 JSSE Provider";
	
	public J9JSSEProvider() {
		super(PROVIDER_NAME, VERSION, INFO);
		registerServices();
	}
	private void registerServices() {
		// Provider.put checks a security permission when a security manager is installed, so the
		// entries are added inside a privileged block.
		AccessController.doPrivileged(
				new PrivilegedAction(){
					public Object run(){
				put("TrustManagerFactory.IBMJ9X509", "com.ibm.j9.jsse.X509TrustManagerFactory");
				put("KeyManagerFactory.IBMJ9X509", "com.ibm.j9.jsse.X509KeyManagerFactory");
				put("SSLContext.SSLv3","com.ibm.j9.jsse.J9JSSEContextSSLV3");
				// SSL, TLS and TLSv1 are aliases, so asking for any of them yields the same
				// J9JSSEContextSSLV3 class.
				put("Alg.Alias.SSLContext.SSL","SSLv3");
				put("Alg.Alias.SSLContext.TLS","SSLv3");
				put("Alg.Alias.SSLContext.TLSv1","SSLv3");
				return null;
			}
		
		}
		);
	}

}
