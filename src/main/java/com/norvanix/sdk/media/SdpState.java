/*
 * The four SDP media direction attributes, with constants spelled exactly as in SDP.
 */
package com.norvanix.sdk.media;

public enum SdpState {
	
	recvonly,
	sendonly,
	sendrecv,
	inactive
}
