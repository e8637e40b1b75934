package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.audio.AudioCodec;
import com.norvanix.sdk.media.IPayloadType;

/**
 * Speex wideband, 16 kHz: the codec Flash sends and plays (FLV sound format 11).
 */
public class SpeexCodec extends AudioCodec {

	public SpeexCodec() {
		super(IPayloadType.SPEEX_16000, "speex", 16000, null);
	}

	@Override
	public int getSwfBitsAudioType() {
		return 11;
	}
}
