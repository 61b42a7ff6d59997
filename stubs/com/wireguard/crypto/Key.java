// Stand-in for the WireGuard library (not served by the registries here): a 32-byte key in the
// base64 form of wg-quick and the hex form of the userspace protocol.
package com.wireguard.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {

    public static final int LENGTH = 32;

    private final byte[] key;

    Key(byte[] key) {
        this.key = Arrays.copyOf(key, LENGTH);
    }

    public static Key fromBase64(String str) throws KeyFormatException {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(str);
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("key is not base64: " + str);
        }
        if (bytes.length != LENGTH) {
            throw new KeyFormatException("key must be " + LENGTH + " bytes, not " + bytes.length);
        }
        return new Key(bytes);
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    public String toHex() {
        StringBuilder hex = new StringBuilder(LENGTH * 2);
        for (byte b : key) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
