/*
 * Builds a PasswearConfig by parsing the raw passwear.xml resource with Simple XML; the GUID and
 * auth type are fixed in the constructor and the getters just return them.
 */
package com.jaltarix.passwear.sdk;

import android.content.Context;
import android.util.Log;

import com.jaltarix.passwear.common.AuthType;

import java.io.InputStream;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * PasswearXmlConfig, XML based configuration for the Passwear SDK
 */
@Root(name = "config")
public class PasswearXmlConfig implements PasswearConfig {
	public static final String TAG = "PW.XmlConfig";

	@Element(name = "guid")
	private String strGuid;
	private UUID guid;

	@Element(name = "authType", required = false)
	private String strAuthType;
	/**
	 * Stays QR when the authType element is absent or names no AuthType constant.
	 */
	private AuthType authType = AuthType.QR;

	/**
	 * Simple XML fills these parameters from the elements of the same names.
	 */
	private PasswearXmlConfig(
			@Element(name="guid") String guid,
			@Element(name="authType") String authType
		) {
		if (guid != null) this.guid = UUID.fromString(guid);
		if (authType != null) {
			try {
				this.authType = AuthType.valueOf(authType);
			} catch (IllegalArgumentException e) {
				// Only logged, so a bad value falls back to QR.
				Log.w(TAG, "Not a valid AuthType", e);
			}
		}
	}

	/**
	 * Read passwear.xml from res.raw
	 * @param context
	 * @return The passwear xml config
	 */
	public static PasswearXmlConfig read(Context context) {
		Serializer serializer = new Persister();
		InputStream istream = context.getResources().openRawResource(R.raw.passwear);
		// The stream is closed whether parsing succeeds or fails.
		try (istream) {
			return serializer.read(PasswearXmlConfig.class, istream);
		} catch (Exception e) {
			// Any parse or constructor failure, such as a missing guid element or a malformed
			// UUID, surfaces here as an unchecked exception.
			throw new RuntimeException("Could not configure passwear SDK. Is the passwear.xml file present in /res/raw?", e);
		}
	}

	@Override
	public UUID getGuid(Context ctx) {
		return guid;
	}

	@Override
	public AuthType getAuthType(Context ctx) {
		return authType;
	}
}
