package com.norvanix.media.rtp;

public class AudioJitterBuffer extends JitterBuffer2{

    public AudioJitterBuffer(JitterBufferListener sink) {
        super(sink);
    }
}
