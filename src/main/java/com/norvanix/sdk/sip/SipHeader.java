/*
 * Copies the Call-ID, From and To of a SIP request or response into strings, plus the method for a
 * request or the status and reason for a response. The public constructors first run the shared
 * private one, then add the part that fits their message kind.
 */
package com.norvanix.sdk.sip;

import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The headers of a SIP request or response that the RTMP client is told of.
 */
public class SipHeader {

	private String callId;
	private String from;
	private String to;
	private String method;
	private int statusCode;
	private String reasonPhrase;

	public SipHeader(Request request) {
		this((Message) request);
		this.method = request.getMethod();
	}

	public SipHeader(Response response) {
		this((Message) response);
		this.statusCode = response.getStatusCode();
		this.reasonPhrase = response.getReasonPhrase();
	}

	/**
	 * Any missing header leaves its field null rather than failing.
	 */
	private SipHeader(Message message) {
		CallIdHeader callIdHeader = (CallIdHeader) message.getHeader(CallIdHeader.NAME);
		FromHeader fromHeader = (FromHeader) message.getHeader(FromHeader.NAME);
		ToHeader toHeader = (ToHeader) message.getHeader(ToHeader.NAME);
		callId = callIdHeader != null ? callIdHeader.getCallId() : null;
		from = fromHeader != null ? fromHeader.getAddress().toString() : null;
		to = toHeader != null ? toHeader.getAddress().toString() : null;
	}

	public String getCallId() {
		return callId;
	}

	@Override
	public String toString() {
		// A request prints as "INVITE from=... to=..."; a response, whose method stays null,
		// prints as "180 Ringing from=... to=...".
		return (method != null ? method : statusCode + " " + reasonPhrase) + " from=" + from + " to=" + to;
	}
}
