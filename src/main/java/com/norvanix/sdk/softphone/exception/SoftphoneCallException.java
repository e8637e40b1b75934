/*
 * A SoftphoneException subtype that Softphone.call throws, wrapping whatever failure stopped a
 * call from being placed.
 */
package com.norvanix.sdk.softphone.exception;

public class SoftphoneCallException extends SoftphoneException {

	public SoftphoneCallException(String message) {
		super(message);
	}

	public SoftphoneCallException(String message, Throwable cause) {
		super(message, cause);
	}
}
