package com.norvanix.media.rtp.depacketizer;

import gov.nist.jrtp.RtpPacket;

import java.io.ByteArrayOutputStream;

/**
 * Gathers the NAL units of H.264 RTP packets (RFC 6184 non-interleaved mode: single NAL units,
 * STAP-A and FU-A) into access units.
 */
public class H264Depacketizer {

	private final ByteArrayOutputStream unit = new ByteArrayOutputStream();
	private boolean key;
	/** The NAL unit of the FU-A fragments so far, null when none is open. */
	private ByteArrayOutputStream fragments;
	private long firstTimestamp = -1;
	private int lastSeqNumber = -1;

	/**
	 * Adds the NAL units of a packet to the access unit being gathered; SPS and PPS are also kept
	 * in config. A FU-A NAL unit with a lost fragment is dropped.
	 * @param config - parameter sets of the stream
	 * @param packet - RTP packet
	 * @return the access unit that the packet's marker bit closes, else null
	 */
	public AccessUnit depacketize(H264Config config, RtpPacket packet) {
		byte[] payload = packet.getPayload();
		if (firstTimestamp < 0) {
			firstTimestamp = packet.getTS();
		}
		boolean lost = lastSeqNumber >= 0 && packet.getSN() != ((lastSeqNumber + 1) & 0xFFFF);
		lastSeqNumber = packet.getSN();
		int type = payload.length > 0 ? payload[0] & 0x1F : 0;
		if (type >= 1 && type <= 23) {
			addNal(config, payload, 0, payload.length);
		} else if (type == 24) {
			for (int i = 1; i + 2 < payload.length;) {
				int size = Math.min((payload[i] & 0xFF) << 8 | payload[i + 1] & 0xFF, payload.length - i - 2);
				addNal(config, payload, i + 2, size);
				i += 2 + size;
			}
		} else if (type == 28 && payload.length > 2) {
			if ((payload[1] & 0x80) != 0) {
				fragments = new ByteArrayOutputStream();
				fragments.write(payload[0] & 0xE0 | payload[1] & 0x1F);
			} else if (lost) {
				fragments = null;
			}
			if (fragments != null) {
				fragments.write(payload, 2, payload.length - 2);
				if ((payload[1] & 0x40) != 0) {
					addNal(config, fragments.toByteArray(), 0, fragments.size());
					fragments = null;
				}
			}
		}
		if (packet.getM() == 0 || unit.size() == 0) {
			return null;
		}
		AccessUnit accessUnit = new AccessUnit(((packet.getTS() - firstTimestamp) & 0xFFFFFFFFL) / 90, key, unit.toByteArray());
		unit.reset();
		key = false;
		return accessUnit;
	}

	private void addNal(H264Config config, byte[] data, int offset, int length) {
		if (length <= 0) {
			return;
		}
		int type = data[offset] & 0x1F;
		if (type == 7 || type == 8) {
			byte[] nal = new byte[length];
			System.arraycopy(data, offset, nal, 0, length);
			config.setParameterSet(nal);
		}
		key |= type == 5;
		unit.write(length >>> 24);
		unit.write(length >> 16);
		unit.write(length >> 8);
		unit.write(length);
		unit.write(data, offset, length);
	}
}
