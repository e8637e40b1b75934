package com.norvanix.license.exception;

/**
 * A previous version's licence has a type with no template.
 */
public class UnknownLicenseTypeException extends LicenseException {

    /**
     * @param message the type refused
     */
    public UnknownLicenseTypeException(String message) {
        super(message, null);
    }
}
