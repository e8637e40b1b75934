/*
 * Describes H.264 as a 90 kHz video codec offering two fmtp formats; RtpVideoConfig.getProfile
 * uses the same profile-level-id when the far end names none.
 */
package com.norvanix.media.codec.video;

import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.format.Format;
import com.norvanix.sdk.media.IPayloadType;

import java.util.Arrays;

/**
 * H.264 video, constrained baseline level 3.0, non-interleaved packetization.
 */
public class H264Codec extends MediaCodec {

	public H264Codec() {
		// RtpVideoConfig.getProfile reads "42e01e" as profile_idc 0x42 = 66 (characters 0-1) and
		// level_idc 0x1e = 30 (characters 4-5).
		super(IPayloadType.H264, "H264", 90000, Arrays.asList(new Format("profile-level-id", "42e01e"), new Format("packetization-mode", "1")));
	}
}
