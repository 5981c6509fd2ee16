/*
 * Catalogues the errors the SDK reports, pairing each constant with a category, a numeric code,
 * and string-resource ids for a message and a recovery hint. A code received as a plain int is
 * turned back into a constant with fromCode. toString(Context) then resolves the resource ids
 * through the supplied Context when it is called, rather than storing any text in the enum.
 */
package com.jaltarix.passwear.sdk;

import android.content.Context;
import android.content.res.Resources;

/**
 * Error codes used throughout the SDK
 */
public enum Error {

    /**
     * License error codes
     */
    ERROR_LICENSE_OVER_CAPACITY(ErrorType.LICENSE, 403, R.string.error_license_over_capacity_msg, R.string.error_license_over_capacity_recovery),
    ERROR_LICENSE_NOT_FOUND(ErrorType.LICENSE,404,R.string.error_license_not_found_msg,R.string.error_license_not_found_recovery),
    /**
     * Constants with no recovery advice point at empty_string rather than 0, so
     * getRecoveryResourceId returns a loadable string id for every constant.
     */
    ERROR_LICENSE_EMAIL_NOT_ALLOWABLE(ErrorType.LICENSE,406,R.string.error_license_email_not_allowable_msg, R.string.empty_string),
    ERROR_LICENSE_EXPIRED(ErrorType.LICENSE,410,R.string.error_license_expired_msg, R.string.error_license_expired_recovery),
    ERROR_LICENSE_GENERIC(ErrorType.LICENSE,500,R.string.error_license_generic,R.string.empty_string),
    /**
     * Code 0 belongs to this constant, so fromCode(0) returns ERROR_LICENSE_NO_CONNECTIVITY rather
     * than ERROR_UNKNOWN.
     */
    ERROR_LICENSE_NO_CONNECTIVITY(ErrorType.LICENSE,0,R.string.error_license_no_connectivity_msg,R.string.error_license_no_connectivity_recovery),
    /**
     * Auth error codes
     */
    ERROR_AUTH_WEARABLE_FAILED(ErrorType.AUTH,1,R.string.error_auth_wearable_failed_msg, R.string.empty_string),
    ERROR_AUTH_PASSWORD_FAILED(ErrorType.AUTH,2,R.string.error_auth_password_failed_msg, R.string.empty_string),
    ERROR_AUTH_OLD_PASSWORD_FAILED(ErrorType.AUTH,3,R.string.error_auth_old_password_failed_msg, R.string.empty_string),
    ERROR_AUTH_CANCELLED(ErrorType.AUTH,42,R.string.error_auth_cancelled_msg, R.string.empty_string),

    /**
     * Wearable error codes
     */
    ERROR_WEARABLE_NOT_CONNECTED(ErrorType.WEARABLE,10,R.string.error_wearable_not_connected_msg,R.string.error_wearable_not_connected_recovery),
    ERROR_SPECIFIC_WEARABLE_NOT_CONNECTED(ErrorType.WEARABLE,16,R.string.error_specific_wearable_not_connected_msg,R.string.error_specific_wearable_not_connected_recovery),
    ERROR_WEARABLE_NACKED(ErrorType.WEARABLE,11,R.string.error_wearable_nacked_msg, R.string.empty_string),
    ERROR_WEARABLE_DENIED(ErrorType.WEARABLE,12,R.string.error_wearable_denied_msg, R.string.empty_string),
    ERROR_WEARABLE_VERIFY_FAILED(ErrorType.WEARABLE,13,R.string.error_wearable_verify_failed_msg, R.string.empty_string),
    ERROR_WEARABLE_CRYPTO_FAILED(ErrorType.WEARABLE,14,R.string.error_wearable_crypto_failed_msg, R.string.empty_string),
    ERROR_WEARABLE_APP_NOT_INSTALLED(ErrorType.WEARABLE,15,R.string.error_wearable_app_not_installed_msg, R.string.empty_string),
    /**
     * This reuses the message resource of ERROR_WEARABLE_APP_NOT_INSTALLED and differs only in
     * code and recovery text, so a message id alone does not identify a constant.
     */
    ERROR_SPECIFIC_WEARABLE_APP_NOT_INSTALLED(ErrorType.WEARABLE,17,R.string.error_wearable_app_not_installed_msg, R.string.error_specific_wearable_app_not_installed_recovery),
    ERROR_WEARABLE_MESSAGE_TIMEOUT(ErrorType.WEARABLE,20,R.string.error_wearable_message_timeout_msg, R.string.empty_string),
    /**
     * Codes 21 to 23 share the generic message-timeout text and are told apart only by their
     * recovery resources.
     */
    ERROR_WEARABLE_OPEN_TIMEOUT(ErrorType.WEARABLE,21,R.string.error_wearable_message_timeout_msg, R.string.error_wearable_open_timeout_recovery),
    ERROR_WEARABLE_PROV_TIMEOUT(ErrorType.WEARABLE,22,R.string.error_wearable_message_timeout_msg, R.string.error_wearable_prov_timeout_recovery),
    ERROR_WEARABLE_RPRV_TIMEOUT(ErrorType.WEARABLE,23,R.string.error_wearable_message_timeout_msg, R.string.error_wearable_rprv_timeout_recovery),
    ERROR_WEARABLE_BT_TIMEOUT(ErrorType.WEARABLE,41,R.string.error_wearable_bt_timeout_msg, R.string.error_wearable_bt_timeout_recovery),
    ERROR_WEARABLE_PROVISION_NOT_VALID(ErrorType.WEARABLE,30,R.string.error_wearable_provision_not_valid_msg, R.string.empty_string),
    ERROR_WEARABLE_AUTH_NOT_VALID(ErrorType.WEARABLE,31, R.string.error_wearable_auth_not_valid_msg, R.string.empty_string),

