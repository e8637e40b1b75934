package com.norvanix.media.rtp;

import gov.nist.jrtp.RtpPacket;

/**
 * Takes the packets a JitterBuffer lets out, one a packet interval.
 */
public interface JitterBufferListener {

	/**
	 * @param rtpPacket the next packet out of the buffer
	 */
	public void onJitterBufferPool(RtpPacket rtpPacket);
}
