package com.norvanix.license.exception;

/**
 * Licence data does not hold a known licence type.
 */
public class LicenseFormatException extends LicenseException {

    /**
     * The type read is none of the known ones.
     */
    public LicenseFormatException() {
        super("Unknown license type in license data", null);
    }
}
