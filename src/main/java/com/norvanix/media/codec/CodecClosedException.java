package com.norvanix.media.codec;

/**
 * A codec was used after it was closed.
 */
public class CodecClosedException extends Exception {

	public CodecClosedException(String message) {
		super(message);
	}
}
