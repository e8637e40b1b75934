/*
 * Audio jitter buffer that only hands its listener to JitterBuffer.
 */
package com.norvanix.media.rtp;

public class AudioJitterBuffer extends JitterBuffer{

    public AudioJitterBuffer(JitterBufferListener sink) {
        super(sink);
    }
}
