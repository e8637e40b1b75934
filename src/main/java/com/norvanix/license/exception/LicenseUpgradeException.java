package com.norvanix.license.exception;

/**
 * A previous version's key could not be upgraded.
 */
public class LicenseUpgradeException extends LicenseException {

    /**
     * @param message what went wrong
     * @param cause why the key was refused
     */
    public LicenseUpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
