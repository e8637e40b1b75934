/*
 * Encodes five synthetic frames with FFmpeg through the bytedeco bindings, passes them through a
 * VideoTranscoder from VideoTranscoderFactory, and decodes the joined output to count frames and
 * read the last frame's size. Each transcoded frame comes back as pieces whose first byte is a
 * frame type, and join drops that byte before decoding. The last test only asks which codec pairs
 * need transcoding at all.
 */
package com.norvanix.media.transcoder.video;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvanix.media.transcoder.video.exception.TranscodeException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.junit.Test;

public class VideoTranscoderTest {

	@Test
	public void h264ToFlvKeepsTheIncomingSize() throws Exception {
		// The config names 176x144, but setVideoResolutions gives the real 320x180 input, and the
		// FLV output keeps that size.
		VideoTranscoder transcoder = VideoTranscoderFactory.create(new TranscoderConfig("H264", "FLV", 176, 144, 15));
		transcoder.setVideoResolutions(320, 180);
		List<byte[]> frames = new ArrayList<byte[]>();
		for (byte[] unit : encode("libopenh264", 320, 180)) {
			byte[][] flv = transcoder.transcode(unit, 0).data;
			// The first frame's pieces start with 1 and every later frame's with 2, the FLV key
			// and inter frame types.
			assertEquals(frames.isEmpty() ? 1 : 2, flv[0][0]);
			frames.add(join(flv));
		}
		transcoder.close();
		assertEquals("5 320x180", decode("flv", frames));
	}

	@Test
	public void sorensonToH263DecodesAsQcifInPiecesThatFitRtp() throws Exception {
		VideoTranscoder transcoder = VideoTranscoderFactory.create(new TranscoderConfig("FLV", "H263", 320, 240, 15));
		List<byte[]> frames = new ArrayList<byte[]>();
		int pieces = 0;
		for (byte[] flv : encode("flv", 320, 240)) {
			byte[][] h263 = transcoder.transcode(flv, 0).data;
			for (byte[] piece : h263) {
				// A piece may be at most 1401 bytes: 1400 of H.263 plus its frame type byte.
				assertTrue(piece.length <= 1401);
			}
			pieces += h263.length;
			frames.add(join(h263));
		}
		// More pieces than frames means at least one frame was split.
		assertTrue(pieces > frames.size());
		assertEquals("5 176x144", decode("h263", frames));
		transcoder.close();
		try {
			// After close, transcode throws TranscodeException.
			transcoder.transcode(frames.get(0), 0);
			fail();
		} catch (TranscodeException expected) {
		}
	}

	@Test
	public void sorensonPassesThroughToSpark() {
		// Sorenson to SPARK and SPARK to FLV pass through unchanged, while H263 to FLV needs
		// transcoding.
		assertFalse(VideoTranscoderFactory.create(new TranscoderConfig("FLV", "SPARK", 320, 240, 15)).needTranscoding());
		assertFalse(VideoTranscoderFactory.create(new TranscoderConfig("SPARK", "FLV", 176, 144, 15)).needTranscoding());
		assertTrue(VideoTranscoderFactory.create(new TranscoderConfig("H263", "FLV", 176, 144, 15)).needTranscoding());
	}

	/** The pieces of one frame without their frame type bytes. */
	private static byte[] join(byte[][] pieces) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] piece : pieces) {
			out.write(piece, 1, piece.length - 1);
		}
		return out.toByteArray();
	}

	/** Five frames of a moving, noisy gradient (a large key frame). */
	public static List<byte[]> encode(String name, int width, int height) {
		// The encoder is found by its FFmpeg name and opened at 15 fps, 2 Mbit/s, YUV420P;
		// avcodec_open2 returns 0 on success.
		AVCodec codec = avcodec_find_encoder_by_name(name);
		AVCodecContext context = avcodec_alloc_context3(codec);
		context.width(width).height(height).pix_fmt(AV_PIX_FMT_YUV420P).time_base(av_make_q(1, 15)).bit_rate(2000000);
		assertEquals(0, avcodec_open2(context, codec, (AVDictionary) null));
		AVFrame frame = av_frame_alloc();
		frame.width(width).height(height).format(AV_PIX_FMT_YUV420P);
		av_frame_get_buffer(frame, 0);
		AVPacket packet = av_packet_alloc();
		List<byte[]> coded = new ArrayList<byte[]>();
		for (int i = 0; i < 5; i++) {
			av_frame_make_writable(frame);
			for (int k = 0; k < 3; k++) {
				// Each plane holds linesize bytes per row, which can exceed width, and the chroma
				// planes have half the rows.
				byte[] plane = new byte[frame.linesize(k) * (k == 0 ? height : height / 2)];
				for (int j = 0; j < plane.length; j++) {
					// Luma is column plus row plus 4 per frame plus j * 7919 % 13 as noise,
					// wrapping as a byte; chroma stays at the midpoint 128, giving no colour.
					plane[j] = (byte) (k == 0 ? j % frame.linesize(k) + j / frame.linesize(k) + 4 * i + (j * 7919 % 13) : 128);
				}
				frame.data(k).put(plane);
			}
			// pts counts frames in the 1/15 time base.
			frame.pts(i);
			avcodec_send_frame(context, frame);
			// Packets are drained after each frame and the encoder is not flushed, so only packets
			// returned inside the loop are kept.
			while (avcodec_receive_packet(context, packet) == 0) {
				byte[] data = new byte[packet.size()];
				packet.data().get(data);
				coded.add(data);
				av_packet_unref(packet);
			}
		}
		avcodec_free_context(context);
		av_frame_free(frame);
		av_packet_free(packet);
		return coded;
	}

	/** @return "frames WxH" */
	private static String decode(String name, List<byte[]> coded) {
		AVCodec codec = avcodec_find_decoder_by_name(name);
		AVCodecContext context = avcodec_alloc_context3(codec);
		assertEquals(0, avcodec_open2(context, codec, (AVDictionary) null));
		AVPacket packet = av_packet_alloc();
		AVFrame frame = av_frame_alloc();
		String size = null;
		int frames = 0;
		for (byte[] data : coded) {
			// av_new_packet allocates a buffer of the frame's length for the copy, and unref frees
			// it once sent.
			av_new_packet(packet, data.length);
			packet.data().put(data);
			assertEquals(0, avcodec_send_packet(context, packet));
			av_packet_unref(packet);
			while (avcodec_receive_frame(context, frame) == 0) {
				// Each decoded frame overwrites size, so the result is the frame count and the
				// last frame's size, or null if nothing decoded.
				size = ++frames + " " + frame.width() + "x" + frame.height();
			}
		}
		avcodec_free_context(context);
		av_frame_free(frame);
		av_packet_free(packet);
		return size;
	}
}
