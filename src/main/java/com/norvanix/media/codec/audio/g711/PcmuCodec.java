/*
 * Describes G.711 mu-law as an 8 kHz audio codec with no fmtp formats, tagged for FLV playback.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.audio.AudioCodec;
import com.norvanix.sdk.media.IPayloadType;

/**
 * G.711 mu-law, 8 kHz (FLV sound format 8).
 */
public class PcmuCodec extends AudioCodec {

	public PcmuCodec() {
		super(IPayloadType.PCMU, "PCMU", 8000, null);
	}

	@Override
	public int getSwfBitsAudioType() {
		return 8;
	}
}
