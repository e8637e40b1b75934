/*
 * Stand-in for the media server (a host, not rebuilt here): instead of publishing a live stream
 * to Flash clients, it writes what it is given as FLV tags to content/<published name>.flv under
 * the media server's home (system property com.wowza.wms.AppHome).
 */
package com.wowza.wms.stream.publish;

import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Publishes audio and video data, given as FLV tag bodies, on a live stream.
 */
public class Publisher {

	private static final int AUDIO_TAG = 8;
	private static final int VIDEO_TAG = 9;

	private OutputStream out;
	private IMediaStream stream;

	private Publisher() {
	}

	public static Publisher createInstance(VHostSingleton vhost, String appName, String appInstance) {
		return new Publisher();
	}

	public void setFileExtension(String extension) {
	}

	public void setStreamType(String type) {
	}

	/**
	 * Starts the stream: creates content/name.flv and writes the FLV header.
	 */
	public synchronized void publish(final String name, String how) {
		unpublish();
		File file = new File(System.getProperty("com.wowza.wms.AppHome", "."), "content/" + name + ".flv");
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
			out.flush();
			stream = new IMediaStream() {
				public String getName() {
					return name;
				}
			};
		} catch (IOException e) {
			throw new IllegalStateException("Can not publish " + file, e);
		}
	}

	/**
	 * @return the published stream, null when nothing is published
	 */
	public synchronized IMediaStream getStream() {
		return stream;
	}

	public void addAudioData(byte[] data, int length, long timecode) {
		writeTag(AUDIO_TAG, data, length, timecode);
	}

	public void addVideoData(byte[] data, int length, long timecode) {
		writeTag(VIDEO_TAG, data, length, timecode);
	}

	private synchronized void writeTag(int type, byte[] data, int length, long timecode) {
		if (out == null) {
			throw new IllegalStateException("Publisher is not publishing");
		}
		byte[] header = {(byte) type, (byte) (length >> 16), (byte) (length >> 8), (byte) length,
			(byte) (timecode >> 16), (byte) (timecode >> 8), (byte) timecode, (byte) (timecode >> 24), 0, 0, 0};
		int tagSize = header.length + length;
		try {
			out.write(header);
			out.write(data, 0, length);
			out.write(new byte[] {(byte) (tagSize >> 24), (byte) (tagSize >> 16), (byte) (tagSize >> 8), (byte) tagSize});
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException("Can not write to stream " + stream.getName(), e);
		}
	}

	/**
	 * Ends the stream and closes its file.
	 */
	public synchronized void unpublish() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
			stream = null;
		}
	}

	public void close() {
		unpublish();
	}
}
