/*
 * Fields are set once in the constructor; only the last access time and the valid flag change
 * afterwards. J9SSLSessionContext reads the id, host name, creation time and valid flag to decide
 * whether a cached session is usable. So invalidate hides a session from every lookup there
 * without taking it out of the cache. Expiry counts from creation, not from the last access.
 */
package com.ibm.j9.ssl;

import com.ibm.oti.security.provider.X509CertImpl;

/**
 * One negotiated session: what a socket needs to resume it and what
 * SSLSession reports of it.
 */
public class SessionState {

	private final byte[] sessionID;
	private final byte[] masterSecret;
	private final CipherSpec cipherSpec;
	private final int protocolVersion;
	private final String hostName;
	private final int port;
	private final X509CertImpl[] peerCertificates;
	private final X509CertImpl[] localCertificates;
	/**
	 * The cache timeout is measured from this moment, so access() never extends a session's life.
	 */
	private final long creationTime = System.currentTimeMillis();
	private long lastAccessTime = creationTime;
	private boolean valid = true;

	public SessionState(byte[] sessionID, byte[] masterSecret, CipherSpec cipherSpec, int protocolVersion,
			String hostName, int port, X509CertImpl[] peerCertificates, X509CertImpl[] localCertificates) {
		this.sessionID = sessionID;
		this.masterSecret = masterSecret;
		this.cipherSpec = cipherSpec;
		this.protocolVersion = protocolVersion;
		this.hostName = hostName;
		this.port = port;
		this.peerCertificates = peerCertificates;
		this.localCertificates = localCertificates;
	}

	public byte[] getSessionID() {
		// The id is cloned so that a caller, such as the cache's id list, cannot alter the stored
		// id.
		return (byte[])sessionID.clone();
	}

	public byte[] getMasterSecret() {
		return masterSecret;
	}

	public CipherSpec getCipherSpec() {
		return cipherSpec;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public X509CertImpl[] getPeerCertificates() {
		return peerCertificates;
	}

	public X509CertImpl[] getLocalCertificates() {
		return localCertificates;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * Records that a connection has used the session.
	 */
	public void access() {
		lastAccessTime = System.currentTimeMillis();
	}

	public boolean isValid() {
		return valid;
	}

	public void invalidate() {
		// Nothing shown sets valid back to true, so invalidation is final.
		valid = false;
	}
}
