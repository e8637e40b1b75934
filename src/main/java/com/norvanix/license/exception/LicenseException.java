package com.norvanix.license.exception;

/**
 * A licence could not be made, read or upgraded.
 */
public class LicenseException extends Exception {

    /**
     * @param message what went wrong
     * @param cause what caused it, or null
     */
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
