package com.norvanix.media.codec;

/**
 * What CodecManager.chooseCodec gives when the two sides have no codec in common: no payload type.
 */
public class NullCodec extends MediaCodec {

	public NullCodec() {
		super(-1, "none", 0, null);
	}
}
