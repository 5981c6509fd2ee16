package com.jaltarix.passwear.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;

/**
 * Passwear SDKs main class. The Passwear SDK is an Activity subclass, which
 * binds to the Passwear Management service. Each of the methods exchanges
 * messages with the service, which are handled by a Messenger held as a field
 * in the class.
 *
 */
public class Passwear extends Activity {
	/**
	 * Log tag shared by every message this class writes.
	 */
	private static final String TAG = "PW.API";

	// Config either provided by the xml file or by an implementation of the interface
	// com.jaltarix.passwear.sdk.PasswearConfig
	private PasswearConfig config;

	// Id of the application as passed in by the init method
	private String appName;

	// guid as string
	private String guid;

	private Context context;

	// Message used to send, receive messages
	private Messenger mService;
	private Messenger mClient;

	// connection used for binding/unbinding connection
	private ServiceConnection mConnection;
	private boolean serviceBound;

	// Results held until the DONE handshake arrives
	private byte[] cachedData = null;
	private Error cachedError;

	/**
	 * Sets up a binding to the Passwear Management service.
	 * The call is asynchronous and the method onResult(null, null) will be
	 * invoked on the callback once the service is connected, or onResult(null, ERROR_UNKNOWN)
	 * at once when the service cannot be bound.
	 * @param cb		The callback, which will be invoked in case of binding to the service will be completed
	 */
	private void bindToService(final PasswearCallback cb) {
		// A new connection is built on each bind. Its connected hook is the only place mService is
		// set, so nothing can be sent until it has fired.
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, "Service connected");
				mService = new Messenger(service);
				serviceBound = true;
				// Called only after mService and serviceBound are set, so the callback may start
				// provision() or authenticate() straight away.
				cb.onResult(null, null);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Service disconnected");
				// Clearing mClient as well means later replies have no handler to reach. Any send
				// after this hits a null mService, and that NPE is caught and logged in
				// sendServiceMessage.
				mService = null;
				mClient = null;
				serviceBound = false;
			}
		};
		try {
			Intent serviceIntent = new Intent("com.jaltarix.passwearManagement.service");
			serviceIntent.setClassName("com.jaltarix.passwearManagement", "com.jaltarix.passwearManagement.PasswearManagementService");
			// The service is started before it is bound, so under standard Android rules it keeps
			// running after this client unbinds.
			context.startService(serviceIntent);
			if (!context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
				cb.onResult(null, Error.ERROR_UNKNOWN);
			}
		} catch (NullPointerException npe) {
			Log.e(TAG, "Unable to connected to service, have you installed the Passwear Management application?", npe);
			cb.onResult(null, Error.ERROR_UNKNOWN);
		}
	}

	/**
	 * Unbinds from the service if the service is in fact bound
	 */
	public void unbindFromService() {
		// The flag is cleared before unbinding, so a second call does nothing.
		if (serviceBound) {
			serviceBound = false;
			context.unbindService(mConnection);
		}
	}

	/**
	 * Unpacks the wearable message for a message.
	 * @param msg the message to unpack
	 * @return the unpacked message
	 */
	private WearableMessage unpackWearableMessage(Message msg) {
		// The class loader must be set before getParcelable(), or the Bundle cannot rebuild a
		// WearableMessage.
		msg.getData().setClassLoader(WearableMessage.class.getClassLoader());
		// Returns null when the reply carried no "wearableMsg" entry.
		return msg.getData().getParcelable("wearableMsg");
	}

	/**
	 * Sends a message to the mService instance with the specified id
	 * @param msgType   The ID of the message to send
	 * @param payload   The payload of the message, this can be null
	 */
	private void sendServiceMessage(ManagementServiceMessage msgType, WearableMessage payload) {
		try {
			// The message "what" is the protocol code. handleMessage maps it back with
			// ManagementServiceMessage.valueOf.
			Message msg = Message.obtain(null, msgType.getCode());
			if (payload != null) {
				Bundle data = new Bundle();
				data.putParcelable("wearableMsg", payload);
				msg.setData(data);
			}
			// Replies go to whichever Messenger the most recent operation installed.
			msg.replyTo = mClient;
			mService.send(msg);
		} catch (RemoteException re) {
			Log.e(TAG, "Unable to send message", re);
		} catch (NullPointerException npe) {
			// Covers sends made before the service connected, or after it disconnected, when
			// mService is null.
			Log.e(TAG, "Unable to send message, has Passwear been initialised using init()?", npe);
		}
	}

	/**
	 * Initialises the passwear SDK either by using an xml config file or
	 * providing an implementation of the passwear config interface when
	 * invoking this method.
	 * @param context       The context to used to carry out operations
	 * @param applicationName the id of the application
	 * @param config    The passwear configuration, if you wish to use the XML configuration use PasswearXmlConfig.read()
	 * @param cb        A callback of type PasswearCallback
	 */
	public void init(Context context, String applicationName, PasswearConfig config, PasswearCallback cb) {
		this.appName = applicationName;
		this.config = config;
		this.context = context;
		// The config must return a non-null guid here, or init() throws before binding starts.
		this.guid = config.getGuid(context).toString();
		bindToService(cb);
	}

	/**
	 * Overloaded provision method without updating the password
	 * @param cb			The callback, which will be invoked when provisioning completes or fails
	 */
	public void provision(PasswearCallback cb) {
		provision(null, cb);
	}

	/**
	 * Provisions Passwear
	 * @param data		Optional data to store after provisioning, can be null
	 * @param cb			The callback, which will be invoked when provisioning completes or fails
	 */
	public void provision(final String data, final PasswearCallback cb) {
		// Every operation replaces mClient. Starting a second one before the first reaches DONE
		// sends the first one's replies to the new handler. Provisioning order: OPEN, PROV, RPRV,
		// then SETD only when data is given, then DONE.
		mClient = new Messenger(new Handler() {
			public void handleMessage(Message msg) {
				switch (ManagementServiceMessage.valueOf(msg.what)) {
				case OPEN:
					// Client requests Provisioning for OPEN
					sendServiceMessage(ManagementServiceMessage.PROV, MessageUtils.constructProvMessage(guid, appName, AuthType.QR));
					break;
				case PROV:
					// Client stores the secret key and replies with RPRV for PROV
					msg.getData().setClassLoader(WearableMessage.class.getClassLoader());
					String secretKey = msg.getData().getString("skeySecret");
					Storage.getInstance().setSkeySecret(context, secretKey);

					// Iteration counter starts one below the provisioning iteration count
					Storage.getInstance().setSkeyIterations(context, Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_PROV_ITERATIONS) - 1);
					sendServiceMessage(ManagementServiceMessage.RPRV, MessageUtils.constructRprvMessage(guid, context));
					break;
				case RPRV:
					// Client handles encrypted data for RPRV
					if (MessageUtils.validateMessage(unpackWearableMessage(msg), cb, 1, context)) {
						// Without data the SETD round trip is skipped and DONE is sent directly.
						if (data != null) {
							// Only send a SETD when data has been provided
							Crypto.Hashbytes hashbytes = MessageUtils.hashbytesFromString(data);
							sendServiceMessage(ManagementServiceMessage.SETD, MessageUtils.constructSetdMessage(guid, hashbytes, context));
						} else {
							// DONE Handshake for Provisioning
							sendServiceMessage(ManagementServiceMessage.DONE, MessageUtils.constructDoneMessage(guid, context));
						}
					}
					break;
				case SETD:
					// Client checks SETD and returns Done
					WearableMessage wMsg = unpackWearableMessage(msg);
					if (wMsg == null) {
						cb.onResult(null, Error.ERROR_WEARABLE_PROVISION_NOT_VALID);
					} else if (MessageUtils.validateMessage(wMsg, cb, 1, context)) {
						// DONE Handshake for Set data
						sendServiceMessage(ManagementServiceMessage.DONE, MessageUtils.constructDoneMessage(guid, context));
					}
					break;
				case DONE:
					// Success is reported only after the service has echoed DONE, not when SETD or
					// RPRV succeed.
					cb.onResult(null, null);
					break;
				case ERROR:
					cb.onResult(null, Error.fromCode(msg.getData().getInt("errorCode")));
					break;
				default:
					// Any code not handled above ends the flow with a provisioning error.
					cb.onResult(null, Error.ERROR_WEARABLE_PROVISION_NOT_VALID);
					break;
				}
			}
		});
		sendServiceMessage(ManagementServiceMessage.OPEN, null);
	}

	/**
	 * Authenticates with Passwear, this method is overloaded and does not require a authentication type
	 * since this is taken from the configuration.
	 * @param cb            A callback of type PasswearCallback
	 */
	public void authenticate(PasswearCallback cb) {
		// Uses the auth type from the config. A null value is reported as
		// ERROR_WEARABLE_AUTH_NOT_VALID once OPEN arrives.
		authenticate(config.getAuthType(context), cb);
	}

	/**
 	 * Authenticates with Passwear for an AuthType
	 * @param authType      An authentication type of passwear
	 * @param cb            A callback of type PasswearCallback
	 */
	public void authenticate(final AuthType authType, final PasswearCallback cb) {
		// Flow: OPEN, AUTH, then DONE. An error may arrive at any point.
		mClient = new Messenger(new Handler() {
			public void handleMessage(Message msg) {
				switch (ManagementServiceMessage.valueOf(msg.what)) {
				case OPEN:
					// Client requests Authentication for OPEN
					if (authType == null) {
						cb.onResult(null, Error.ERROR_WEARABLE_AUTH_NOT_VALID);
					} else {
						sendServiceMessage(ManagementServiceMessage.AUTH, MessageUtils.constructAuthMessage(guid, authType, context));
					}
					break;
				case DONE:
					// Returns any error cached while handling ERROR
					cb.onResult(null, cachedError);
					cachedError = null;
					break;
				case ERROR:
					Error e = Error.fromCode(msg.getData().getInt("errorCode"));
					// Cancel and timeout are not reported at once. A DONE is sent first so the
					// service closes the session, and the cached error is delivered when the DONE
					// reply arrives. Every other error is reported immediately with no DONE.
					if (e == Error.ERROR_AUTH_CANCELLED || e == Error.ERROR_WEARABLE_BT_TIMEOUT) {
						// cache to return using DONE
						cachedError = e;
						// Return to service
						sendServiceMessage(ManagementServiceMessage.DONE, MessageUtils.constructDoneMessage(guid, context));
					} else {
						cb.onResult(null, e);
					}
					break;
				case AUTH:
					// Client handles authentication for AUTH
					if (MessageUtils.validateMessage(unpackWearableMessage(msg), cb, 1, context)) {
						// Read after unpackWearableMessage has set the class loader on the same
						// Bundle.
						String authSecret = msg.getData().getString("authSecret");
						// Without an auth secret the QR check is skipped and DONE is sent straight
						// away.
						if (authSecret != null) {
							if (MessageUtils.validateAuthScanQR(authSecret, context)) {
								sendServiceMessage(ManagementServiceMessage.DONE, MessageUtils.constructDoneMessage(guid, context));
							} else {
								cb.onResult(null, Error.ERROR_AUTH_WEARABLE_FAILED);
							}
						} else {
							// DONE Handshake when no auth secret is returned
							sendServiceMessage(ManagementServiceMessage.DONE, MessageUtils.constructDoneMessage(guid, context));
						}
					}
					break;
				default:
					cb.onResult(null, Error.ERROR_UNKNOWN);
					break;
				}

			}
		});
		sendServiceMessage(ManagementServiceMessage.OPEN, null);
	}

	/**
	 * Writes a data item to Passwear.
	 *
	 * You can retrieve this data item by using the getData(Callback) method.
	 * @param data                  A string of data, which is stored
	 * @param cb                    A callback of type PasswearCallback
	 */
	private void setData(final String data, final PasswearCallback cb) {
		mClient = new Messenger(new Handler() {
			public void handleMessage(Message msg) {
				switch (ManagementServiceMessage.valueOf(msg.what)) {
				case OPEN:
					// Client requests Set Data for OPEN
					if (data != null) {
						Crypto.Hashbytes hashbytes = MessageUtils.hashbytesFromString(data);
						sendServiceMessage(ManagementServiceMessage.SETD, MessageUtils.constructSetdMessage(guid, hashbytes, context));
					} else {
						cb.onResult(null, Error.ERROR_UNKNOWN);
					}
					break;
				case SETD:
					// Client checks SETD and returns Done
					if (MessageUtils.validateMessage(unpackWearableMessage(msg), cb, 1, context)) {
						// DONE Handshake for Set data
						sendServiceMessage(ManagementServiceMessage.DONE, MessageUtils.constructDoneMessage(guid, context));
					}
					break;
				case DONE:
					cb.onResult(null, null);
					break;
				case ERROR:
					cb.onResult(null, Error.fromCode(msg.getData().getInt("errorCode")));
					break;
				default:
					cb.onResult(null, Error.ERROR_UNKNOWN);
					break;
				}
			}
		});
		sendServiceMessage(ManagementServiceMessage.OPEN, null);
	}

	/**
	 * Retrieves data from Passwear, the data must have been previously stored.
	 * @param cb                    A callback of type PasswearCallback
	 */
	private void getData(final PasswearCallback cb) {
		mClient = new Messenger(new Handler() {
			public void handleMessage(Message msg) {
				switch (ManagementServiceMessage.valueOf(msg.what)) {
				case OPEN:
					// Client requests Get Data for OPEN
					sendServiceMessage(ManagementServiceMessage.GETD, MessageUtils.constructGetdMessage(guid, context));
					break;
				case DONE:
					// Returns the data cached while handling GETD
					cb.onResult(cachedData, null);
					// Cleared so a later operation's DONE cannot return stale bytes.
					cachedData = null;
					break;
				case ERROR:
					cb.onResult(null, Error.fromCode(msg.getData().getInt("errorCode")));
					break;
				case GETD:
					if (MessageUtils.validateMessage(unpackWearableMessage(msg), cb, 1, context)) {
						WearableMessage wMsg = unpackWearableMessage(msg);
						if (wMsg != null) {
							cachedData = wMsg.getPayload().getBytes();
						} else {
							cb.onResult(null, Error.ERROR_UNKNOWN);
						}
						// DONE is sent even when no message was unpacked, so DONE then reports a
						// null cachedData.
						sendServiceMessage(ManagementServiceMessage.DONE, MessageUtils.constructDoneMessage(guid, context));
					}
					break;
				default:
					cb.onResult(null, Error.ERROR_UNKNOWN);
					break;
				}
			}
		});
		sendServiceMessage(ManagementServiceMessage.OPEN, null);
	}
}
