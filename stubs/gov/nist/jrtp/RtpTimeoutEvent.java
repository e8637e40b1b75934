/*
 * Stand-in for NIST's RTP library (gov.nist.jrtp), which no registry serves.
 */
package gov.nist.jrtp;

import java.util.EventObject;

/**
 * Nothing was received for a while; this stand-in sends none.
 */
public class RtpTimeoutEvent extends EventObject {

	public RtpTimeoutEvent(RtpSession source) {
		super(source);
	}
}
