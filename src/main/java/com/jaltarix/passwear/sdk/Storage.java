package com.jaltarix.passwear.sdk;

import android.content.Context;

import com.jaltarix.passwear.common.PropertiesStorage;

/**
 * Local property storage for Passwear state, examples are:
 * 		{skey secret, skey iterations}
 * 		{email, licence}
 */
public enum Storage {
	/**
	 * Single shared instance. All state lives in the "storage" properties file, not in fields.
	 */
	SINGLETON;

	public static final String STORAGE = "storage";
	/**
	 * name() of each key is the stored property key. Renaming a constant orphans values already
	 * saved under the old name.
	 */
	public static enum Key {
		SKEY_SECRET,
		ITERATIONS,
		AUTH_TOKEN_SECRET,
		EMAIL,
		LICENSE,
		LICENCE_EXP,
		LICENCE_EXP_CODE,
		PASSWORD_STEP,
		TEMP_UNLOCK,
		WEARABLE_UUID,
		QR_STEP,
		FACTOR_STATE,
		BT_AUTH,
		CONFIRM_AUTH,
		AUTH_TYPE_TEMP,
		PLATFORM,
		NODE_ID,
		DEVICE_RESET,
		SINGLE_FACTOR_SWITCH;
	}

	public static Storage getInstance() {
		return SINGLETON;
	}

	private PropertiesStorage propertiesHelper;

	{
		// Runs once when the enum constant is created, so every accessor shares one
		// PropertiesStorage.
		propertiesHelper = new PropertiesStorage(STORAGE);
	}

	//  PRIVATE KEY
	/**
	 * Sets the SKEY secret.
	 * @param context
	 * @param secret The SKEY secret
	 */
	public void setSkeySecret(Context context, String secret) {
		propertiesHelper.updateProperty(context, Key.SKEY_SECRET.name(), secret);
	}
	
	/**
	 * Sets the SKEY iteration count.
	 * @param context
	 * @param iterations Iteration number
	 */
	public void setSkeyIterations(Context context, int iterations) {
		// Stored as decimal text and read back with Integer.parseInt.
		propertiesHelper.updateProperty(context, Key.ITERATIONS.name(), "" + iterations);
	}

	/**
	 * Sets the auth token secret.
	 * @param context
	 * @param secret The auth token secret
	 */
	public void setAuthTokenSecret(Context context, String secret) {
		propertiesHelper.updateProperty(context, Key.AUTH_TOKEN_SECRET.name(), secret);
	}

	/**
	 * Sets the single factor state.
	 * @param context
	 * @param state Whether phone is single factor authenticating.
	 */
	public void setSingleFactorState(Context context, boolean state) {
		propertiesHelper.updateProperty(context, Key.FACTOR_STATE.name(), Boolean.toString(state));
	}

	//  GETTERS
	/**
	 * @param context
	 * @return SKEY secret
	 */
	public String getSkeySecret(Context context) {
		return propertiesHelper.getProperty(context, Key.SKEY_SECRET.name());
	}

	/**
	 * @param context
	 * @return SKEY iteration count
	 */
	public int getSkeyIterations(Context context) {
		// -1 means no count has been stored. Provisioning writes SKEY_PROV_ITERATIONS - 1.
		return Integer.parseInt(propertiesHelper.getProperty(context, Key.ITERATIONS.name(), "-1"));
	}

	/**
	 * @param context
	 * @return Auth token secret
	 */
	public String getAuthTokenSecret(Context context) {
		return propertiesHelper.getProperty(context, Key.AUTH_TOKEN_SECRET.name());
	}

	/**
	 * @param context
	 * @return true if phone is in single factor mode
	 */
	public boolean getSingleFactorState(Context context) {
		// An unset value reads as false. Use hasSingleFactorStateBeenSet to tell unset apart from
		// false.
		return Boolean.parseBoolean(propertiesHelper.getProperty(context, Key.FACTOR_STATE.name(), "false"));
	}

	/**
	 * @param context
	 * @return True if single factor state has been previously set
	 */
	public boolean hasSingleFactorStateBeenSet(Context context) {
		return propertiesHelper.getProperty(context, Key.FACTOR_STATE.name()) != null;
	}

	//	EMAIL
	/**
	 * Sets user email
	 * @param context
	 * @param email User email address
	 */
	public void setEmail(Context context, String email) {
		propertiesHelper.updateProperty(context, Key.EMAIL.name(), email);
	}
	
	public String getEmail(Context context) {
		return propertiesHelper.getProperty(context, Key.EMAIL.name());
	}

