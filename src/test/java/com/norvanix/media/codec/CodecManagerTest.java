/*
 * Checks the codec manager singleton against the configured lists: their order and payload types,
 * which shared codec is picked when answering or offering, the effect of a blank video list, and
 * the NullCodec result when only telephone-event is shared. The manager and Config are singletons
 * shared by every test, so the test that changes a property restores it in a finally block.
 */
package com.norvanix.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.sdk.rtmp.Config;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CodecManagerTest {

	private final CodecManager manager = CodecManager.getInstance();

	/** A codec of the far end's SDP, mapped as the media session maps its rtpmap lines. */
	private MediaCodec remote(String name, int sampleRate, int pt) {
		MediaCodec codec = manager.getCodec(name, sampleRate);
		codec.setPt(pt);
		return codec;
	}

	@Test
	public void listsConfiguredCodecsInOrder() {
		// Each entry prints as payload type, then name and rate, in the configured order.
		assertEquals("[100 speex/16000, 0 PCMU/8000, 8 PCMA/8000, 18 G729/8000, 101 telephone-event/8000]",
				manager.getAudioCodecs().toString());
		assertEquals("[119 H264/90000, 34 H263/90000, 127 SPARK/90000]", manager.getVideoCodecs().toString());
	}

	@Test
	public void answerTakesOurPreferenceAnswerToOurOfferTakesTheirs() {
		List<MediaCodec> remote = Arrays.asList(remote("telephone-event", 8000, 96), remote("PCMU", 8000, 0),
				remote("SPEEX", 16000, 97));
		// With false our order wins: speex leads our list, so it is chosen though the far end
		// lists it last, and it keeps their payload type 97 rather than our 100; upper-case SPEEX
		// still matched speex.
		MediaCodec answer = manager.chooseCodec(remote, false);
		assertEquals("speex", answer.getName());
		assertEquals(97, answer.getPt());
		// With true their order wins, but telephone-event, first in their list, is passed over for
		// PCMU.
		assertEquals("PCMU", manager.chooseCodec(remote, true).getName());
	}

	@Test
	public void blankVideoListMeansNoVideoCodecs() {
		Config config = Config.getInstance();
		String video = config.getProperty("video_codecs");
		config.setProperty("video_codecs", " ");
		try {
			assertTrue(manager.getVideoCodecs().isEmpty());
			assertEquals("PCMU", manager.chooseCodec(Arrays.asList(remote("PCMU", 8000, 0)), false).getName());
		} finally {
			config.setProperty("video_codecs", video);
		}
	}

	@Test
	public void noCommonCodecGivesNullCodec() {
		// GSM is not a configured codec, so telephone-event is the only shared codec, and that
		// alone gives NullCodec either way.
		List<MediaCodec> remote = Arrays.asList(remote("telephone-event", 8000, 101), new MediaCodec(3, "GSM", 8000, null) {
		});
		assertTrue(manager.chooseCodec(remote, true) instanceof NullCodec);
		assertTrue(manager.chooseCodec(remote, false) instanceof NullCodec);
	}
}
