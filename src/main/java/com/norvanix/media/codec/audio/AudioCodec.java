/*
 * Abstract base that the audio codec classes extend; its protected constructor passes payload
 * type, name, sample rate and fmtp formats straight to MediaCodec.
 */
package com.norvanix.media.codec.audio;

import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.format.Format;

import java.util.List;

/**
 * Base of the audio codecs.
 */
public abstract class AudioCodec extends MediaCodec {

	protected AudioCodec(int pt, String name, int sampleRate, List<Format> formats) {
		super(pt, name, sampleRate, formats);
	}
}
