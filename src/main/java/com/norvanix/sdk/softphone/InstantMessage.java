/*
 * Holds the call id, sender and text of a received message, set once in the constructor and only
 * read afterwards.
 */
package com.norvanix.sdk.softphone;

/**
 * A SIP MESSAGE received from the far end.
 */
public class InstantMessage {

	private String callId;
	private String from;
	private String body;

	public InstantMessage(String callId, String from, String body) {
		this.callId = callId;
		this.from = from;
		this.body = body;
	}

	public String getCallId() {
		return callId;
	}

	public String getFrom() {
		return from;
	}

	public String getBody() {
		return body;
	}
}
