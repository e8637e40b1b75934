package com.norvanix.media.rtp.depacketizer;

import com.norvanix.sip.call.SipCall;

/**
 * The NAL units of one H.264 picture, each behind its 4-byte big-endian length, as an FLV AVC
 * video tag holds them.
 */
public class AccessUnit {

	private final long timestamp;
	private final boolean key;
	private final byte[] data;

	AccessUnit(long timestamp, boolean key, byte[] data) {
		this.timestamp = timestamp;
		this.key = key;
		this.data = data;
	}

	/**
	 * @return milliseconds since the stream's first RTP packet
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the NAL units, each behind its 4-byte big-endian length
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Plays the access unit to the call's RTMP client as an FLV AVC video tag: key frame when it
	 * holds an IDR picture, else inter frame.
	 * @param config - parameter sets of the stream
	 * @param sipCall - call whose client plays it
	 */
	public void send(H264Config config, SipCall sipCall) {
		byte[] tag = new byte[5 + data.length];
		tag[0] = (byte) (key ? 0x17 : 0x27);
		tag[1] = 1; // AVC NALU; composition time 0
		System.arraycopy(data, 0, tag, 5, data.length);
		sipCall.getRtmpClient().playVideo(sipCall.getId(), tag, timestamp);
	}
}
