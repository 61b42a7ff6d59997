// Stand-in for the WireGuard library (not served by the registries here): thrown on a malformed key.
package com.wireguard.crypto;

public class KeyFormatException extends Exception {

    public KeyFormatException(String message) {
        super(message);
    }
}
