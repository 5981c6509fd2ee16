/*
 * Builds the messages the handheld sends to the wearable and keeps the stored shared key and its
 * iteration count in step with each signature. Every signed builder goes through constructMessage,
 * which signs guid, type and payload with the stored key and count, then lowers the stored count
 * by a per-builder step. RPRV and SETD first encrypt a fresh random value and persist it only when
 * encryption succeeds, returning null otherwise. Because these calls write to Storage, building a
 * message that is never sent still advances the stored count.
 */
package com.jaltarix.passwear.sdk;

import android.content.Context;
import android.util.Base64;

import com.google.common.base.Optional;
import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;

import java.util.UUID;

/**
 * Class to create signed messages used to transmit data from Handheld to the Wearable
 */
public class MessageUtils {

    public static final String DEFAULT_LOCK_PAYLOAD = "OK";

    static boolean validateAuthScanQR(String qrCode, Context context) {

        String secret = Storage.getInstance().getSkeySecret(context);
        // The stored count is raised by 2 before validation. validateSkey signals failure with -1,
        // and any other return counts as a match. Base64.decode throws IllegalArgumentException on
        // a malformed QR string or stored secret.
        int iterations = Storage.getInstance().getSkeyIterations(context) + 2;
        byte[] qrCodeUDID = Base64.decode(qrCode, Base64.NO_WRAP);
        byte[] secretUDID = Base64.decode(secret, Base64.NO_WRAP);
        Crypto.Hashbytes qrCodeHashBytes = Crypto.Utils.newHashbytes(qrCodeUDID);
        Crypto.Hashbytes secretHashbytes = Crypto.Utils.newHashbytes(secretUDID);
        return (Crypto.SINGLETON.validateSkey(secretHashbytes, qrCodeHashBytes, iterations) != -1);
    }

    /**
     * Only the first sKey.length bytes of the decoded secret are copied; extra bytes are ignored.
     * A decoded secret shorter than that makes arraycopy throw IndexOutOfBoundsException.
     */
    public static Crypto.Hashbytes getSkeyHash(Context context) {
        String skey = Storage.getInstance().getSkeySecret(context);
        Crypto.Hashbytes hashbytes = new Crypto.Hashbytes();
        byte[] sKey = hashbytes.getData();
        byte[] skeyDecoded = Base64.decode(skey, Base64.NO_WRAP);
        System.arraycopy(skeyDecoded, 0, sKey, 0, sKey.length);
        return hashbytes;
    }

    static boolean validateMessage(WearableMessage m, PasswearCallback callback, int numIterations, Context context) {
        // On failure the callback receives a null result with ERROR_WEARABLE_VERIFY_FAILED. On
        // success the callback is not invoked, and the caller continues using the true return
        // value.
        if (Utils.isValid(m, numIterations, context)) {
            return true;
        } else {
            callback.onResult(null, Error.ERROR_WEARABLE_VERIFY_FAILED);
        }
        return false;
    }

    /**
     * PROV is the one builder that is left unsigned (empty signature) and does not read or change
     * stored key state. For example, package "com.example.app" produces the payload
     * "com.example.app," followed by authType.name().
     */
    static public WearableMessage constructProvMessage(final String guid, final String packageName, final AuthType authType) {
        WearableMessage m = new WearableMessage();
        m.setGuid(guid);
        m.setType(Crypto.MessageType.PROV);
        m.setPayload(packageName + "," + authType.name());
        m.setSignature("");
        return m;
    }

    /**
     * The result is always exactly SIZE bytes: a shorter string fills its leading bytes and leaves
     * the rest zero, and a longer one is cut off at SIZE. getBytes uses the platform default
     * charset.
     */
    static Crypto.Hashbytes hashbytesFromString(String s) {
        byte[] data = new byte[Crypto.Hashbytes.SIZE];
        byte[] bytes = s.getBytes();
        System.arraycopy(bytes, 0, data, 0, bytes.length > Crypto.Hashbytes.SIZE ? Crypto.Hashbytes.SIZE : bytes.length);
        return Crypto.Utils.newHashbytes(data);
    }

