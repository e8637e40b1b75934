package com.norvanix.sdk.softphone;

/**
 * States of a call as the RTMP client is told of them.
 */
public enum SoftphoneCallState {
	CALLING,
	RING,
	SESSION_PROGRESS,
	TALK,
	HOLD,
	BUSY,
	FINISHED
}
