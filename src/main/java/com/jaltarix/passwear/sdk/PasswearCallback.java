package com.jaltarix.passwear.sdk;

/**
 * Invoked from the Handler built when the operation started, so it runs on that thread's looper.
 * It may be called more than once in a flow, for example once from validateMessage and once at
 * DONE.
 */
public interface PasswearCallback {

	/**
	 * Expresses the result of an operation, e.g. when you invoke an operation on
	 * Passwear a callback is used to notify you of when this
	 * operation is completed. The callback may return three different values.
	 * Successful operation: onResult(null, null) 
	 * Failure within the Passwear App: onResult(null, ERROR) 
	 * Successful operation with a return value: onResult(OBJECT, null)
	 *
	 * @param data. This object can have a different value depending on the
	 *            context it is used in, e.g.: the bytes when reading
	 *            data from Passwear, null if authentication/provisioning is
	 *            completed successfully.
	 * @param error. This value is present, and not null, if an error occured.
	 */
	void onResult(Object data, Error error);
}
