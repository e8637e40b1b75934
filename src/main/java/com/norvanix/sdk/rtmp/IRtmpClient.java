package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.SoftphoneCallState;

import javax.sip.RequestEvent;

/**
 * The Flash client's side of the gateway: the softphone plays the far end's media to it and
 * tells it of every change.
 */
public interface IRtmpClient {

	public ISoftphone getSoftphone();

	public String getLogin();

	public String getAuthenticationName();

	public String getPassword();

	public String getSipProviderAddress();

	public int getSipProviderPort();

	public String getVisibleName();

	public boolean isRegRequired();

	public int getWidth();

	public int getHeight();

	public String getSupportedResolutions();

	public RtmpClientConfig getRtmpClientConfig();

	/**
	 * Publishes the streams of a call; key is the call id.
	 */
	public void streamStart(String key);

	public void streamAudioStop(String key);

	public void streamVideoStop(String key);

	/**
	 * Plays an FLV audio tag body to the Flash client on the stream keyed by streamName.
	 */
	public void playAudio(String streamName, byte[] data, long timecode);

	public void playVideo(String streamName, byte[] data, long timecode);

	public void notifyCallState(String callId, SoftphoneCallState state, SipHeader sipHeader);

	public void notifyBalance(String balance, SipHeader sipHeader);

	public void notifyStatus(String status);

	public void notifyAudioCodec(String audioCodec);

	public void notifyMessage(InstantMessage message);

	public void notifyRequest(RequestEvent event);
}