	//	LICENSE
	/**
	 * Sets the app license.
	 * @param context
	 * @param license The license code.
	 */
	public void setLicense(Context context, String license) {
		propertiesHelper.updateProperty(context, Key.LICENSE.name(), license);
	}
	
	/**
	 * Gets the app license
	 * @param context
	 * @return The license code
	 */
	public String getLicense(Context context) {
		return propertiesHelper.getProperty(context, Key.LICENSE.name());
	}

	/**
	 * Sets the licence state to expired and stores the status code
	 * @param statusCode The status code
	 */
	public void setLicenceStateExpired(Context context, int statusCode) {
		propertiesHelper.updateProperty(context, Key.LICENCE_EXP.name(), "true");
		propertiesHelper.updateProperty(context, Key.LICENCE_EXP_CODE.name(), "" + statusCode);
	}

	/**
	 * Sets the licence state to renewed
	 */
	public void setLicenceStateRenewed(Context context) {
		propertiesHelper.updateProperty(context, Key.LICENCE_EXP.name(), "false");
	}

	/**
	 * @return true if expired, otherwise false
	 */
	public boolean isLicenceExpired(Context context) {
		// Boolean.parseBoolean of a missing (null) value gives false.
		return Boolean.parseBoolean(propertiesHelper.getProperty(context, Key.LICENCE_EXP.name()));
	}

	/**
	 * Returns the status code for the expired state
	 * @return The status code for the expired state
	 */
	public int getLicenceExpirationCode(Context context) {
		// No default is given, so this throws NumberFormatException if setLicenceStateExpired was
		// never called.
		return Integer.parseInt(propertiesHelper.getProperty(context, Key.LICENCE_EXP_CODE.name()));
	}

	//	PASSWORD HANDHOLD STEP
	/**
	 * @param context
	 * @param step The number of steps the handhold has been through
	 */
	public void setPasswordHandholdStep(Context context, int step) {
		propertiesHelper.updateProperty(context, Key.PASSWORD_STEP.name(), "" + step);
	}

	/**
	 * @param context
	 * @return Gets the number of steps the handhold has been through
	 */
	public int getPasswordHandholdStep(Context context) {
		String stepStr = propertiesHelper.getProperty(context, Key.PASSWORD_STEP.name());
		// Defaults to 3 when no step has been stored.
		return stepStr!=null?Integer.parseInt(stepStr):3;
	}
	
	//	TEMPORARY UNLOCKED
	/**
	 * @param context
	 * @param isUnlock True if a temoporary unlock has occured
	 */
	public void setTemporaryUnlock(Context context, boolean isUnlock) {
		propertiesHelper.updateProperty(context, Key.TEMP_UNLOCK.name(), ""+isUnlock);
	}

	/**
	 * @param context
	 * @return true if a temporary unlock has occurred
	 */
	public boolean isTemporaryUnlock(Context context) {
		String booleanStr = propertiesHelper.getProperty(context, Key.TEMP_UNLOCK.name());
		// A missing value reads as false, the same result parseBoolean would give.
		if (booleanStr!=null) {
			return Boolean.parseBoolean(booleanStr);
		} else {
			return false;
		}
	}
	
	//	WEARABLE UUID
	/**
	 * Set the wearable UUID
	 * @param context
	 * @param wearableUUID
	 */
	public void setWearableUUID(Context context, String wearableUUID) {
		propertiesHelper.updateProperty(context, Key.WEARABLE_UUID.name(), wearableUUID);
	}

	/**
	 * @param context
	 * @return The wearable UUID
	 */
	public String getWearableUUID(Context context) {
		return propertiesHelper.getProperty(context, Key.WEARABLE_UUID.name());
	}

	//	QR HANDHOLD STEPS
	/**
	 * @param context
	 * @param step The number of steps the handhold has been through
	 */
	public void setQRHandholdStep(Context context, int step) {
		propertiesHelper.updateProperty(context, Key.QR_STEP.name(), "" + step);
	}

	/**
	 * @param context
	 * @return Gets the number of steps the handhold has been through
	 */
	public int getQRHandholdStep(Context context) {
		String stepStr = propertiesHelper.getProperty(context, Key.QR_STEP.name());
		// Defaults to 2 when no step has been stored.
		return stepStr!=null?Integer.parseInt(stepStr):2;
	}

	//	PLATFORM
	/**
	 * Sets the platform.
	 * @param context
	 * @param platform The platform enum
	 */
	public void setPlatform(Context context, Platform platform) {
		// A null platform is passed through as a null value rather than the text "null".
		String value = platform!=null?platform.name():null;
		propertiesHelper.updateProperty(context, Key.PLATFORM.name(), value);
	}

