package com.ibm.j9.jsse;

import com.ibm.j9.jsse.support.Msg;
import com.ibm.j9.ssl.CipherSpec;
import com.ibm.j9.ssl.SessionState;
import com.ibm.oti.security.provider.X509CertImpl;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.security.cert.X509Certificate;

/**
 * An implementation of the SSLSession interface. This class is an adaptor for
 * the SessionState class. All operations that require access to session data
 * are delegated to the SessionState instance. The main task of this class is
 * convert information provided by the SessionState instance into the Java type
 * used by the customer interface.
 */
public class SSLSession implements javax.net.ssl.SSLSession {

    // The session state. This will be null if the session has not been negotiated.
    private final SessionState sessState;

    // Binding table used to store values for particular keys.
    private final Hashtable boundObjects = new Hashtable(5);

    // The context associated with this session.
    private final javax.net.ssl.SSLSessionContext sessContext;

    /**
     * Constructor, linked with the supplied context and the finished
     * handshake defined by the supplied session state. The session state may
     * be null, but this implementation becomes a null session, and very few
     * methods are invokable.
     * @param sessState SessionState instance.
     * @param context the session context.
     */
    SSLSession(SessionState sessState, javax.net.ssl.SSLSessionContext context) {
	// A null sessState makes this a null session. The methods below then return empty ids, zero
	// times, -1 port, "NONE" or the null cipher spec, or throw SSLPeerUnverifiedException.
	this.sessState = sessState;
	this.sessContext = context;
    }

    // Interface method implementations
    // Note that all of the documentation is in the interface definition.
    // Refer to that for descriptions of the methods.

    public javax.net.ssl.SSLSessionContext getSessionContext() {
	SecurityManager securityManager = System.getSecurityManager();
	if (securityManager != null) {
	    // The permission is checked only when a SecurityManager is installed.
	    securityManager.checkPermission(new SSLPermission("getSSLSessionContext")); //$NON-NLS-1$
	}
	return sessContext;
    }

    public byte[] getId() {
	if (sessState == null) {
	    return new byte[0];
	}
	return sessState.getSessionID();
    }

    public long getCreationTime() {
	if (sessState == null) {
	    return 0;
	}
	return sessState.getCreationTime();
    }

    public long getLastAccessedTime() {
	if (sessState == null) {
	    return 0;
	}
	return sessState.getLastAccessTime();
    }

    public void invalidate() {
	if (sessState == null) {
	    return;
	}
	sessState.invalidate();
    }

    public void putValue(String key, Object object) {
	if (key == null) {
	    // Null keys and values are rejected with IllegalArgumentException rather than the
	    // NullPointerException Hashtable would raise.
	    throw new IllegalArgumentException(Msg.getString("K0350")); //$NON-NLS-1$
	}
	if (object == null) {
	    throw new IllegalArgumentException(Msg.getString("K03a4")); //$NON-NLS-1$
	}
	// The old value is notified of unbinding before the new one is stored, and the new one of
	// binding after. Rebinding the same listener object gets both calls.
	Object oldObject = boundObjects.get(key);
	if (oldObject instanceof SSLSessionBindingListener) {
	    SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
	    ((SSLSessionBindingListener)oldObject).valueUnbound(event);
	}

	boundObjects.put(key, object);

	if (object instanceof SSLSessionBindingListener) {
	    SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
	    ((SSLSessionBindingListener)object).valueBound(event);
	}
    }

    public Object getValue(String key) {
	if (key == null) {
	    throw new IllegalArgumentException(Msg.getString("K0350")); //$NON-NLS-1$
	}
	return boundObjects.get(key);
    }

    public void removeValue(String key) {
	if (key == null) {
	    throw new IllegalArgumentException(Msg.getString("K0350")); //$NON-NLS-1$
	}

	// Only a value that was actually bound under the key gets valueUnbound.
	Object removedObject = boundObjects.remove(key);

	if (removedObject instanceof SSLSessionBindingListener) {
	    SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
	    ((SSLSessionBindingListener)removedObject).valueUnbound(event);
	}
    }

    public String[] getValueNames() {
	// The names are copied into a new array, so later put or remove calls do not change what was
	// returned.
	Set s = boundObjects.keySet();
	String[] values = new String[s.size()];
	s.toArray(values);
	return values;
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
	if (sessState == null) {
	    throw new SSLPeerUnverifiedException(Msg.getString("K03a5")); //$NON-NLS-1$
	}
	X509CertImpl[] certs = sessState.getPeerCertificates();
	if (certs == null) {
	    // not valid
	    throw new SSLPeerUnverifiedException(Msg.getString("K03a5")); //$NON-NLS-1$
	}
	return getCertificateRepresentation(certs);
    }

