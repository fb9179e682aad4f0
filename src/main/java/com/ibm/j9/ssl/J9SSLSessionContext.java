package com.ibm.j9.ssl;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The session cache that the sockets of one context share, oldest first.
 * A timeout (seconds) or size of 0 means no limit; an expired or invalidated
 * session is never returned.
 */
public class J9SSLSessionContext {

	private final Vector sessions = new Vector();
	/**
	 * The default timeout is one day (86400 s). A size of 0 leaves the cache unbounded.
	 */
	private int timeout = 86400;
	private int size = 0;

	public synchronized void addSession(SessionState session) {
		sessions.add(session);
		// New sessions go at the end, so going over the size drops the oldest first.
		trim();
	}

	public synchronized void removeSession(SessionState session) {
		sessions.remove(session);
	}

	/**
	 * Answers the newest usable session with that peer host, or null.
	 */
	public synchronized SessionState getSession(String hostName) {
		// Walks from the end so that the newest match wins when several sessions share a host.
		for (int i = sessions.size() - 1; i >= 0; i--) {
			SessionState session = (SessionState)sessions.get(i);
			if (isUsable(session) && session.getHostName().equals(hostName)) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Answers the usable session with that id, or null.
	 */
	public synchronized SessionState getSession(byte[] sessionID) {
		for (int i = 0; i < sessions.size(); i++) {
			SessionState session = (SessionState)sessions.get(i);
			if (isUsable(session) && Arrays.equals(session.getSessionID(), sessionID)) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Answers the ids (byte arrays) of the usable sessions.
	 */
	public synchronized Enumeration getIds() {
		Vector ids = new Vector();
		for (int i = 0; i < sessions.size(); i++) {
			SessionState session = (SessionState)sessions.get(i);
			if (isUsable(session)) {
				ids.add(session.getSessionID());
			}
		}
		// The enumeration is a snapshot: later changes to the cache do not show in it.
		return ids.elements();
	}

	public synchronized int getTimeout() {
		return timeout;
	}

	public synchronized void setTimeout(int seconds) {
		timeout = seconds;
	}

	public synchronized int getSize() {
		return size;
	}

	public synchronized void setSize(int size) {
		this.size = size;
		trim();
	}

	private void trim() {
		// Removes from the front, the oldest end. A size of 0 or less never trims.
		while (size > 0 && sessions.size() > size) {
			sessions.remove(0);
		}
	}

	private boolean isUsable(SessionState session) {
		return session.isValid()
				&& (timeout == 0 || System.currentTimeMillis() - session.getCreationTime() < timeout * 1000L);
	}
}
