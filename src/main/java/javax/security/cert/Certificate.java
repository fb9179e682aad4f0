package javax.security.cert;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Abstract base class for certificates. Equality and hashing are based on
 * the encoded form of the certificate.
 */
public abstract class Certificate {
    /**
     * Returns the encoded form of this certificate.
     */
    public abstract byte[] getEncoded() throws CertificateEncodingException;

    /**
     * Verifies this certificate with the given public key.
     */
    public abstract void verify(PublicKey key)
            throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException;

    /**
     * Verifies this certificate with the given public key and signature provider.
     */
    public abstract void verify(PublicKey key, String sigProvider)
            throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException;

    /**
     * Returns a string representation of this certificate.
     */
    public abstract String toString();

    /**
     * Returns the public key of this certificate.
     */
    public abstract PublicKey getPublicKey();

    /**
     * Returns true if the given object is a certificate with the same encoded form.
     */
    public boolean equals(Object obj) {
        // Equality compares encoded bytes only, so two certificates of different subclasses with
        // the same encoding are equal.
        if (obj == null) {
            return false;
        }
        
        Certificate c = null;
        try {
        	// A non-Certificate argument is detected by the failed cast and answers false.
        	c = (Certificate) obj;
        } catch (ClassCastException e) {
        	return false;
        }
        
        try {
            return Arrays.equals(this.getEncoded(), c.getEncoded());
        } catch (CertificateEncodingException e) {
            // If either encoding cannot be produced the objects are treated as unequal, even when
            // compared to itself.
            return false;
        }
    }

    public int hashCode() {
        // Position-weighted sum of encoded bytes, consistent with equals; for bytes {3, 5, 7} it
        // is 3*0 + 5*1 + 7*2 = 19, and byte 0 never contributes.
        int rc = 0;
        
        try {
            byte [] encoded = this.getEncoded();

            for (int i = 0; i < encoded.length; i++) {
            	rc += encoded[i]*i;
            }
        } catch(CertificateException e) {
        	rc = 0;
        }

        return rc;
    }
}
