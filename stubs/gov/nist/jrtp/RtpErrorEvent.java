/*
 * Stand-in for NIST's RTP library (gov.nist.jrtp), which no registry serves.
 */
package gov.nist.jrtp;

import java.util.EventObject;

/**
 * A session could not receive.
 */
public class RtpErrorEvent extends EventObject {

	private final Exception cause;

	public RtpErrorEvent(RtpSession source, Exception cause) {
		super(source);
		this.cause = cause;
	}

	public Exception getCause() {
		return cause;
	}
}
