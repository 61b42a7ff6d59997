// Stand-in for the WireGuard library (not served by the registries here): a named tunnel that
// hears its state changes.
package com.wireguard.android.backend;

public interface Tunnel {

    enum State {
        DOWN,
        TOGGLE,
        UP
    }

    String getName();

    void onStateChange(State newState);
}
