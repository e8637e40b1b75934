package com.norvanix.media.rtp;

/**
 * The 4-byte payload of an RFC 2833 (RFC 4733) telephone event: the event, the end bit with the
 * volume, and the 16-bit duration in timestamp units.
 */
public class PacketHeader {
	private static final int VOLUME = 10;

	private final int event;
	private final int duration;
	private int endBit;

	/**
	 * @param event the event code: 0-9 for the digits, 10 for *, 11 for #, 12-15 for A-D
	 * @param duration the duration in timestamp units
	 */
	public PacketHeader(int event, int duration) {
		this.event = event;
		this.duration = duration;
	}

	/**
	 * @param endBit 1 marks the end of the event in the payloads made from now on, 0 does not
	 */
	public void setEndBit(int endBit) {
		this.endBit = endBit;
	}

	/**
	 * @param end true sets the end bit even when setEndBit did not
	 * @return the payload: event, end bit and volume, duration (big-endian)
	 */
	public byte[] toBytes(boolean end) {
		return new byte[] {(byte) event, (byte) ((end || endBit != 0 ? 0x80 : 0) | VOLUME), (byte) (duration >> 8), (byte) duration};
	}
}
