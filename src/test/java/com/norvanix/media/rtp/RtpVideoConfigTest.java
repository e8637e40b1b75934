/*
 * Checks how RtpVideoConfig reads the far end's fmtp formats into a picture format, sizes, an MPI
 * value and an H.264 profile, and which defaults it uses when there are no formats.
 */
package com.norvanix.media.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvanix.media.codec.video.H263Codec;
import com.norvanix.media.format.Format;
import com.norvanix.media.resolution.VideoResolution;

import java.util.Arrays;

import org.junit.Test;

public class RtpVideoConfigTest {

	@Test
	public void farEndFormatsGiveFrameRateSizeAndProfile() {
		// CIF, listed before QCIF, becomes the source format, and both sizes follow it: 288 rows
		// for the player and 352 columns for the streamer.
		RtpVideoConfig h263 = new RtpVideoConfig(null, null, new H263Codec(), Arrays.asList(new Format("CIF", "2"), new Format("QCIF", "1")));
		assertEquals("CIF", h263.getPictureSrcFormat());
		assertEquals(288, h263.getPlayerVideoResolution().getHeight());
		// H.263 is sent at the size its payload header names
		assertEquals(352, h263.getStreamerVideoResolution().getWidth());
		assertEquals(15, h263.getMpi());
		// profile-level-id is three hex bytes: the first, 0x4d, is profile_idc and the last, 0x28,
		// is level_idc, while the middle byte is not checked here.
		RtpVideoConfig.Profile profile = new RtpVideoConfig(null, null, null, Arrays.asList(new Format("profile-level-id", "4d0028"))).getProfile();
		assertEquals(0x4d, profile.getProfileIdc());
		assertEquals(0x28, profile.getLevelIdc());
	}

	@Test
	public void withoutFormatsQcifAt15FpsAndBaseline30() {
		RtpVideoConfig config = new RtpVideoConfig(null, null, null, null);
		assertNull(config.getPictureSrcFormat());
		assertEquals(VideoResolution.DEFAULT, config.getPlayerVideoResolution());
		assertEquals(15, config.getMpi());
		assertEquals(0x42, config.getProfile().getProfileIdc());
		assertEquals(0x1e, config.getProfile().getLevelIdc());
	}
}
