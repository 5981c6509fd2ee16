/*
 * Enumerates the handheld-to-wearable message kinds, each with a one-byte code, and builds a
 * static map for reverse lookup from code to constant.
 */
package com.jaltarix.passwear.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Handheld to Wearable messages
 */
public enum ManagementServiceMessage {
    OPEN(0x00),
    PROV(0x01),
    RPRV(0x02),
    AUTH(0x03),
    GETD(0x04),
    SETD(0x05),
    DONE(0x06),
    SCAN(0x07),
    ERROR(0x08);

    private final static Map<Integer, ManagementServiceMessage> values = new HashMap<>();

    static {
        for (ManagementServiceMessage m : values()) {
            values.put(m.getCode(), m);
        }
    }

    /**
     * This overloads the enum's built-in valueOf(String). A code with no constant (for example
     * 0x09) returns null through HashMap.get, not an exception.
     */
    public static ManagementServiceMessage valueOf(int code) {
        return values.get(code);
    }

    private int code;

    ManagementServiceMessage(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
