/*
 * Stand-in for NIST's RTP library (gov.nist.jrtp), which no registry serves: a small working
 * RTP over UDP with only the members the gateway calls.
 */
package gov.nist.jrtp;

/**
 * An RTP packet (RFC 3550): the fixed 12-byte header, without CSRC list or extension, and the
 * payload.
 */
public class RtpPacket {

	private int v = 2;
	private int p;
	private int x;
	private int cc;
	private int m;
	private int pt;
	private int sn;
	private long ts;
	private long ssrc;
	private byte[] payload = new byte[0];

	public RtpPacket() {
	}

	/**
	 * Parses a packet received from the network.
	 */
	public RtpPacket(byte[] data, int length) {
		if (length < 12) {
			throw new IllegalArgumentException("RTP packet shorter than its header: " + length);
		}
		v = (data[0] >> 6) & 0x03;
		p = (data[0] >> 5) & 0x01;
		x = (data[0] >> 4) & 0x01;
		cc = data[0] & 0x0F;
		m = (data[1] >> 7) & 0x01;
		pt = data[1] & 0x7F;
		sn = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		ts = readUnsigned(data, 4);
		ssrc = readUnsigned(data, 8);
		int offset = 12 + 4 * cc;
		if (x == 1 && length >= offset + 4) {
			offset += 4 + 4 * (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
		}
		int end = length;
		if (p == 1 && length > offset) {
			end -= data[length - 1] & 0xFF;
		}
		payload = new byte[Math.max(0, end - offset)];
		System.arraycopy(data, offset, payload, 0, payload.length);
	}

	private static long readUnsigned(byte[] data, int offset) {
		return ((long) (data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	/**
	 * @return the header and payload as sent on the network
	 */
	public byte[] getData() {
		byte[] data = new byte[12 + payload.length];
		data[0] = (byte) ((v << 6) | (p << 5) | (x << 4) | (cc & 0x0F));
		data[1] = (byte) ((m << 7) | (pt & 0x7F));
		data[2] = (byte) (sn >> 8);
		data[3] = (byte) sn;
		for (int i = 0; i < 4; i++) {
			data[4 + i] = (byte) (ts >> (24 - 8 * i));
			data[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, data, 12, payload.length);
		return data;
	}

	public void setV(int v) {
		this.v = v;
	}

	public void setP(int p) {
		this.p = p;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setCC(int cc) {
		this.cc = cc;
	}

	public void setM(int m) {
		this.m = m;
	}

	public int getM() {
		return m;
	}

	public void setPT(int pt) {
		this.pt = pt;
	}

	public int getPT() {
		return pt;
	}

	public void setSN(int sn) {
		this.sn = sn & 0xFFFF;
	}

	public int getSN() {
		return sn;
	}

	/**
	 * @throws IllegalArgumentException when ts does not fit the 32-bit field
	 */
	public void setTS(long ts) {
		if (ts < 0 || ts > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("RTP timestamp out of range: " + ts);
		}
		this.ts = ts;
	}

	public long getTS() {
		return ts;
	}

	public void setSSRC(long ssrc) {
		this.ssrc = ssrc & 0xFFFFFFFFL;
	}

	/**
	 * Copies the first length bytes of payload.
	 */
	public void setPayload(byte[] payload, int length) {
		this.payload = new byte[length];
		System.arraycopy(payload, 0, this.payload, 0, length);
	}

	public byte[] getPayload() {
		return payload;
	}
}
