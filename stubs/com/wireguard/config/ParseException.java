// Stand-in for the WireGuard library (not served by the registries here): thrown on text that
// does not parse.
package com.wireguard.config;

public class ParseException extends Exception {

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
