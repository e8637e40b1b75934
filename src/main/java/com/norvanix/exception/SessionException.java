/*
 * Checked exception for session failures; its four constructors pass an optional message and cause
 * unchanged to Exception and add no state.
 */
package com.norvanix.exception;

/**
 * session exception.
 */
public class SessionException extends Exception {
    
    public SessionException() {
    }
    
    public SessionException(String message) {
        super(message);
    }
    
    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public SessionException(Throwable cause) {
        super(cause);
    }

}
