package com.norvanix.media;

import com.norvanix.media.codec.CodecManager;
import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.format.Format;
import com.norvanix.sdk.media.SdpState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

/**
 * What the far end's SDP says of its audio and video: the codecs it names that we know (with its
 * payload types, in its order), their fmtp formats, its directions, and where its RTP goes.
 */
public class RemoteSdpInfo {

	private final List<MediaCodec> audioCodecs = new ArrayList<MediaCodec>();
	private final List<MediaCodec> videoCodecs = new ArrayList<MediaCodec>();
	private final Map<Integer, List<Format>> audioFormats = new HashMap<Integer, List<Format>>();
	private final Map<Integer, List<Format>> videoFormats = new HashMap<Integer, List<Format>>();
	private SdpState audioSdpState;
	private SdpState videoSdpState;
	/** Connection address of the audio and video sections; null for a section not there. */
	String audioAddress, videoAddress;
	int audioPort, videoPort;

	/**
	 * Reads the first audio and video sections whose port is not 0.
	 */
	RemoteSdpInfo(String sdp) throws SdpException {
		SessionDescription description = SdpFactory.getInstance().createSessionDescription(sdp);
		SdpState sessionState = direction(description.getAttributes(true), SdpState.sendrecv);
		audioSdpState = sessionState;
		for (Object o : description.getMediaDescriptions(true)) {
			MediaDescription media = (MediaDescription) o;
			boolean audio = "audio".equals(media.getMedia().getMediaType());
			if (!audio && !"video".equals(media.getMedia().getMediaType()) || media.getMedia().getMediaPort() == 0
					|| (audio ? audioAddress : videoAddress) != null) {
				continue;
			}
			Map<Integer, List<Format>> formats = audio ? audioFormats : videoFormats;
			Map<Integer, String> rtpmaps = new HashMap<Integer, String>();
			Vector<?> attributes = media.getAttributes(true);
			for (Object a : attributes) {
				Attribute attribute = (Attribute) a;
				if ("rtpmap".equals(attribute.getName()) || "fmtp".equals(attribute.getName())) {
					// "96 speex/16000" or "96 mode=20; vbr"
					String[] value = attribute.getValue().trim().split("\\s+", 2);
					int pt = Integer.parseInt(value[0]);
					if ("rtpmap".equals(attribute.getName())) {
						rtpmaps.put(pt, value[1]);
					} else {
						formats.put(pt, parseFormats(value.length > 1 ? value[1] : ""));
					}
				}
			}
			List<MediaCodec> codecs = audio ? audioCodecs : videoCodecs;
			for (Object format : media.getMedia().getMediaFormats(false)) {
				int pt = Integer.parseInt(format.toString().trim());
				String[] rtpmap = rtpmaps.containsKey(pt) ? rtpmaps.get(pt).split("/") : null;
				MediaCodec codec = rtpmap != null ? CodecManager.getInstance().getCodec(rtpmap[0], Integer.parseInt(rtpmap[1]))
						: pt < 96 ? CodecManager.getInstance().getCodec(pt) : null;
				if (codec != null) {
					codec.setPt(pt);
					codecs.add(codec);
				}
			}
			Connection connection = media.getConnection() != null ? media.getConnection() : description.getConnection();
			SdpState state = direction(attributes, sessionState);
			if (audio) {
				audioAddress = connection.getAddress();
				audioPort = media.getMedia().getMediaPort();
				audioSdpState = state;
			} else {
				videoAddress = connection.getAddress();
				videoPort = media.getMedia().getMediaPort();
				videoSdpState = state;
			}
		}
	}

	/**
	 * "a=b; c" gives [Format(a, b), Format(c, null)].
	 */
	private static List<Format> parseFormats(String fmtp) {
		List<Format> formats = new ArrayList<Format>();
		for (String parameter : fmtp.split(";")) {
			String[] nameValue = parameter.trim().split("=", 2);
			if (nameValue[0].length() != 0) {
				formats.add(new Format(nameValue[0], nameValue.length > 1 ? nameValue[1] : null));
			}
		}
		return formats;
	}

	/**
	 * @return the direction attribute among attributes, else absent
	 */
	private static SdpState direction(Vector<?> attributes, SdpState absent) throws SdpException {
		for (Object a : attributes) {
			for (SdpState state : SdpState.values()) {
				if (state.name().equals(((Attribute) a).getName())) {
					return state;
				}
			}
		}
		return absent;
	}

	/**
	 * @return the far end's audio codecs we know, with its payload types, in its order
	 */
	public List<MediaCodec> getAudioCodecs() {
		return audioCodecs;
	}

	/**
	 * @return the far end's video codecs we know, with its payload types, in its order
	 */
	public List<MediaCodec> getVideoCodecs() {
		return videoCodecs;
	}

	/**
	 * @return the fmtp formats of the audio section by payload type
	 */
	public Map<Integer, List<Format>> getAudioFormats() {
		return audioFormats;
	}

	/**
	 * @return the fmtp formats of the video section by payload type
	 */
	public Map<Integer, List<Format>> getVideoFormats() {
		return videoFormats;
	}

	/**
	 * @return the far end's audio direction, sendrecv when it names none
	 */
	public SdpState getAudioSdpState() {
		return audioSdpState;
	}

	/**
	 * @return the far end's video direction, sendrecv when it names none, null without video
	 */
	public SdpState getVideoSdpState() {
		return videoSdpState;
	}
}
