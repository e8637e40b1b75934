package com.norvanix.media.rtp.depacketizer;

import com.norvanix.media.codec.MediaCodec;

/**
 * The parameter sets of an H.264 stream: the last SPS and PPS seen, and the picture size the
 * SPS gives.
 */
public class H264Config {

	private byte[] sps;
	private byte[] pps;
	private int width;
	private int height;

	/**
	 * @param codec - the RTP video codec of the stream
	 */
	public H264Config(MediaCodec codec) {
	}

	/**
	 * @return the AVC decoder configuration record (ISO 14496-15) of the SPS and PPS seen, null until both are
	 */
	public byte[] getConfig() {
		if (sps == null || pps == null) {
			return null;
		}
		byte[] config = new byte[11 + sps.length + pps.length];
		config[0] = 1;
		System.arraycopy(sps, 1, config, 1, 3);
		config[4] = (byte) 0xFF; // 4-byte NAL unit lengths
		config[5] = (byte) 0xE1; // one SPS
		config[6] = (byte) (sps.length >> 8);
		config[7] = (byte) sps.length;
		System.arraycopy(sps, 0, config, 8, sps.length);
		int i = 8 + sps.length;
		config[i] = 1; // one PPS
		config[i + 1] = (byte) (pps.length >> 8);
		config[i + 2] = (byte) pps.length;
		System.arraycopy(pps, 0, config, i + 3, pps.length);
		return config;
	}

	/**
	 * @return picture width from the SPS, 0 until one is seen
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return picture height from the SPS, 0 until one is seen
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Keeps an SPS (reading its picture size) or a PPS; other NAL units are ignored.
	 * @throws IllegalArgumentException when the SPS ends too soon
	 */
	void setParameterSet(byte[] nal) {
		int type = nal[0] & 0x1F;
		if (type == 8) {
			pps = nal;
		} else if (type == 7) {
			readSize(nal);
			sps = nal;
		}
	}

	/**
	 * Reads the SPS fields up to the frame cropping (H.264 7.3.2.1.1).
	 */
	private void readSize(byte[] nal) {
		BitReader in = new BitReader(nal);
		int profile = in.bits(8);
		in.bits(16); // constraint flags, level_idc
		in.ue(); // seq_parameter_set_id
		int chroma = 1;
		if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
				|| profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134
				|| profile == 135) {
			chroma = in.ue();
			if (chroma == 3 && in.bits(1) == 1) {
				chroma = 0; // separate colour planes: cropped like monochrome
			}
			in.ue(); // bit depths
			in.ue();
			in.bits(1);
			if (in.bits(1) == 1) { // scaling matrices
				for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
					if (in.bits(1) == 1) {
						for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next != 0; j++) {
							next = (last + in.se() + 256) % 256;
							last = next == 0 ? last : next;
						}
					}
				}
			}
		}
		in.ue(); // log2_max_frame_num_minus4
		int pocType = in.ue();
		if (pocType == 0) {
			in.ue();
		} else if (pocType == 1) {
			in.bits(1);
			in.se();
			in.se();
			for (int i = in.ue(); i > 0; i--) {
				in.se();
			}
		}
		in.ue(); // max_num_ref_frames
		in.bits(1);
		int w = (in.ue() + 1) * 16;
		int h = (in.ue() + 1) * 16;
		int frameMbsOnly = in.bits(1);
		h *= 2 - frameMbsOnly;
		if (frameMbsOnly == 0) {
			in.bits(1);
		}
		in.bits(1); // direct_8x8_inference_flag
		if (in.bits(1) == 1) {
			int cropX = chroma == 1 || chroma == 2 ? 2 : 1;
			int cropY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
			w -= (in.ue() + in.ue()) * cropX;
			h -= (in.ue() + in.ue()) * cropY;
		}
		width = w;
		height = h;
	}

	/**
	 * Reads bits and exp-Golomb codes of a NAL unit's payload, skipping emulation prevention bytes.
	 */
	private static class BitReader {

		private final byte[] data;
		private int pos = 8; // past the NAL unit header
		private int zeros;

		BitReader(byte[] data) {
			this.data = data;
		}

		int bits(int n) {
			int value = 0;
			for (int i = 0; i < n; i++) {
				if (pos % 8 == 0 && zeros >= 2 && pos / 8 < data.length && data[pos / 8] == 3) {
					pos += 8;
					zeros = 0;
				}
				if (pos / 8 >= data.length) {
					throw new IllegalArgumentException("SPS too short");
				}
				int b = data[pos / 8];
				value = value << 1 | (b >> (7 - pos % 8)) & 1;
				pos++;
				if (pos % 8 == 0) {
					zeros = b == 0 ? zeros + 1 : 0;
				}
			}
			return value;
		}

		int ue() {
			int n = 0;
			while (bits(1) == 0) {
				n++;
			}
			return (1 << n) - 1 + bits(n);
		}

		int se() {
			int k = ue();
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}
	}
}
