/*
 * Describes G.711 A-law as an 8 kHz audio codec with no fmtp formats, tagged for FLV playback.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.audio.AudioCodec;
import com.norvanix.sdk.media.IPayloadType;

/**
 * G.711 A-law, 8 kHz (FLV sound format 7).
 */
public class PcmaCodec extends AudioCodec {

	public PcmaCodec() {
		super(IPayloadType.PCMA, "PCMA", 8000, null);
	}

	@Override
	public int getSwfBitsAudioType() {
		return 7;
	}
}
