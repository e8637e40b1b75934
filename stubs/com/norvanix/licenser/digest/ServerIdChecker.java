/*
 * Stand-in for the previous version's licence library, which no registry serves: a plain SHA-1 digest.
 */
package com.norvanix.licenser.digest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest of text fed to it, given as hex text.
 */
public class ServerIdChecker {
    private final MessageDigest digest;

    /**
     * Starts an empty SHA-1 digest.
     */
    public ServerIdChecker() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param text text to add to the digest
     */
    public void update(String text) {
        digest.update(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the digest of the text fed so far, 40 upper-case hex digits
     */
    public String getHash() {
        return String.format("%040X", new BigInteger(1, digest.digest()));
    }
}
