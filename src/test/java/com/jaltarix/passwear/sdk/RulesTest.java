/*
 * Checks SDK rules under Robolectric: parsing and defaults of PasswearXmlConfig, Error codes and
 * their text, persistence of Storage values through PropertiesStorage, Utils.isValid against the
 * counts MessageUtils uses, and the Crypto hash chain. Tests use the application Context and the
 * Storage singleton, and each test that reads stored values sets them first.
 */
package com.jaltarix.passwear.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaltarix.passwear.common.AuthType;
import com.jaltarix.passwear.common.Crypto;
import com.jaltarix.passwear.common.PropertiesStorage;
import com.jaltarix.passwear.common.WearableMessage;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Must equal the guid in the shipped config that PasswearXmlConfig.read loads.
     */
    private static final String GUID = "8f14e45f-ceea-467a-9575-36b1a1d0c0a5";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Storage storage = Storage.getInstance();

    private static PasswearXmlConfig parse(String xml) throws Exception {
        return new Persister().read(PasswearXmlConfig.class, xml);
    }

    @Test
    public void xmlConfig() throws Exception {
        PasswearXmlConfig shipped = PasswearXmlConfig.read(context);
        assertEquals(UUID.fromString(GUID), shipped.getGuid(context));
        assertEquals(AuthType.QR, parse("<config><guid>" + GUID + "</guid></config>").getAuthType(context));
        // authType falls back to QR both when it is absent and when its value is unknown, as with
        // NFC here.
        assertEquals(AuthType.QR, parse("<config><guid>" + GUID + "</guid><authType>NFC</authType></config>").getAuthType(context));
        assertThrows(Exception.class, () -> parse("<config><guid>not-a-guid</guid></config>"));
    }

    @Test
    public void errorCodesAndText() {
        assertEquals(Error.ERROR_WEARABLE_VERIFY_FAILED, Error.fromCode(13));
        // A code with no match, such as 99, maps to ERROR_UNKNOWN.
        assertEquals(Error.ERROR_UNKNOWN, Error.fromCode(99));
        assertEquals("Wearable error : 13 : 13 : " + context.getString(R.string.error_wearable_verify_failed_msg),
                Error.ERROR_WEARABLE_VERIFY_FAILED.toString(context));
    }

    @Test
    public void storedValuesOutliveTheirStorageAndNullRemoves() {
        storage.setSkeySecret(context, "a2V5");
        storage.setSkeyIterations(context, 42);
        // A new PropertiesStorage on the same file name reads the values back, so they reached the
        // file; the count is stored as its decimal text.
        PropertiesStorage reopened = new PropertiesStorage(Storage.STORAGE);
        assertEquals("a2V5", reopened.getProperty(context, Storage.Key.SKEY_SECRET.name()));
        assertEquals("42", reopened.getProperty(context, Storage.Key.ITERATIONS.name()));
        // Null removes only the secret key; the count stays 42.
        storage.setSkeySecret(context, null);
        assertNull(storage.getSkeySecret(context));
        assertEquals(42, storage.getSkeyIterations(context));
    }

    @Test
    public void signatureChecksOnlyAtItsOwnCount() {
        storage.setSkeySecret(context, android.util.Base64.encodeToString(new byte[64], android.util.Base64.NO_WRAP));
        storage.setSkeyIterations(context, 10);
        // signed at 10, leaves 8 stored
        WearableMessage m = MessageUtils.constructGetdMessage(GUID, context);
        // The reply count is the stored 8 plus numIterations: 8 + 2 = 10 matches the signing
        // count, while 9 and 11 give different signatures.
        assertTrue(Utils.isValid(m, 2, context));
        assertFalse(Utils.isValid(m, 1, context));
        assertFalse(Utils.isValid(m, 3, context));
        assertFalse(Utils.isValid(null, 2, context));
        // isValid only reads storage, so the count is still 8 after four checks.
        assertEquals(8, storage.getSkeyIterations(context));
        // an exhausted count signs nothing
        storage.setSkeyIterations(context, -1);
        m.setSignature("");
        // -1 + 0 is below zero, so createSignature returns an empty signature and isValid rejects
        // without comparing.
        assertFalse(Utils.isValid(m, 0, context));
    }

    @Test
    public void hashChain() {
        Crypto crypto = Crypto.SINGLETON;
        Crypto.Hashbytes key = Crypto.Utils.newSecureRandomHashbytes();
        Crypto.Hashbytes data = Crypto.Utils.newSecureRandomHashbytes();
        // The pad is the key hashed 7 times; XOR with the same pad twice restores the data.
        Crypto.Hashbytes encrypted = Crypto.Utils.newHashbytes(crypto.encryptHashbytes(data, key, 7).get().getData());
        assertArrayEquals(data.getData(), crypto.encryptHashbytes(encrypted, key, 7).get().getData());
        assertFalse(crypto.encryptHashbytes(data, key, -1).isPresent());

        // the key hashed 5 times
        Crypto.Hashbytes fifth = Crypto.Utils.newHashbytes(crypto.encryptHashbytes(new Crypto.Hashbytes(), key, 5).get().getData());
        // validateSkey compares before each hash, so it returns 5 with a limit of 10 but -1 when
        // it stops after checking counts 0 to 4.
        assertEquals(5, crypto.validateSkey(key, fifth, 10));
        assertEquals(-1, crypto.validateSkey(key, fifth, 4));
    }
}