	/**
	 * Gets the platform.
	 * @param context
	 * @return Gets the platform, or null if error
	 */
	public Platform getPlatform(Context context) {
	    Platform platform = null;
	    try {
	        // Platform.valueOf throws NullPointerException when the key is unset and
	        // IllegalArgumentException for an unknown name. Both leave platform null.
	        platform = Platform.valueOf(propertiesHelper.getProperty(context, Key.PLATFORM.name()));
	    } catch (Exception e) {
	    }
	    return platform;
	}

	//	NODE ID
	/**
	 * Sets the node id.
	 * @param context
	 * @param nodeid The android wear node id when using that platform specifically
	 */
	public void setNodeId(Context context, String nodeid) {
		propertiesHelper.updateProperty(context, Key.NODE_ID.name(), nodeid);
	}

	/**
	 * Gets the node id.
	 * @param context
	 * @return  The node id if wearing android wear
	 */
	public String getNodeId(Context context) {
		return propertiesHelper.getProperty(context, Key.NODE_ID.name());
	}

    //  DEVICE RESET
    /**
     * Sets if a device reset is wanted.
     * @param context
     * @param wanted Whether a device reset is wanted
     */
    public void setDeviceResetWanted(Context context, boolean wanted) {
        propertiesHelper.updateProperty(context, Key.DEVICE_RESET.name(), "" + wanted);
    }

    /**
     * Determines if a device reset is wanted.
     * @param context
     * @return True if device reset is wanted
     */
    public boolean isDeviceResetWanted(Context context) {
        // The Boolean is unboxed. With the "false" default, an unset key reads false.
        return Boolean.valueOf(propertiesHelper.getProperty(context, Key.DEVICE_RESET.name(), "false"));
    }

    //  SINGLE FACTOR SWITCH
    /**
     * Sets if a devices mode is switching.
     * @param context
     * @param inProgress Whether a single factor mode switch is in progress
     */
    public void setSingleFactorSwitchInProgress(Context context, boolean inProgress) {
        propertiesHelper.updateProperty(context, Key.SINGLE_FACTOR_SWITCH.name(), "" + inProgress);
    }

    /**
     * Determines if a single factor mode switch is in progress.
     * @param context
     * @return True if a switch is in progress.
     */
    public boolean isSingleFactorSwitchInProgress(Context context) {
        return Boolean.valueOf(propertiesHelper.getProperty(context, Key.SINGLE_FACTOR_SWITCH.name(), "false"));
    }

    //  BLUETOOTH AUTH
    /**
     * Determines if device uses bluetooth auth.
     * @param context
     * @return True if device uses bluetooth auth
     */
    public boolean isBluetoothAuth(Context context) {
        return Boolean.valueOf(propertiesHelper.getProperty(context, Key.BT_AUTH.name(), "false"));
    }

    /**
     * Sets if device uses bluetooth auth.
     * @param context
     * @param bluetoothAuth Bluetooth auth state.
     */
    public void setBluetoothAuth(Context context, boolean bluetoothAuth) {
        propertiesHelper.updateProperty(context, Key.BT_AUTH.name(), bluetoothAuth + "");
    }

    //  GET AUTH TYPE
     /**
     * Gets updated auth type.
     * @param context
     * @return auth type.
     */
    public String getUpdatedAuthType(Context context) {
        // Defaults to "QR", the name of AuthType.QR, when no auth type has been stored.
        return propertiesHelper.getProperty(context, Key.AUTH_TYPE_TEMP.name(),"QR");
    }

    /**
     * Sets updated auth type.
     * @param context
     * @param authType auth type.
     */
    public void setUpdatedAuthType(Context context, String authType) {
        propertiesHelper.updateProperty(context, Key.AUTH_TYPE_TEMP.name(), authType);
    }

    //  CONFIRMING AUTHENTICATION
    /**
     * Is confirming authentication.
     * @param context
     * @return True if the confirm authentication flag is set.
     */
    public boolean isConfirmAuth(Context context) {
        return Boolean.valueOf(propertiesHelper.getProperty(context, Key.CONFIRM_AUTH.name(), "false"));
    }

    /**
     * Sets if is confirming authentication.
     * @param context
     * @param authConfirm Flag for confirming authentication.
     */
    public void setConfirmAuth(Context context, boolean authConfirm) {
        propertiesHelper.updateProperty(context, Key.CONFIRM_AUTH.name(), "" + authConfirm);
    }
}
