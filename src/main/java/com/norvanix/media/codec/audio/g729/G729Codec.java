package com.norvanix.media.codec.audio.g729;

import com.norvanix.media.codec.audio.AudioCodec;
import com.norvanix.media.format.Format;
import com.norvanix.sdk.media.IPayloadType;

import java.util.Collections;

/**
 * G.729, 8 kHz, without annex B: 10 bytes a frame of 80 samples. Flash does not play it.
 */
public class G729Codec extends AudioCodec {

	public G729Codec() {
		super(IPayloadType.G729, "G729", 8000, Collections.singletonList(new Format("annexb", "no")));
	}
}
