package com.norvanix.media.codec;

import com.norvanix.media.codec.audio.dtmf.TelephoneEventCodec;
import com.norvanix.media.codec.audio.g711.PcmaCodec;
import com.norvanix.media.codec.audio.g711.PcmuCodec;
import com.norvanix.media.codec.audio.g729.G729Codec;
import com.norvanix.media.codec.audio.speex.SpeexCodec;
import com.norvanix.media.codec.video.H263Codec;
import com.norvanix.media.codec.video.H264Codec;
import com.norvanix.media.codec.video.SparkCodec;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The codecs the gateway knows, the ones the settings offer ("audio_codecs", "video_codecs": RTP
 * payload types in order of preference), and the choice of a call's codec.
 */
public class CodecManager {

	private static final CodecManager instance = new CodecManager();

	private final MediaCodec[] knownCodecs = {new SpeexCodec(), new PcmuCodec(), new PcmaCodec(), new G729Codec(),
			new TelephoneEventCodec(), new H264Codec(), new H263Codec(), new SparkCodec()};

	/**
	 * @return the one codec manager
	 */
	public static CodecManager getInstance() {
		return instance;
	}

	/**
	 * @return copies of the audio codecs the settings list, in their order
	 */
	public List<MediaCodec> getAudioCodecs() {
		return getConfiguredCodecs("audio_codecs");
	}

	/**
	 * @return copies of the video codecs the settings list, in their order; none when the list is missing or blank
	 */
	public List<MediaCodec> getVideoCodecs() {
		return getConfiguredCodecs("video_codecs");
	}

	private List<MediaCodec> getConfiguredCodecs(String key) {
		List<MediaCodec> codecs = new ArrayList<MediaCodec>();
		String value = Config.getInstance().getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return codecs;
		}
		for (String pt : value.split(",")) {
			MediaCodec codec = getCodec(Integer.parseInt(pt.trim()));
			if (codec == null) {
				Logger.logger.info("Unknown payload type in " + key + ": " + pt);
			} else {
				codecs.add(codec);
			}
		}
		return codecs;
	}

	/**
	 * @return a copy of the known codec with this (our) payload type, null when there is none
	 */
	public MediaCodec getCodec(int pt) {
		for (MediaCodec codec : knownCodecs) {
			if (codec.getPt() == pt) {
				return codec.clone();
			}
		}
		return null;
	}

	/**
	 * @return a copy of the known codec of this rtpmap name (any case) and clock rate, null when
	 *         there is none
	 */
	public MediaCodec getCodec(String name, int sampleRate) {
		for (MediaCodec codec : knownCodecs) {
			if (codec.getName().equalsIgnoreCase(name) && codec.getSampleRate() == sampleRate) {
				return codec.clone();
			}
		}
		return null;
	}

	/**
	 * The first codec both sides have; telephone-event is never chosen.
	 *
	 * @param remoteCodecs the far end's codecs, in its order
	 * @param outgoing true when remoteCodecs answer our offer: the far end's first codec we offer
	 *        wins; false when we answer the far end's offer: our first configured codec it offers
	 * @return the far end's entry (with its payload type), or a NullCodec when none is common
	 */
	public MediaCodec chooseCodec(List<MediaCodec> remoteCodecs, boolean outgoing) {
		List<MediaCodec> localCodecs = getAudioCodecs();
		localCodecs.addAll(getVideoCodecs());
		localCodecs.removeAll(Collections.singleton(new TelephoneEventCodec()));
		MediaCodec chosen = new NullCodec();
		if (outgoing) {
			for (MediaCodec remote : remoteCodecs) {
				if (localCodecs.contains(remote)) {
					chosen = remote;
					break;
				}
			}
		} else {
			for (MediaCodec local : localCodecs) {
				int i = remoteCodecs.indexOf(local);
				if (i >= 0) {
					chosen = remoteCodecs.get(i);
					break;
				}
			}
		}
		Logger.logger.info(4, "chooseCodec: " + chosen + " of " + remoteCodecs + " outgoing=" + outgoing);
		return chosen;
	}
}
