/*
 * Wraps one SipUserAgent per RTMP client and forwards the client's call commands and media frames
 * to it. The constructor builds the agent and turns any failure into SoftphoneFactoryException.
 * call places an INVITE in the client's login and visible name. The stream-named writers take the
 * stream name as a Call-ID and look that call up in the agent's registry. The deprecated writers
 * name no stream, so they reach a call only while the registry holds exactly one.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.sdk.softphone.exception.SoftphoneFactoryException;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.CallHandle;
import com.norvanix.sip.call.NullSipCall;

/**
 * A softphone over its own SIP user agent.
 */
public class Softphone implements ISoftphone {

	private final IRtmpClient rtmpClient;
	private final SipUserAgent sipUserAgent;

	public Softphone(IRtmpClient rtmpClient, String sipProviderAddress, int sipProviderPort) throws SoftphoneFactoryException {
		this.rtmpClient = rtmpClient;
		try {
			sipUserAgent = new SipUserAgent(rtmpClient, sipProviderAddress, sipProviderPort);
		} catch (Exception e) {
			throw new SoftphoneFactoryException("Can not create SIP user agent", e);
		}
	}

	public CallHandle call(String to, boolean video) throws SoftphoneException {
		try {
			// Audio is always offered sendrecv, and video sendrecv only when asked; the null
			// Subject adds no Subject header.
			return sipUserAgent.makeCall(rtmpClient.getLogin(), to, rtmpClient.getVisibleName(), SdpState.sendrecv,
					video ? SdpState.sendrecv : null, null, null);
		} catch (Exception e) {
			throw new SoftphoneCallException("Can not call " + to, e);
		}
	}

	public CallHandle getCall(String callId) {
		return sipUserAgent.getRegistry().getCall(callId);
	}

	public void hangupAll() throws SoftphoneException {
		sipUserAgent.getRegistry().hangupAll();
	}

	public void writeAudio(String streamName, byte[] data, int length, long timecode) {
		getCall(streamName).writeAudio(data, length, timecode);
	}

	public void writeVideo(String streamName, byte[] data, int length, long timecode) {
		getCall(streamName).writeVideo(data, length, timecode);
	}

	@Deprecated
	public void writeAudio(byte[] data, int length) {
		// This path carries no timecode, so the audio goes out with timecode 0.
		oneCall().writeAudio(data, length, 0);
	}

	@Deprecated
	public void writeVideo(byte[] data, int length, long timecode) {
		oneCall().writeVideo(data, length, timecode);
	}

	private CallHandle oneCall() {
		// With no call or with several calls the target is ambiguous, so NullSipCall.instance
		// receives the frame.
		if (sipUserAgent.getRegistry().size() != 1) {
			return NullSipCall.instance;
		}
		return getCall(sipUserAgent.getRegistry().getCallIds().iterator().next());
	}
}
