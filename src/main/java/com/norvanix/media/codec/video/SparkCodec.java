package com.norvanix.media.codec.video;

import com.norvanix.media.codec.MediaCodec;
import com.norvanix.sdk.media.IPayloadType;

/**
 * Sorenson Spark, Flash's own video, passed through unchanged.
 */
public class SparkCodec extends MediaCodec {

	public SparkCodec() {
		super(IPayloadType.SPARK, "SPARK", 90000, null);
	}
}
