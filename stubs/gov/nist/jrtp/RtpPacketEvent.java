/*
 * Stand-in for NIST's RTP library (gov.nist.jrtp), which no registry serves.
 */
package gov.nist.jrtp;

import java.util.EventObject;

/**
 * A packet received by a session.
 */
public class RtpPacketEvent extends EventObject {

	private final RtpPacket rtpPacket;

	public RtpPacketEvent(RtpSession source, RtpPacket rtpPacket) {
		super(source);
		this.rtpPacket = rtpPacket;
	}

	public RtpPacket getRtpPacket() {
		return rtpPacket;
	}
}
