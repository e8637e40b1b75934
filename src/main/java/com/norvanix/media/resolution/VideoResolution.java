package com.norvanix.media.resolution;

/**
 * Width and height of a video picture in pixels.
 */
public class VideoResolution {

	/** QCIF, 176x144: the size every H.263 decoder takes. */
	public static final VideoResolution DEFAULT = new VideoResolution(176, 144);

	private final int width;
	private final int height;

	public VideoResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
