/*
 * Plain stand-in for the Passwear Management app's service and the wearable it drives. That app
 * is not part of this project; this answers the SDK's messages from the shared key it keeps, so
 * that the SDK's flows run under Robolectric. It is compiled with the tests only.
 */
package com.jaltarix.passwearManagement;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.WearableMessage;
import com.jaltarix.passwear.sdk.Error;
import com.jaltarix.passwear.sdk.ManagementServiceMessage;
import com.jaltarix.passwear.sdk.MessageUtils;

import java.util.Arrays;
import java.util.UUID;

public class PasswearManagementService extends Service {

    // the key shared with the SDK, set by PROV and replaced by RPRV
    private Crypto.Hashbytes skey;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                msg.replyTo.send(answer(msg));
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private Message answer(Message msg) {
        ManagementServiceMessage type = ManagementServiceMessage.valueOf(msg.what);
        Message reply = Message.obtain(null, msg.what);
        Bundle data = reply.getData();
        if (type == ManagementServiceMessage.OPEN) {
            return reply;
        }
        msg.getData().setClassLoader(WearableMessage.class.getClassLoader());
        WearableMessage m = msg.getData().getParcelable("wearableMsg");
        if (type == ManagementServiceMessage.PROV) {
            skey = Crypto.Utils.newSecureRandomHashbytes();
            data.putString("skeySecret", Base64.encodeToString(skey.getData(), Base64.NO_WRAP));
            return reply;
        }
        int count = signedCount(m);
        if (count < 0) {
            reply.what = ManagementServiceMessage.ERROR.getCode();
            data.putInt("errorCode", Error.ERROR_WEARABLE_VERIFY_FAILED.getErrorCode());
            return reply;
        }
        switch (type) {
        case RPRV:
            // the new key comes encrypted one count above the one the message is signed with
            Crypto.Hashbytes encrypted = Crypto.Utils.newHashbytes(Base64.decode(m.getPayload(), Base64.NO_WRAP));
            skey = Crypto.Utils.newHashbytes(Crypto.SINGLETON.encryptHashbytes(encrypted, skey, count + 1).get().getData());
            data.putParcelable("wearableMsg", sign(m, Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_ITERATIONS)));
            break;
        case SETD:
            data.putParcelable("wearableMsg", sign(m, count - 1));
            break;
        case AUTH:
            data.putParcelable("wearableMsg", sign(m, count - 2));
            if (AuthType.QR.name().equals(m.getPayload())) {
                // the key one count below the signing one, as the QR code would show it
                byte[] qr = Crypto.SINGLETON.encryptHashbytes(new Crypto.Hashbytes(), skey, count - 1).get().getData();
                data.putString("authSecret", Base64.encodeToString(qr, Base64.NO_WRAP));
            }
            break;
        default:
            break;
        }
        return reply;
    }

    /**
     * @return the count at which m's signature checks with the shared key, or -1
     */
    private int signedCount(WearableMessage m) {
        if (skey == null || m == null) {
            return -1;
        }
        byte[] signature = Base64.decode(m.getSignature(), Base64.NO_WRAP);
        for (int count = Crypto.SINGLETON.getConstant(Crypto.Constant.SKEY_ITERATIONS); count >= 0; count--) {
            if (Arrays.equals(signature, signature(m.getGuid(), m.getType(), m.getPayload(), count))) {
                return count;
            }
        }
        return -1;
    }

    private WearableMessage sign(WearableMessage request, int count) {
        WearableMessage m = new WearableMessage();
        m.setGuid(request.getGuid());
        m.setType(request.getType());
        m.setPayload(MessageUtils.DEFAULT_LOCK_PAYLOAD);
        m.setSignature(Base64.encodeToString(signature(m.getGuid(), m.getType(), m.getPayload(), count), Base64.NO_WRAP));
        return m;
    }

    private byte[] signature(String guid, Crypto.MessageType type, String payload, int count) {
        return Crypto.SINGLETON.createSignature(UUID.fromString(guid), type, new Crypto.Payload(payload), skey, count).bytes;
    }
}
