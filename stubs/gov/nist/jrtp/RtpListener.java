/*
 * Stand-in for NIST's RTP library (gov.nist.jrtp), which no registry serves.
 */
package gov.nist.jrtp;

/**
 * Receives what an RtpSession's receiving thread takes in.
 */
public interface RtpListener {

	public void handleRtpPacketEvent(RtpPacketEvent rtpEvent);

	public void handleRtpStatusEvent(RtpStatusEvent rtpEvent);

	public void handleRtpTimeoutEvent(RtpTimeoutEvent rtpEvent);

	public void handleRtpErrorEvent(RtpErrorEvent rtpEvent);
}
