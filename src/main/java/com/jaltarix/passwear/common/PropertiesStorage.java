package com.jaltarix.passwear.common;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Key/value storage kept as a properties file in the app's private files, so values outlive the
 * process.
 */
public class PropertiesStorage {
	private static final String TAG = "PW.Properties";

	private final String name;

	/**
	 * @param name The file name in the app's private files
	 */
	public PropertiesStorage(String name) {
		this.name = name;
	}

	/**
	 * @return the stored value, or null when the key is unset
	 */
	public String getProperty(Context context, String key) {
		return load(context).getProperty(key);
	}

	public String getProperty(Context context, String key, String defaultValue) {
		return load(context).getProperty(key, defaultValue);
	}

	/**
	 * Stores a value; a null value removes the key.
	 */
	public void updateProperty(Context context, String key, String value) {
		// Every update reloads the file, so keys written through another instance with the same
		// name are kept.
		Properties properties = load(context);
		if (value != null) {
			properties.setProperty(key, value);
		} else {
			properties.remove(key);
		}
		// MODE_PRIVATE overwrites the file, so the whole set is rewritten each time; a write
		// failure is only logged and the caller is not told.
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			properties.store(out, null);
		} catch (IOException e) {
			Log.e(TAG, "Unable to write " + name, e);
		}
	}

	/**
	 * A missing or unreadable file gives an empty set, so getters then return null or the default.
	 */
	private Properties load(Context context) {
		Properties properties = new Properties();
		try (InputStream in = context.openFileInput(name)) {
			properties.load(in);
		} catch (FileNotFoundException e) {
			// nothing stored yet
		} catch (IOException e) {
			Log.e(TAG, "Unable to read " + name, e);
		}
		return properties;
	}
}
