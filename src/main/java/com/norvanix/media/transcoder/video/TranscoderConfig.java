package com.norvanix.media.transcoder.video;

/**
 * What a video transcoder codes from and to: codec names ("FLV" for the Flash side, "SPARK",
 * "H263", "H264"), the size of the pictures coming in, frames per second and, for H.264 out,
 * profile and level.
 */
public class TranscoderConfig {

	private final String from;
	private final String to;
	int width;
	int height;
	final int fps;
	int profile;
	int level;

	public TranscoderConfig(String from, String to, int width, int height, int fps) {
		this.from = from;
		this.to = to;
		this.width = width;
		this.height = height;
		this.fps = fps;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	/**
	 * @param profile - H.264 profile_idc of the coded output
	 */
	public void setProfile(int profile) {
		this.profile = profile;
	}

	/**
	 * @param level - H.264 level_idc of the coded output
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return from + "->" + to + " " + width + "x" + height + " " + fps + "fps" + (profile != 0 ? " profile " + profile + " level " + level : "");
	}
}
