package com.norvanix.exception2;

public class LicenseCryptoException extends Exception{
    public LicenseCryptoException() {
        super();
    }

    public LicenseCryptoException(String s) {
        super(s);
    }

    public LicenseCryptoException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public LicenseCryptoException(Throwable throwable) {
        super(throwable);
    }
}
