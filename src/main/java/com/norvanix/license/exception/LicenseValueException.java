package com.norvanix.license.exception;

/**
 * A licence param has a value that can not be encoded.
 */
public class LicenseValueException extends LicenseException {

    /**
     * @param message the value refused
     */
    public LicenseValueException(String message) {
        super(message, null);
    }

    /**
     * @param message the value refused
     * @param cause why it was refused
     */
    public LicenseValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
