/*
 * A checked SoftphoneException subtype, declared by SipUserAgent.makeCall, carrying a message and
 * an optional cause.
 */
package com.norvanix.sdk.softphone.exception;

public class LicenseRestictionException extends SoftphoneException {

	public LicenseRestictionException(String message) {
		super(message);
	}

	public LicenseRestictionException(String message, Throwable cause) {
		super(message, cause);
	}
}
