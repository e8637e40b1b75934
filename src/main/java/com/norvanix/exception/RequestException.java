/*
 * Checked exception for SIP request failures; its four constructors pass an optional message and
 * cause unchanged to Exception.
 */
package com.norvanix.exception;

/**
 * SIP REQUEST exception.
 */
public class RequestException extends Exception {
    
    public RequestException() {
    }

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestException(Throwable cause) {
        super(cause);
    }

}
