package com.norvanix.media.session;

/**
 * A media session could not be set up or started.
 */
public class MediaSessionException extends Exception {

    public MediaSessionException(String message) {
        super(message);
    }

    public MediaSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
