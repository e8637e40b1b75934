package com.norvanix.media.transcoder.video;

/**
 * What one call of {@link VideoTranscoder#transcode(byte[], long)} coded.
 */
public class TranscoderResult {

	/** The coded pieces, each led by 0x01 (key frame) or 0x02 (inter frame); empty when none. */
	public byte[][] data;

	/** The input's timestamp in the output's clock: milliseconds for FLV, 90 kHz for RTP. */
	public long timestamp;

	public TranscoderResult(byte[][] data, long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}
}
