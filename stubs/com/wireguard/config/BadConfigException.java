// Stand-in for the WireGuard library (not served by the registries here): thrown on a config
// value out of range or missing.
package com.wireguard.config;

public class BadConfigException extends Exception {

    public BadConfigException(String message) {
        super(message);
    }
}
