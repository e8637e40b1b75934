package com.norvanix.media.codec.video;

import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.format.Format;
import com.norvanix.sdk.media.IPayloadType;

import java.util.Arrays;

/**
 * H.263 video (RFC 2190), QCIF and CIF at 15 frames a second.
 */
public class H263Codec extends MediaCodec {

	public H263Codec() {
		super(IPayloadType.H263, "H263", 90000, Arrays.asList(new Format("QCIF", "2"), new Format("CIF", "2")));
	}
}
