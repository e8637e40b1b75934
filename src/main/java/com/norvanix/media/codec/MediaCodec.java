package com.norvanix.media.codec;

import com.norvanix.media.format.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * An RTP payload type: number, name, clock rate and fmtp formats, as written in SDP.
 */
public abstract class MediaCodec implements Cloneable {

	protected int pt;
	protected String name;
	protected int sampleRate;
	protected List<Format> formats;

	protected MediaCodec(int pt, String name, int sampleRate, List<Format> formats) {
		this.pt = pt;
		this.name = name;
		this.sampleRate = sampleRate;
		this.formats = formats != null ? formats : new ArrayList<Format>();
	}

	public int getPt() {
		return pt;
	}

	/**
	 * The far end may name a dynamic payload type of its own for this codec.
	 */
	public void setPt(int pt) {
		this.pt = pt;
	}

	public String getName() {
		return name;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public List<Format> getFormats() {
		return formats;
	}

	/**
	 * @return the FLV sound format of this codec, -1 when Flash does not play it
	 */
	public int getSwfBitsAudioType() {
		return -1;
	}

	/**
	 * Frees what the codec holds; a no-op for codecs that hold nothing.
	 */
	public void close() {
	}

	@Override
	public MediaCodec clone() {
		try {
			MediaCodec codec = (MediaCodec) super.clone();
			codec.formats = new ArrayList<Format>(formats);
			return codec;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Codecs are equal when name (ignoring case) and clock rate are, whatever their payload type.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MediaCodec)) {
			return false;
		}
		MediaCodec other = (MediaCodec) obj;
		return name.equalsIgnoreCase(other.name) && sampleRate == other.sampleRate;
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode() * 31 + sampleRate;
	}

	@Override
	public String toString() {
		return pt + " " + name + "/" + sampleRate;
	}
}
