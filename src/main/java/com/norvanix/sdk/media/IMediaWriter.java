/*
 * Contract for a sink that takes audio and video byte buffers, each with a length and a timecode.
 */
package com.norvanix.sdk.media;

public interface IMediaWriter {

	public void writeAudio(byte[] data, int length, long timecode);
	public void writeVideo(byte[] data, int length, long timecode);
}
