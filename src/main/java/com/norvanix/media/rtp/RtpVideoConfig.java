package com.norvanix.media.rtp;

import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.format.Format;
import com.norvanix.media.resolution.VideoResolution;
import com.norvanix.sdk.rtmp.IRtmpClient;

import gov.nist.jrtp.RtpSession;

import java.util.Collections;
import java.util.List;

/**
 * The video agreed for a call: its codec, RTP session and what the far end's fmtp formats say
 * of frame rate, picture size and H.264 profile.
 */
public class RtpVideoConfig {

	/** Frames per second when the far end names no H.263 MPI. */
	private static final int DEFAULT_FPS = 15;

	private final MediaSession mediaSession;
	private final RtpSession rtpSession;
	private final MediaCodec codec;
	private final List<Format> remoteFormats;

	/**
	 * @param remoteFormats - the far end's fmtp formats of the codec, null when it gave none
	 */
	public RtpVideoConfig(MediaSession mediaSession, RtpSession rtpSession, MediaCodec codec, List<Format> remoteFormats) {
		this.mediaSession = mediaSession;
		this.rtpSession = rtpSession;
		this.codec = codec;
		this.remoteFormats = remoteFormats != null ? remoteFormats : Collections.<Format>emptyList();
	}

	public MediaCodec getCodec() {
		return codec;
	}

	public RtpSession getRtpSession() {
		return rtpSession;
	}

	public MediaSession getMediaSession() {
		return mediaSession;
	}

	/**
	 * @return frames per second: 30 / MPI (at least 1) of the H.263 picture format, else 15
	 */
	public int getMpi() {
		Format format = getFormat(getPictureSrcFormat());
		try {
			return Math.max(1, 30 / Integer.parseInt(format.getValue().trim()));
		} catch (RuntimeException e) { // no such format, or no number in it
			return DEFAULT_FPS;
		}
	}

	/**
	 * @return the size of the far end's H.263 picture format (CIF or QCIF), else QCIF
	 */
	public VideoResolution getPlayerVideoResolution() {
		return "CIF".equals(getPictureSrcFormat()) ? new VideoResolution(352, 288) : VideoResolution.DEFAULT;
	}

	/**
	 * @return for H.263 the size of the picture format the payload header names (as {@link #getPlayerVideoResolution()}),
	 * else the Flash client's video size, QCIF while it is unknown
	 */
	public VideoResolution getStreamerVideoResolution() {
		if ("H263".equals(codec.getName())) {
			return getPlayerVideoResolution();
		}
		IRtmpClient client = mediaSession.getSipCall().getRtmpClient();
		return client.getWidth() > 0 && client.getHeight() > 0 ? new VideoResolution(client.getWidth(), client.getHeight()) : VideoResolution.DEFAULT;
	}

	/**
	 * @return the H.264 profile-level-id the far end names, else constrained baseline level 3.0
	 */
	public Profile getProfile() {
		Format format = getFormat("profile-level-id");
		String id = format != null && format.getValue() != null && format.getValue().trim().length() == 6 ? format.getValue().trim() : "42e01e";
		return new Profile(Integer.parseInt(id.substring(0, 2), 16), Integer.parseInt(id.substring(4, 6), 16));
	}

	/**
	 * @return "CIF" or "QCIF", whichever of the far end's H.263 picture formats comes first; null when it names neither
	 */
	public String getPictureSrcFormat() {
		for (Format format : remoteFormats) {
			if ("CIF".equalsIgnoreCase(format.getName()) || "QCIF".equalsIgnoreCase(format.getName())) {
				return format.getName().toUpperCase();
			}
		}
		return null;
	}

	private Format getFormat(String name) {
		for (Format format : remoteFormats) {
			if (format.getName().equalsIgnoreCase(name)) {
				return format;
			}
		}
		return null;
	}

	/**
	 * H.264 profile_idc and level_idc of a profile-level-id.
	 */
	public static class Profile {

		private final int profileIdc;
		private final int levelIdc;

		Profile(int profileIdc, int levelIdc) {
			this.profileIdc = profileIdc;
			this.levelIdc = levelIdc;
		}

		public int getProfileIdc() {
			return profileIdc;
		}

		public int getLevelIdc() {
			return levelIdc;
		}
	}
}
