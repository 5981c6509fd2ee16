/*
 * Wearable platforms; Storage saves and restores a constant by its name.
 */
package com.jaltarix.passwear.sdk;

public enum Platform {
	PEBBLE,
	ANDROID_WEAR,
	TIZEN
}
