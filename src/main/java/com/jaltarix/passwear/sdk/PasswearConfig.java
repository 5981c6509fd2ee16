/*
 * Supplies the GUID that Passwear.init stores and the auth type that authenticate uses when none
 * is given.
 */
package com.jaltarix.passwear.sdk;

import android.content.Context;

import com.jaltarix.passwear.common.AuthType;

import java.util.UUID;

public interface PasswearConfig {

	UUID getGuid(Context ctx);

	AuthType getAuthType(Context ctx);
}