    static public WearableMessage constructRprvMessage(final String guid, final Context context) {
        Crypto.Hashbytes newSecretHashbytes = Crypto.Utils.newSecureRandomHashbytes();
        WearableMessage m = null;

        // The new secret is encrypted under the old key at the current count. Trace with a stored
        // count of 100: encrypt at 100, store 99, and constructMessage then signs with the old key
        // at 99.
        byte[] oldSecret = Base64.decode(Storage.getInstance().getSkeySecret(context), Base64.NO_WRAP);
        int iterations = Storage.getInstance().getSkeyIterations(context);

        Optional<Crypto.EncryptedHashbytes> encryptedNewSecretOptional =
                Crypto.SINGLETON.encryptHashbytes(newSecretHashbytes, Crypto.Utils.newHashbytes(oldSecret), iterations);

        if (encryptedNewSecretOptional.isPresent()) {
            // the old shared key's iteration count drops by 1 before signing with it
            Storage.getInstance().setSkeyIterations(context, iterations - 1);

            Crypto.EncryptedHashbytes encryptedNewSecret = encryptedNewSecretOptional.get();
            m = constructMessage(guid, Crypto.MessageType.RPRV,
                    Base64.encodeToString(encryptedNewSecret.getData(), Base64.NO_WRAP), 1, context);

            // replace the old shared key with the new one
            Storage.getInstance().setSkeySecret(context, Base64.encodeToString(newSecretHashbytes.getData(), Base64.NO_WRAP));

            // reset iteration count for the new key
            Storage.getInstance().setSkeyIterations(context,
                    Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_ITERATIONS) - 1);
        }
        // Null means encryption failed; in that case the stored key and count are left unchanged.
        return m;
    }

    static public WearableMessage constructAuthMessage(final String guid, final AuthType authType, final Context context) {
        // AUTH lowers the stored count by 2 after signing, where GETD, SETD and RPRV lower it by 1
        // and DONE by 0.
        return constructMessage(guid, Crypto.MessageType.AUTH, authType.name(), 2, context);
    }

    static public WearableMessage constructSetdMessage(final String guid, final Crypto.Hashbytes authToken, final Context context) {
        Crypto.Hashbytes authTokenSecretHashbytes = Crypto.Utils.newSecureRandomHashbytes();
        WearableMessage m = null;

        Optional<Crypto.EncryptedHashbytes> encryptedAuthTokenOptional =
                Crypto.SINGLETON.encryptHashbytes(authToken, authTokenSecretHashbytes, 0);

        if (encryptedAuthTokenOptional.isPresent()) {
            Crypto.EncryptedHashbytes encryptedAuthToken = encryptedAuthTokenOptional.get();
            String encryptedAuthTokenString = Base64.encodeToString(encryptedAuthToken.getData(), Base64.NO_WRAP);
            m = constructMessage(guid, Crypto.MessageType.SETD, encryptedAuthTokenString, 1, context);

            // The random secret is stored only after a successful encryption and signing, so a
            // null return leaves any previous auth-token secret in place.
            Storage.getInstance().setAuthTokenSecret(context, Base64.encodeToString(authTokenSecretHashbytes.getData(), Base64.NO_WRAP));
        }
        return m;
    }

    static public WearableMessage constructGetdMessage(final String guid, final Context context) {
        return constructMessage(guid, Crypto.MessageType.GETD, DEFAULT_LOCK_PAYLOAD, 1, context);
    }

    static public WearableMessage constructDoneMessage(final String guid, final Context context) {
        return constructMessage(guid, Crypto.MessageType.DONE, DEFAULT_LOCK_PAYLOAD, 0, context);
    }

    /**
     * guid must be a UUID string, or UUID.fromString throws IllegalArgumentException before any
     * storage is touched.
     */
    private static WearableMessage constructMessage(final String guid, final Crypto.MessageType messageType,
                                                   final String payload, final int numIterations, final Context context) {
        WearableMessage m = new WearableMessage();
        m.setGuid(guid);
        m.setType(messageType);
        m.setPayload(payload);

        Crypto.Hashbytes skeyHashbytes = getSkeyHash(context);
        int skeyIterations = Storage.getInstance().getSkeyIterations(context);

        Crypto.Result skeyResult =
                Crypto.SINGLETON.createSignature(UUID.fromString(m.getGuid()), m.getType(),
                        new Crypto.Payload(m.getPayload()), skeyHashbytes, skeyIterations);

        String signatureBase64 = new String(Base64.encode(skeyResult.bytes, Base64.NO_WRAP));

        m.setSignature(signatureBase64);

        // A nextIterations of -1 leaves the stored count unchanged. Otherwise the stored count
        // becomes nextIterations minus the step; for example, 50 becomes 48 for AUTH and stays 50
        // for DONE.
        if (skeyResult.nextIterations != -1) {
            Storage.getInstance().setSkeyIterations(context, skeyResult.nextIterations - numIterations);
        }
        return m;
    }
}
