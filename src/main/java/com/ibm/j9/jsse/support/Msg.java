package com.ibm.j9.jsse.support;

/**
 * Message lookup for the K0xxx keys. The message texts are not part of this
 * tree, so a message is its key followed by its arguments.
 */
public class Msg {

	/**
	 * Each overload only joins the key and its arguments with single spaces. A null argument shows
	 * as "null".
	 */
	public static String getString(String msg) {
		return msg;
	}

	public static String getString(String msg, Object arg) {
		return msg + " " + arg; //$NON-NLS-1$
	}

	public static String getString(String msg, Object arg1, Object arg2) {
		return msg + " " + arg1 + " " + arg2; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
