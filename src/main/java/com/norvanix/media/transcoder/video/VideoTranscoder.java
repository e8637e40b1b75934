package com.norvanix.media.transcoder.video;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.SWS_BILINEAR;
import static org.bytedeco.ffmpeg.global.swscale.sws_freeContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_getCachedContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_scale;

import com.norvanix.media.rtp.PacketDump;
import com.norvanix.media.transcoder.video.exception.TranscodeException;
import com.norvanix.sdk.softphone.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;

/**
 * Transcodes video between the Flash side ("FLV": Sorenson Spark frames, or AVC tag bodies) and
 * RTP (H.263, H.264) through FFmpeg. Sorenson to and from SPARK is the same bitstream and needs
 * no transcoding. Pictures keep the incoming size, but H.263 out is CIF when they are at least
 * that large, else QCIF.
 */
public class VideoTranscoder {

	/** Largest coded piece put in one RTP packet. */
	private static final int MAX_PAYLOAD = 1400;

	private final TranscoderConfig config;
	private AVCodecContext decoder;
	private AVCodecContext encoder;
	private SwsContext scaler;
	private AVPacket packet;
	private AVFrame frame;
	/** The decoded frame at the encoder's size. */
	private AVFrame picture;
	/** H.264 in: SPS and PPS to put before the next frame. */
	private byte[] pending;
	private long frameCount;
	private boolean closed;

	VideoTranscoder(TranscoderConfig config) {
		this.config = config;
	}

	/**
	 * @return false when both ends are Sorenson Spark ("FLV", "SPARK"), so frames pass unchanged
	 */
	public boolean needTranscoding() {
		return !(isSorenson(config.getFrom()) && isSorenson(config.getTo()));
	}

	private static boolean isSorenson(String name) {
		return "FLV".equals(name) || "SPARK".equals(name);
	}

	public TranscoderConfig getTranscoderConfig() {
		return config;
	}

	/**
	 * Gives the H.264 decoder the SPS and PPS of an AVC decoder configuration record.
	 */
	public synchronized void setExtraData(byte[] extraData) {
		ByteArrayBuilder sets = new ByteArrayBuilder();
		int i = 5;
		for (int list = 0; list < 2 && i < extraData.length; list++) {
			for (int n = extraData[i++] & (list == 0 ? 0x1F : 0xFF); n > 0 && i + 2 <= extraData.length; n--) {
				int length = Math.min((extraData[i] & 0xFF) << 8 | extraData[i + 1] & 0xFF, extraData.length - i - 2);
				sets.startCode().add(extraData, i + 2, length);
				i += 2 + length;
			}
		}
		pending = sets.toByteArray();
	}

	/**
	 * Sets the size of the pictures coming in; the encoder takes it when it opens.
	 */
	public synchronized void setVideoResolutions(int width, int height) {
		config.width = width;
		config.height = height;
	}

	/**
	 * @param data - from H264: an Annex B access unit; from H263: a picture, the RTP payloads without their
	 * RFC 2190 headers; from FLV: a video tag body without its first byte
	 * @param timestamp - milliseconds from FLV, else 90 kHz
	 * @return the coded pieces of the pictures data completes: FLV frames, H.263 pieces that fit an RTP
	 * packet, or H.264 NAL units
	 * @throws TranscodeException when closed, or a codec does not open
	 */
	public synchronized TranscoderResult transcode(byte[] data, long timestamp) throws TranscodeException {
		if (closed) {
			throw new TranscodeException("Video transcoder closed: " + config);
		}
		List<byte[]> out = new ArrayList<byte[]>();
		byte[] coded = input(data);
		if (coded != null) {
			if (decoder == null) {
				openDecoder("H263".equals(config.getFrom()) ? "h263" : "H264".equals(config.getFrom()) || !isSorensonFrame(data) ? "h264" : "flv");
			}
			if (av_new_packet(packet, coded.length) < 0) {
				throw new TranscodeException("No memory for a packet");
			}
			packet.data().put(coded, 0, coded.length);
			int error = avcodec_send_packet(decoder, packet);
			av_packet_unref(packet);
			if (error < 0) {
				Logger.logger.debug("Video decoder refused " + coded.length + " bytes: " + error);
			}
			while (avcodec_receive_frame(decoder, frame) == 0) {
				encode(coded, out);
			}
		}
		return new TranscoderResult(out.toArray(new byte[out.size()][]), "FLV".equals(config.getTo()) ? timestamp / 90 : timestamp * 90);
	}

