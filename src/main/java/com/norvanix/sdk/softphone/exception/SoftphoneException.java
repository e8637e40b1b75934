/*
 * Root checked exception of the softphone, carrying a message and, optionally, the underlying
 * cause.
 */
package com.norvanix.sdk.softphone.exception;

public class SoftphoneException extends Exception {

	public SoftphoneException(String message) {
		super(message);
	}

	public SoftphoneException(String message, Throwable cause) {
		super(message, cause);
	}
}
