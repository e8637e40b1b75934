package com.norvanix.media.transcoder.video;

/**
 * Makes video transcoders.
 */
public class VideoTranscoderFactory {

	/**
	 * @return a transcoder for config; it opens its codecs on the first frame
	 */
	public static VideoTranscoder create(TranscoderConfig config) {
		return new VideoTranscoder(config);
	}
}