    public Certificate[] getLocalCertificates() {
	if (sessState == null) {
	    return null;
	}
	X509CertImpl[] certs = sessState.getLocalCertificates();
	if (certs == null) {
	    return null;
	}

	return getCertificateRepresentation(certs);
    }

    /**
     * This is the same chain as getPeerCertificates, but in the javax.security.cert form.
     */
    public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
	if (sessState == null) {
	    throw new SSLPeerUnverifiedException(Msg.getString("K03a5")); //$NON-NLS-1$
	}
	X509CertImpl[] certs = sessState.getPeerCertificates();
	if (certs == null) {
	    throw new SSLPeerUnverifiedException(Msg.getString("K03a5")); //$NON-NLS-1$
	}
	return getX509CertRepresentation(certs);
    }

    public String getCipherSuite() {
	if (sessState == null) {
	    // A session with no negotiated spec reports the null cipher spec name.
	    return CipherSpec.NULL_SPEC.toString();
	}
	CipherSpec spec = sessState.getCipherSpec();
	if (spec == null) {
	    return CipherSpec.NULL_SPEC.toString();
	}
	return spec.toString();
    }

    public String getProtocol() {
	if (sessState == null) {
	    return "NONE"; //$NON-NLS-1$
	}
	return CipherSpec.getProtocolName(sessState.getProtocolVersion());
    }

    public String getPeerHost() {
	if (sessState == null) {
	    return null;
	}
	return sessState.getHostName();
    }

    public boolean isValid() {
	return sessState != null && sessState.isValid();
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
	// This throws the same exception as getPeerCertificates. certs[0] is taken as the peer's own
	// certificate, so the chain must be non-empty.
	Certificate[] certs = getPeerCertificates();
	return ((java.security.cert.X509Certificate)certs[0]).getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
	// A non-null chain must hold at least one element.
	Certificate[] certs = getLocalCertificates();
	if (certs == null) {
	    return null;
	}
	return ((java.security.cert.X509Certificate)certs[0]).getSubjectX500Principal();
    }

    public int getPeerPort() {
	if (sessState == null) {
	    return -1;
	}
	return sessState.getPort();
    }

    public int getPacketBufferSize() {
	// header, the largest data, MAC and padding
	return 5 + SSLSocketImpl.MAX_DATA + CipherSpec.MAC_SIZE + 256;
    }

    public int getApplicationBufferSize() {
	return SSLSocketImpl.MAX_DATA;
    }

    /**
     * Get a representation of the javax.security.cert form from the
     * internal form of the certificate chain.
     * @param certs internal certificate chain
     * @return certificate chain in javax.security.cert form.
     */
    private X509CertificateJSSE[] getX509CertRepresentation(X509CertImpl[] certs) {
	X509CertificateJSSE[] result = new X509CertificateJSSE[certs.length];
	for (int i = 0; i < certs.length; i++) {
	    result[i] = new X509CertificateJSSE(certs[i]);
	}
	return result;
    }

    /**
     * Get a representation of the Java java.security.cert form from the
     * internal form of the certificate chain.
     * @param certs internal certificate chain
     * @return certificate chain in java.security.cert form.
     */
    private Certificate[] getCertificateRepresentation(X509CertImpl[] certs) {
	Certificate[] result = new Certificate[certs.length];
	for (int i = 0; i < certs.length; i++) {
	    result[i] = new com.ibm.oti.security.provider.X509Certificate(certs[i]);
	}
	return result;
    }
    
    public boolean equals(Object o)
    {
        if (o == null) return false;
        
        if (!(o instanceof SSLSession)) return false;
        
        SSLSession obj = (SSLSession)o;
        
        boolean stateequal = true;
        boolean contextequal = true;
        
        // A null state or context on this side matches only a null on the other. Otherwise the
        // field's own equals decides.
        if (this.sessContext == null && obj.sessContext != null)
        {
            return false;
        }
        
        if (this.sessState == null && obj.sessState != null)
        {
            return false;
        }
        
        if (this.sessState != null) stateequal = this.sessState.equals(obj.sessState);
        if (this.sessContext != null) contextequal = this.sessContext.equals(obj.sessContext);
        
        if (stateequal && contextequal) return true;
        
        return false;
    }
    
    public int hashCode()
    {
        int result = 0;
        
        // Null fields add nothing, so two null sessions hash to 0. Both fields are used, as in
        // equals.
        if (this.sessContext != null ) result = this.sessContext.hashCode();
        if (this.sessState != null) result += this.sessState.hashCode();
        
        return result;
    }
}
