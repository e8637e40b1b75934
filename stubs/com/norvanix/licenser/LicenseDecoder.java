/*
 * Stand-in for the previous version's licence library, which no registry serves. Its key format is
 * not known, and a format made up here would let anyone make licences: so it refuses every key.
 */
package com.norvanix.licenser;

import com.norvanix.licenser.exceptions.ServerIdException;

/**
 * Reader of the previous version's keys.
 */
public class LicenseDecoder {
    private static final String REFUSED = "Previous version keys can not be read: their format is not available";

    /**
     * Refuses every key.
     * @param serverKey previous version key
     * @param serverId server id the key is tied to
     * @return never
     * @throws ServerIdException always
     */
    public byte[] decodeKey(String serverKey, String serverId) throws ServerIdException {
        throw new ServerIdException(REFUSED);
    }

    /**
     * Refuses every decoded key.
     * @param decodedKey key data
     * @return never
     * @throws ServerIdException always
     */
    public LicenseInfo readLicense(byte[] decodedKey) throws ServerIdException {
        throw new ServerIdException(REFUSED);
    }
}
