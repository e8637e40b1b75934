package com.norvanix.media.transcoder.video.exception;

/**
 * A video transcoder was used after it was closed, or could not code a frame.
 */
public class TranscodeException extends Exception {

	public TranscodeException(String message) {
		super(message);
	}

	public TranscodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
