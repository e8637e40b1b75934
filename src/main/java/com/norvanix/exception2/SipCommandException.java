/*
 * Checked exception that adds no state; every constructor hands its arguments unchanged to
 * Exception.
 */
package com.norvanix.exception2;

public class SipCommandException extends Exception {
    public SipCommandException() {
        super();
    }

    public SipCommandException(String s) {
        super(s);
    }

    public SipCommandException(String s, Throwable throwable) {
        super(s, throwable);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public SipCommandException(Throwable throwable) {
        super(throwable);
    }
}
