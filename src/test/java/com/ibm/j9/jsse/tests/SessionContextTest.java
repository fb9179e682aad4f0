/*
 * Tests the client session cache that an SSLContext exposes as SSLSessionContext, and the
 * name-value bindings of an SSLSession. cacheRules works through size, invalidation and timeout on
 * one context in order, so each step depends on the state the previous one left. boundValues
 * checks the listener events on binding and the refusal of null names or values.
 */
package com.ibm.j9.jsse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class SessionContextTest {
	static {
		TestPeer.install();
	}

	private static SSLServerSocket server() throws Exception {
		return TestPeer.server("server", "TLSv1", "TLS_RSA_WITH_AES_128_CBC_SHA", false);
	}

	private static SSLSession connect(SSLContext context, SSLServerSocket server) throws Exception {
		try (SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
			TestPeer.exchange(socket, "session");
			return socket.getSession();
		}
	}

	@Test
	public void cacheRules() throws Exception {
		SSLServerSocket one = server();
		SSLServerSocket two = server();
		SSLContext context = TestPeer.client();
		SSLSessionContext cache = context.getClientSessionContext();
		// the session of one is offered to two, which does not know it
		byte[] a = connect(context, one).getId();
		byte[] b = connect(context, two).getId();
		assertEquals(2, Collections.list(cache.getIds()).size());
		// A size of 1 must evict the older session a and keep b.
		cache.setSessionCacheSize(1);
		assertNull(cache.getSession(a));
		// An invalidated session is no longer answered, so the next connection to two must
		// negotiate a new id.
		cache.getSession(b).invalidate();
		assertNull(cache.getSession(b));
		byte[] c = connect(context, two).getId();
		assertFalse(Arrays.equals(b, c));
		assertNotNull(cache.getSession(c));
		// With a one-second timeout, after sleeping 1100 ms session c is older than 1000 ms. It is
		// no longer answered, and a new connection must get a new id.
		cache.setSessionTimeout(1);
		Thread.sleep(1100);
		assertNull(cache.getSession(c));
		assertFalse(Arrays.equals(c, connect(context, two).getId()));
		try {
			cache.setSessionTimeout(-1);
			fail();
		} catch (IllegalArgumentException e) {
		}
		one.close();
		two.close();
	}

	@Test
	public void boundValues() throws Exception {
		SSLServerSocket server = server();
		SSLSession session = connect(TestPeer.client(), server);
		// The server is closed first, so the value tests below run with no live connection.
		server.close();
		final List<String> events = new ArrayList<String>();
		SSLSessionBindingListener listener = new SSLSessionBindingListener() {
			public void valueBound(SSLSessionBindingEvent event) {
				events.add("bound " + event.getName());
			}

			public void valueUnbound(SSLSessionBindingEvent event) {
				events.add("unbound " + event.getName());
			}
		};
		session.putValue("x", listener);
		// Binding the same name again must unbind the old value before binding the new one. The
		// first put gives "bound x", the second gives "unbound x" then "bound x", and removeValue
		// gives the last "unbound x".
		session.putValue("x", listener);
		assertEquals(listener, session.getValue("x"));
		session.removeValue("x");
		assertEquals(Arrays.asList("bound x", "unbound x", "bound x", "unbound x"), events);
		assertEquals(0, session.getValueNames().length);
		// A null name and a null value must each be refused with IllegalArgumentException.
		for (String[] pair : new String[][] {{null, "value"}, {"name", null}}) {
			try {
				session.putValue(pair[0], pair[1]);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
