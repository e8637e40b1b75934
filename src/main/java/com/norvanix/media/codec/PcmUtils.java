package com.norvanix.media.codec;

/**
 * 16-bit little-endian PCM to samples and back.
 */
public class PcmUtils {

	/**
	 * @return one sample per two bytes; an odd last byte is left out
	 */
	public static short[] toShorts(byte[] pcm) {
		short[] samples = new short[pcm.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
		}
		return samples;
	}

	/**
	 * @return two bytes per sample
	 */
	public static byte[] toBytes(short[] samples) {
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return pcm;
	}
}
