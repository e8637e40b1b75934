package com.norvanix.exception2;

public class LicenseResourceException extends Exception{
    public LicenseResourceException() {
        super();
    }

    public LicenseResourceException(String s) {
        super(s);
    }

    public LicenseResourceException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public LicenseResourceException(Throwable throwable) {
        super(throwable);
    }
}