	/**
	 * A Sorenson frame starts with its picture start code; an AVC tag body with its packet type and
	 * composition time.
	 */
	private static boolean isSorensonFrame(byte[] data) {
		return data.length > 2 && data[0] == 0 && data[1] == 0 && (data[2] & 0x80) != 0;
	}

	/**
	 * @return the coded picture of data for the decoder, null when data completes none
	 */
	private byte[] input(byte[] data) {
		if ("H263".equals(config.getFrom()) || "FLV".equals(config.getFrom()) && isSorensonFrame(data)) {
			return data;
		}
		ByteArrayBuilder unit = new ByteArrayBuilder();
		if (pending != null) {
			unit.add(pending, 0, pending.length);
		}
		if ("FLV".equals(config.getFrom())) {
			if (data.length < 5 || data[0] > 1) {
				return null;
			}
			if (data[0] == 0) {
				setExtraData(Arrays.copyOfRange(data, 4, data.length));
				return null;
			}
			// AVC NAL units behind 4-byte lengths after the packet type and composition time
			for (int i = 4, length; i + 4 <= data.length; i += 4 + length) {
				length = Math.min(((data[i] & 0xFF) << 24 | (data[i + 1] & 0xFF) << 16 | (data[i + 2] & 0xFF) << 8 | data[i + 3] & 0xFF),
						data.length - i - 4);
				unit.startCode().add(data, i + 4, length);
			}
		} else {
			unit.add(data, 0, data.length);
		}
		pending = null;
		return unit.toByteArray();
	}

	private void openDecoder(String name) throws TranscodeException {
		AVCodec codec = avcodec_find_decoder_by_name(name);
		if (codec == null) {
			throw new TranscodeException("No video decoder " + name);
		}
		decoder = avcodec_alloc_context3(codec);
		decoder.flags(decoder.flags() | AV_CODEC_FLAG_LOW_DELAY);
		packet = av_packet_alloc();
		frame = av_frame_alloc();
		check(avcodec_open2(decoder, codec, (AVDictionary) null), "Opening video decoder " + name);
	}

	/**
	 * Encodes the decoded frame, scaled to the encoder's size, and adds the coded pieces to out.
	 * @param in - the coded picture the frame was decoded from
	 */
	private void encode(byte[] in, List<byte[]> out) throws TranscodeException {
		if (encoder == null) {
			openEncoder();
		}
		scaler = sws_getCachedContext(scaler, frame.width(), frame.height(), frame.format(), picture.width(), picture.height(),
				AV_PIX_FMT_YUV420P, SWS_BILINEAR, null, null, (DoublePointer) null);
		check(av_frame_make_writable(picture), "Video frame buffer");
		sws_scale(scaler, frame.data(), frame.linesize(), 0, frame.height(), picture.data(), picture.linesize());
		picture.pts(frameCount++);
		check(avcodec_send_frame(encoder, picture), "Video encoding");
		while (avcodec_receive_packet(encoder, packet) == 0) {
			byte[] coded = new byte[packet.size()];
			packet.data().get(coded);
			byte type = (byte) ((packet.flags() & AV_PKT_FLAG_KEY) != 0 ? 1 : 2);
			av_packet_unref(packet);
			for (byte[] piece : split(coded)) {
				piece[0] = type;
				out.add(piece);
				if ("H263".equals(config.getTo())) {
					PacketDump.logDump(in, piece, config.toString());
				} else if ("H263".equals(config.getFrom())) {
					PacketDump.logDump(piece, in, config.toString());
				}
			}
		}
	}

