package com.ibm.j9.jsse;

import com.ibm.j9.ssl.J9SSLSessionContext;
import com.ibm.j9.ssl.SessionState;

import java.util.Enumeration;

import javax.net.ssl.SSLSessionContext;

/**
 * The client session context of J9JSSEContextSSLV3, a view of the session
 * cache that its sockets share.
 */
public class J9JSSESessionContext implements SSLSessionContext {

	private final J9SSLSessionContext sessionTable;

	J9JSSESessionContext(J9SSLSessionContext sessionTable) {
		this.sessionTable = sessionTable;
	}

	public javax.net.ssl.SSLSession getSession(byte[] sessionId) {
		SessionState state = sessionTable.getSession(sessionId);
		if (state == null) {
			return null;
		}
		return new SSLSession(state, this);
	}

	public Enumeration getIds() {
		return sessionTable.getIds();
	}

	public void setSessionTimeout(int seconds) {
		if (seconds < 0) {
			throw new IllegalArgumentException();
		}
		sessionTable.setTimeout(seconds);
	}

	public int getSessionTimeout() {
		return sessionTable.getTimeout();
	}

	public void setSessionCacheSize(int size) {
		if (size < 0) {
			throw new IllegalArgumentException();
		}
		sessionTable.setSize(size);
	}

	public int getSessionCacheSize() {
		return sessionTable.getSize();
	}
}
