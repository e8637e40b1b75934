/*
 * A SoftphoneException subtype thrown when the softphone's SIP user agent cannot be built or its
 * port setting is invalid.
 */
package com.norvanix.sdk.softphone.exception;

public class SoftphoneFactoryException extends SoftphoneException {

	public SoftphoneFactoryException(String message) {
		super(message);
	}

	public SoftphoneFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
