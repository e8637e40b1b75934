/*
 * Stand-in for the previous version's licence library, which no registry serves.
 */
package com.norvanix.licenser.exceptions;

/**
 * A server id could not be made, or a key could not be read.
 */
public class ServerIdException extends Exception {

    /**
     * @param message what went wrong
     */
    public ServerIdException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause what caused it
     */
    public ServerIdException(String message, Throwable cause) {
        super(message, cause);
    }
}
