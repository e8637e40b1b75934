/*
 * Checked exception with no fields of its own; each constructor delegates straight to Exception.
 */
package com.norvanix.exception2;

public class SipRequestException extends Exception{
    /**
     * Message and cause both stay null; a cause can still be set once with initCause.
     */
    public SipRequestException() {
        super();
    }

    public SipRequestException(String s) {
        super(s);
    }

    public SipRequestException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public SipRequestException(Throwable throwable) {
        super(throwable);
    }
}
