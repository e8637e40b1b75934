package com.norvanix.media.wav;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The RIFF header of a WAV file of 16-bit mono PCM.
 */
public class WavHeader {

	/**
	 * @param dataLength bytes of PCM after the header
	 * @param sampleRate samples a second
	 * @return the 44 bytes of the header
	 */
	public static byte[] build(int dataLength, int sampleRate) {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes());
		// format chunk: PCM, one channel, rate, byte rate, block align, bits a sample
		header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2);
		header.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
		return header.array();
	}
}
