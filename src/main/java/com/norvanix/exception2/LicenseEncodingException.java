package com.norvanix.exception2;

public class LicenseEncodingException extends Exception {
    public LicenseEncodingException() {
        super();
    }

    public LicenseEncodingException(String s) {
        super(s);
    }

    public LicenseEncodingException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public LicenseEncodingException(Throwable throwable) {
        super(throwable);
    }
}
