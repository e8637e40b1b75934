package com.norvanix.sdk.softphone;

import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.sip.call.CallHandle;

/**
 * The softphone of one RTMP client: its calls, and the Flash client's media written to them.
 */
public interface ISoftphone {

	/**
	 * Places a call to a SIP URI, or to a user at the SIP provider.
	 */
	public CallHandle call(String to, boolean video) throws SoftphoneException;

	/**
	 * @return the call, or a stand-in that does nothing when there is none with that id
	 */
	public CallHandle getCall(String callId);

	public void hangupAll() throws SoftphoneException;

	/**
	 * Writes an FLV audio tag body to the call whose id is streamName.
	 */
	public void writeAudio(String streamName, byte[] data, int length, long timecode);

	public void writeVideo(String streamName, byte[] data, int length, long timecode);

	/**
	 * Writes to the one call, when there is one.
	 */
	@Deprecated
	public void writeAudio(byte[] data, int length);

	@Deprecated
	public void writeVideo(byte[] data, int length, long timecode);
}
