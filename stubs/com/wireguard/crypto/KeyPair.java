// Stand-in for the WireGuard library (not served by the registries here): a fresh Curve25519 key
// pair from the JDK's X25519.
package com.wireguard.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;

public class KeyPair {

    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        try {
            // This needs a platform X25519 provider, unlike the library, which computes Curve25519
            // itself.
            java.security.KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            privateKey = new Key(((XECPrivateKey) pair.getPrivate()).getScalar().orElseThrow());
            publicKey = new Key(littleEndian(((XECPublicKey) pair.getPublic()).getU()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 is not available", e);
        }
    }

    /**
     * The public key's u-coordinate as the 32 little-endian bytes that WireGuard keys hold.
     */
    private static byte[] littleEndian(BigInteger u) {
        byte[] bigEndian = u.toByteArray();
        byte[] bytes = new byte[Key.LENGTH];
        for (int i = 0; i < Key.LENGTH && i < bigEndian.length; i++) {
            bytes[i] = bigEndian[bigEndian.length - 1 - i];
        }
        return bytes;
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
