/*
 * Stand-in for NIST's RTP library (gov.nist.jrtp), which no registry serves.
 */
package gov.nist.jrtp;

import java.util.EventObject;

/**
 * A change of a session's receiving state; this stand-in sends none.
 */
public class RtpStatusEvent extends EventObject {

	public RtpStatusEvent(RtpSession source) {
		super(source);
	}
}
