/*
 * Checked exception carrying only what Exception keeps; its four constructors pass message and
 * cause through.
 */
package com.norvanix.exception2;

public class SipResponseException extends Exception{
    public SipResponseException() {
        super();
    }

    public SipResponseException(String s) {
        super(s);
    }

    public SipResponseException(String s, Throwable throwable) {
        super(s, throwable);
    }

    /**
     * With only a cause, getMessage gives the cause's toString, or null for a null cause.
     */
    public SipResponseException(Throwable throwable) {
        super(throwable);
    }
}
