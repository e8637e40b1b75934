package com.norvanix.media.transcoder.audio;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

import com.norvanix.media.codec.CodecClosedException;
import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.codec.PcmUtils;
import com.norvanix.media.codec.audio.g711.PcmaCodec;
import com.norvanix.media.codec.audio.g711.PcmuCodec;
import com.norvanix.media.codec.audio.g729.G729Codec;
import com.norvanix.media.codec.audio.speex.SpeexCodec;
import com.norvanix.sdk.softphone.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Audio of one direction of a call, from a source codec to a target codec through 16-bit
 * little-endian mono PCM: decode, preprocess (the source's rate to the target's), encode. Speex
 * and G.729 decoding, Speex encoding and resampling hand on to FFmpeg; G.711 is coded here.
 * No served package encodes G.729: its encoder here is a stand-in giving silence frames of the
 * right size (10 bytes a frame of 80 samples).
 */
public class AudioTranscoder {

	private static final int G729_FRAME_BYTES = 10;
	private static final int G729_FRAME_SAMPLES = 80;
	private static final int SPEEX_FRAME_SAMPLES = 320;

	private final MediaCodec sourceCodec;
	private final MediaCodec targetCodec;
	private AVCodecContext decoder;
	private AVCodecContext encoder;
	private SwrContext resampler;
	private final AVPacket packet;
	private final AVFrame frame;
	/** PCM at the target's rate that does not fill a frame of the target codec yet. */
	private byte[] pending = new byte[0];
	private boolean closed;

	/**
	 * @throws IllegalArgumentException when a codec is none of Speex, PCMU, PCMA and G.729
	 */
	public AudioTranscoder(MediaCodec sourceCodec, MediaCodec targetCodec) {
		this.sourceCodec = sourceCodec;
		this.targetCodec = targetCodec;
		for (MediaCodec codec : new MediaCodec[] {sourceCodec, targetCodec}) {
			if (!(codec instanceof SpeexCodec || codec instanceof G729Codec || isG711(codec))) {
				throw new IllegalArgumentException("No audio transcoding for " + codec);
			}
		}
		packet = av_packet_alloc();
		frame = av_frame_alloc();
		if (sourceCodec instanceof SpeexCodec) {
			decoder = open(avcodec_find_decoder_by_name("libspeex"), sourceCodec);
		} else if (sourceCodec instanceof G729Codec) {
			decoder = open(avcodec_find_decoder(AV_CODEC_ID_G729), sourceCodec);
		}
		if (targetCodec instanceof SpeexCodec) {
			encoder = open(avcodec_find_encoder_by_name("libspeex"), targetCodec);
		}
		if (sourceCodec.getSampleRate() != targetCodec.getSampleRate()) {
			resampler = swr_alloc();
			if (swr_alloc_set_opts2(resampler, AV_CHANNEL_LAYOUT_MONO, AV_SAMPLE_FMT_S16, targetCodec.getSampleRate(),
					AV_CHANNEL_LAYOUT_MONO, AV_SAMPLE_FMT_S16, sourceCodec.getSampleRate(), 0, null) < 0 || swr_init(resampler) < 0) {
				throw new IllegalStateException("Can not resample " + sourceCodec + " -> " + targetCodec);
			}
		}
		Logger.logger.info(4, "AudioTranscoder " + sourceCodec + " -> " + targetCodec);
	}

	private static boolean isG711(MediaCodec codec) {
		return codec instanceof PcmuCodec || codec instanceof PcmaCodec;
	}

	private static AVCodecContext open(AVCodec codec, MediaCodec mediaCodec) {
		AVCodecContext context = avcodec_alloc_context3(codec);
		context.sample_rate(mediaCodec.getSampleRate());
		context.sample_fmt(AV_SAMPLE_FMT_S16);
		av_channel_layout_default(context.ch_layout(), 1);
		if (avcodec_open2(context, codec, (PointerPointer) null) < 0) {
			throw new IllegalStateException("Can not open FFmpeg codec for " + mediaCodec);
		}
		return context;
	}

	/**
	 * @return true when both codecs are the same (name and rate), so payloads may pass unchanged
	 */
	public boolean isCodecsEqual() {
		return sourceCodec.equals(targetCodec);
	}

	/**
	 * @return the codec of the payloads decode() takes
	 */
	public MediaCodec getSourceCodec() {
		return sourceCodec;
	}

	/**
	 * @return the codec of the payloads encode() gives
	 */
	public MediaCodec getTargetCodec() {
		return targetCodec;
	}

	/**
	 * @param payload one payload of the source codec; a G.729 payload shorter than a frame (a SID
	 *        frame) gives a frame of silence
	 * @return PCM at the source's rate; empty when the payload is empty or can not be decoded
	 * @throws CodecClosedException after close()
	 */
	public synchronized byte[] decode(byte[] payload) throws CodecClosedException {
		if (closed) {
			throw new CodecClosedException("Audio transcoder " + sourceCodec + " -> " + targetCodec + " is closed");
		}
		if (decoder == null) {
			short[] samples = new short[payload.length];
			for (int i = 0; i < payload.length; i++) {
				samples[i] = sourceCodec instanceof PcmuCodec ? fromUlaw(payload[i]) : fromAlaw(payload[i]);
			}
			return PcmUtils.toBytes(samples);
		}
		if (payload.length == 0) {
			return payload;
		}
		if (sourceCodec instanceof G729Codec && payload.length < G729_FRAME_BYTES) {
			return new byte[G729_FRAME_SAMPLES * 2];
		}
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		av_new_packet(packet, payload.length);
		packet.data().put(payload);
		int result = avcodec_send_packet(decoder, packet);
		av_packet_unref(packet);
		if (result < 0) {
			Logger.logger.info(4, "Can not decode " + payload.length + " bytes of " + sourceCodec + ": " + result);
		}
		while (avcodec_receive_frame(decoder, frame) >= 0) {
			byte[] samples = new byte[frame.nb_samples() * 2];
			frame.data(0).get(samples);
			pcm.write(samples, 0, samples.length);
			av_frame_unref(frame);
		}
		return pcm.toByteArray();
	}