	private void openEncoder() throws TranscodeException {
		String to = config.getTo();
		boolean h263 = "H263".equals(to);
		boolean cif = config.width >= 352 && config.height >= 288;
		int width = h263 ? (cif ? 352 : 176) : config.width & ~1;
		int height = h263 ? (cif ? 288 : 144) : config.height & ~1;
		String name = h263 ? "h263" : "H264".equals(to) ? "libopenh264" : "flv";
		AVCodec codec = avcodec_find_encoder_by_name(name);
		if (codec == null) {
			throw new TranscodeException("No video encoder " + name);
		}
		int fps = Math.max(1, config.fps);
		encoder = avcodec_alloc_context3(codec);
		encoder.width(width).height(height).pix_fmt(AV_PIX_FMT_YUV420P).time_base(av_make_q(1, fps)).framerate(av_make_q(fps, 1)).gop_size(2 * fps);
		if (config.profile != 0) {
			encoder.profile(config.profile).level(config.level);
		}
		if (h263) {
			av_opt_set(encoder, "ps", "1", AV_OPT_SEARCH_CHILDREN); // a GOB header at every macroblock row, to split there
		} else {
			av_opt_set(encoder, "max_nal_size", String.valueOf(MAX_PAYLOAD), AV_OPT_SEARCH_CHILDREN); // libopenh264 only
		}
		check(avcodec_open2(encoder, codec, (AVDictionary) null), "Opening video encoder " + name + " " + width + "x" + height);
		picture = av_frame_alloc();
		picture.width(width).height(height).format(AV_PIX_FMT_YUV420P);
		check(av_frame_get_buffer(picture, 0), "Video frame buffer");
		Logger.logger.info(4, "Video transcoder " + config + " encodes " + name + " " + width + "x" + height);
	}

	/**
	 * @return each piece with a free first byte: for FLV the frame; for H.263 runs of GOBs that fit an
	 * RTP packet (cut by size where one GOB does not); for H.264 the NAL units without start codes
	 */
	private List<byte[]> split(byte[] coded) {
		List<byte[]> pieces = new ArrayList<byte[]>();
		if ("H264".equals(config.getTo())) {
			int start = -1;
			for (int i = 0; i + 2 < coded.length; i++) {
				if (coded[i] == 0 && coded[i + 1] == 0 && coded[i + 2] == 1) {
					addPiece(pieces, coded, start, i > 0 && coded[i - 1] == 0 ? i - 1 : i);
					start = i + 3;
					i += 2;
				}
			}
			addPiece(pieces, coded, start, coded.length);
		} else if ("H263".equals(config.getTo())) {
			int begin = 0;
			int gob = 0;
			for (int i = 1; i <= coded.length; i++) {
				if (i == coded.length || i + 2 < coded.length && coded[i] == 0 && coded[i + 1] == 0 && (coded[i + 2] & 0x80) != 0) {
					if (i - begin > MAX_PAYLOAD && gob > begin) {
						addPiece(pieces, coded, begin, gob);
						begin = gob;
					}
					for (; i - begin > MAX_PAYLOAD; begin += MAX_PAYLOAD) {
						addPiece(pieces, coded, begin, begin + MAX_PAYLOAD);
					}
					gob = i;
				}
			}
			addPiece(pieces, coded, begin, coded.length);
		} else {
			addPiece(pieces, coded, 0, coded.length);
		}
		return pieces;
	}

	/**
	 * Adds coded[start, end) behind a free byte; nothing when start is -1.
	 */
	private static void addPiece(List<byte[]> pieces, byte[] coded, int start, int end) {
		if (start >= 0 && end > start) {
			pieces.add(new ByteArrayBuilder().add(new byte[1], 0, 1).add(coded, start, end - start).toByteArray());
		}
	}

	private static void check(int error, String what) throws TranscodeException {
		if (error < 0) {
			throw new TranscodeException(what + " failed: " + error);
		}
	}

	/**
	 * Frees the codecs; transcode then throws.
	 */
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (decoder != null) {
			avcodec_free_context(decoder);
			av_packet_free(packet);
			av_frame_free(frame);
		}
		if (encoder != null) {
			avcodec_free_context(encoder);
			av_frame_free(picture);
		}
		sws_freeContext(scaler);
	}

	/**
	 * A growing byte array.
	 */
	private static class ByteArrayBuilder extends java.io.ByteArrayOutputStream {

		ByteArrayBuilder add(byte[] data, int offset, int length) {
			write(data, offset, length);
			return this;
		}

		ByteArrayBuilder startCode() {
			return add(new byte[] {0, 0, 0, 1}, 0, 4);
		}
	}
}