    /**
     * This constant is typed LICENSE even though it is listed with the wearable codes. Codes do
     * not follow category ranges (40 is HANDHELD, 41 WEARABLE, 42 AUTH), so read the category from
     * getErrorType, not from the number.
     */
    ERROR_LICENSE_INVALID_TOKEN(ErrorType.LICENSE,32,R.string.error_license_invalid_token_msg, R.string.error_license_invalid_token_recovery),

    /**
     * Handheld error codes
     */
    ERROR_HANDHELD_CAMERA_MISSING(ErrorType.HANDHELD,40,R.string.error_no_camera, R.string.empty_string),

    /**
     *Unknown error
     */
    ERROR_UNKNOWN(ErrorType.HANDHELD,-1,R.string.empty_string, R.string.empty_string);

    /**
     * Type of error
     */
    public enum ErrorType {
        LICENSE(R.string.error_type_license),
        AUTH(R.string.error_type_auth),
        WEARABLE(R.string.error_type_wearable),
        HANDHELD(R.string.error_type_handheld);

        /**
         * The stored id is the localized category label that toString(Context) places first.
         */
        ErrorType(int resourceId) {
            this.resourceId = resourceId;
        }

        int resourceId;

        public int getResourceId() {
            return resourceId;
        }
    }

    /**
     * Codes must stay distinct across constants. fromCode returns the first match in declaration
     * order, so a duplicate code would make the later constant unreachable; every code in the list
     * is currently unique.
     */
    Error(ErrorType errorType, int errorCode, int msgResourceId, int recoveryResourceId) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.msgResourceId = msgResourceId;
        this.recoveryResourceId = recoveryResourceId;
    }

   /**
    * This is a linear scan over values(). An unmatched code yields ERROR_UNKNOWN instead of null,
    * so callers need no null check. For example, fromCode(99) and fromCode(-1) both return
    * ERROR_UNKNOWN.
    */
   public static Error fromCode(int code) {
        for (Error e : values()) {
            if (e.errorCode == code) {
                return e;
            }
        }

        return ERROR_UNKNOWN;
    }

    ErrorType errorType;
    int errorCode;
    int msgResourceId;
    int recoveryResourceId;

    public ErrorType getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getMsgResourceId() {
        return msgResourceId;
    }

    public int getRecoveryResourceId() {
        return recoveryResourceId;
    }

    private static final String SEP = " : ";

    /**
     * This is an overload, not an override, so plain toString() still returns the constant name.
     * The text is built from the localized category label, the numeric code and the localized
     * message, joined by SEP; the recovery text is not included. ERROR_UNKNOWN ends with an empty
     * message segment. Context must be non-null, and getString throws Resources.NotFoundException
     * for an id that does not resolve.
     */
    public String toString(Context context) {
        Resources res = context.getResources();
        return new StringBuilder(res.getString(errorType.getResourceId()))
                .append(SEP)
                .append(errorCode)
                .append(SEP)
                .append(errorCode)
                .append(SEP)
                .append(res.getString(getMsgResourceId()))
                .toString();
    }
}