	/**
	 * @param pcm PCM at the source's rate
	 * @return PCM at the target's rate: the same bytes when the rates are equal
	 */
	public synchronized byte[] preprocess(byte[] pcm) {
		if (resampler == null) {
			return pcm;
		}
		int samples = pcm.length / 2;
		int capacity = swr_get_out_samples(resampler, samples);
		try (BytePointer in = new BytePointer(pcm); BytePointer out = new BytePointer(capacity * 2L);
				PointerPointer<BytePointer> ins = new PointerPointer<BytePointer>(new BytePointer[] {in});
				PointerPointer<BytePointer> outs = new PointerPointer<BytePointer>(new BytePointer[] {out})) {
			byte[] result = new byte[Math.max(0, swr_convert(resampler, outs, capacity, ins, samples)) * 2];
			out.get(result);
			return result;
		}
	}

	/**
	 * Codes whole frames of the target codec (320 samples for Speex, 80 for G.729, one for G.711)
	 * and keeps the rest for the next call.
	 *
	 * @param pcm PCM at the target's rate
	 * @return payload of the target codec; empty when no frame is ready or after close()
	 */
	public synchronized byte[] encode(byte[] pcm) {
		if (closed) {
			return new byte[0];
		}
		byte[] input = Arrays.copyOf(pending, pending.length + pcm.length);
		System.arraycopy(pcm, 0, input, pending.length, pcm.length);
		int frameBytes = 2 * (encoder != null ? SPEEX_FRAME_SAMPLES : targetCodec instanceof G729Codec ? G729_FRAME_SAMPLES : 1);
		int whole = input.length - input.length % frameBytes;
		pending = Arrays.copyOfRange(input, whole, input.length);
		if (targetCodec instanceof G729Codec) {
			// stand-in: no served package encodes G.729, so its frames are silence of the right size
			return new byte[whole / frameBytes * G729_FRAME_BYTES];
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		if (encoder == null) {
			for (short sample : PcmUtils.toShorts(Arrays.copyOf(input, whole))) {
				payload.write(targetCodec instanceof PcmuCodec ? toUlaw(sample) : toAlaw(sample));
			}
			return payload.toByteArray();
		}
		for (int offset = 0; offset < whole; offset += frameBytes) {
			frame.nb_samples(SPEEX_FRAME_SAMPLES);
			frame.format(AV_SAMPLE_FMT_S16);
			frame.sample_rate(targetCodec.getSampleRate());
			av_channel_layout_default(frame.ch_layout(), 1);
			av_frame_get_buffer(frame, 0);
			frame.data(0).put(input, offset, frameBytes);
			avcodec_send_frame(encoder, frame);
			av_frame_unref(frame);
			while (avcodec_receive_packet(encoder, packet) >= 0) {
				byte[] bytes = new byte[packet.size()];
				packet.data().get(bytes);
				payload.write(bytes, 0, bytes.length);
				av_packet_unref(packet);
			}
		}
		return payload.toByteArray();
	}

	/**
	 * Frees the FFmpeg contexts; decode then throws CodecClosedException.
	 */
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (decoder != null) {
			avcodec_free_context(decoder);
		}
		if (encoder != null) {
			avcodec_free_context(encoder);
		}
		if (resampler != null) {
			swr_free(resampler);
		}
		av_packet_free(packet);
		av_frame_free(frame);
		decoder = encoder = null;
		resampler = null;
		Logger.logger.info(4, "AudioTranscoder " + sourceCodec + " -> " + targetCodec + " closed");
	}

	private static short fromUlaw(byte code) {
		int u = ~code;
		int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	private static byte toUlaw(short sample) {
		int v = sample >> 2;
		int mask = 0xFF;
		if (v < 0) {
			v = -v;
			mask = 0x7F;
		}
		v = Math.min(v, 8158) + 0x21;
		int segment = Math.max(0, 26 - Integer.numberOfLeadingZeros(v));
		return (byte) (((segment << 4) | ((v >> (segment + 1)) & 0x0F)) ^ mask);
	}

	private static short fromAlaw(byte code) {
		int a = code ^ 0x55;
		int segment = (a & 0x70) >> 4;
		int t = (a & 0x0F) << 4;
		t = segment == 0 ? t + 8 : (t + 0x108) << (segment - 1);
		return (short) ((a & 0x80) != 0 ? t : -t);
	}

	private static byte toAlaw(short sample) {
		int v = sample >> 3;
		int mask = 0xD5;
		if (v < 0) {
			v = -v - 1;
			mask = 0x55;
		}
		int segment = Math.max(0, 27 - Integer.numberOfLeadingZeros(v));
		return (byte) (((segment << 4) | ((v >> (segment < 2 ? 1 : segment)) & 0x0F)) ^ mask);
	}
}
