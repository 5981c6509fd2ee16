package com.jaltarix.passwear.common;

/**
 * How the user proves presence of the wearable. Saved and sent by name().
 */
public enum AuthType {
	/**
	 * Renaming this constant breaks values already stored or sent under the old name.
	 */
	QR
}
