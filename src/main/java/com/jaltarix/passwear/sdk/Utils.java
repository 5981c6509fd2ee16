package com.jaltarix.passwear.sdk;

import android.content.Context;
import android.util.Base64;

import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;

import java.util.UUID;

/**
 * Checks messages that the Passwear Management service sends back.
 */
class Utils {

    /**
     * A reply is signed at the count that MessageUtils.constructMessage left free for it: the
     * stored count plus numIterations. Stored values are not changed.
     */
    static boolean isValid(WearableMessage m, int numIterations, Context context) {
        if (m == null) {
            return false;
        }
        // Stored count 8 with numIterations 2 checks at count 10. Only a null message returns
        // false early; a guid that is not a UUID throws from UUID.fromString.
        Crypto.Result result = Crypto.SINGLETON.createSignature(UUID.fromString(m.getGuid()), m.getType(),
                new Crypto.Payload(m.getPayload()), MessageUtils.getSkeyHash(context),
                Storage.getInstance().getSkeyIterations(context) + numIterations);
        // an exhausted count gives an empty signature, which signs nothing
        return result.bytes.length > 0
                && Base64.encodeToString(result.bytes, Base64.NO_WRAP).equals(m.getSignature());
    }
}
