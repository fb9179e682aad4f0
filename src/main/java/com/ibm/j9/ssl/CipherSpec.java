package com.ibm.j9.ssl;

/**
 * One cipher suite: its name, its two-byte id, its cipher (JCE transformation,
 * key and IV sizes; an IV size of 0 means a stream cipher) and its MAC, which
 * is SHA-1 for every suite here.
 */
public final class CipherSpec {

	/**
	 * This suite has no transformation, so getKeyAlgorithm throws NullPointerException on it.
	 */
	public static final CipherSpec NULL_SPEC = new CipherSpec("SSL_NULL_WITH_NULL_NULL", 0x0000, null, 0, 0); //$NON-NLS-1$

	/**
	 * This order is the preference order of SUPPORTED_SPEC_IDS. Sizes are in bytes: a 16-byte AES
	 * key with a 16-byte IV, a 24-byte DESede key with an 8-byte IV, and RC4 with none.
	 */
	private static final CipherSpec[] SUPPORTED_SPECS = {
		new CipherSpec("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002f, "AES/CBC/NoPadding", 16, 16), //$NON-NLS-1$ //$NON-NLS-2$
		new CipherSpec("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000a, "DESede/CBC/NoPadding", 24, 8), //$NON-NLS-1$ //$NON-NLS-2$
		new CipherSpec("SSL_RSA_WITH_RC4_128_SHA", 0x0005, "RC4", 16, 0)}; //$NON-NLS-1$ //$NON-NLS-2$

	/** Names of the implemented suites, strongest first. */
	public static final String[] SUPPORTED_SPEC_IDS = new String[SUPPORTED_SPECS.length];
	static {
		for (int i = 0; i < SUPPORTED_SPECS.length; i++) {
			SUPPORTED_SPEC_IDS[i] = SUPPORTED_SPECS[i].name;
		}
	}

	/**
	 * This is the length of an HMAC-SHA-1 output, in bytes.
	 */
	public static final int MAC_SIZE = 20;

	public final String name;
	public final int id;
	public final String transformation;
	public final int keySize;
	public final int ivSize;

	private CipherSpec(String name, int id, String transformation, int keySize, int ivSize) {
		this.name = name;
		this.id = id;
		this.transformation = transformation;
		this.keySize = keySize;
		this.ivSize = ivSize;
	}

	/**
	 * Answers the supported suite of that name, or null.
	 */
	public static CipherSpec getSpec(String name) {
		for (int i = 0; i < SUPPORTED_SPECS.length; i++) {
			if (SUPPORTED_SPECS[i].name.equals(name)) {
				return SUPPORTED_SPECS[i];
			}
		}
		return null;
	}

	/**
	 * Answers the name of the protocol version (major in the high byte).
	 */
	public static String getProtocolName(int version) {
		// Only 3.0 and 3.1 have names. Any other version, such as 0x0302, answers "NONE".
		if (version == 0x0300) {
			return "SSLv3"; //$NON-NLS-1$
		}
		if (version == 0x0301) {
			return "TLSv1"; //$NON-NLS-1$
		}
		return "NONE"; //$NON-NLS-1$
	}

	/**
	 * Answers the key algorithm of the cipher, such as AES.
	 */
	public String getKeyAlgorithm() {
		// "AES/CBC/NoPadding" gives "AES". "RC4" has no slash and comes back whole.
		return transformation.split("/")[0]; //$NON-NLS-1$
	}

	public String toString() {
		return name;
	}
}
