package com.norvanix.media.rtp;

/**
 * Adds no behaviour to JitterBuffer2. RtpAudioPlayer creates this type.
 */
public class JitterBuffer extends JitterBuffer2 {
	public JitterBuffer(JitterBufferListener jbListener2) {
		super(jbListener2);
	}
}
