/*
 * Round-trips a tone through AudioTranscoder pairs set up as player and streamer, and checks G.729
 * frame sizes and the closed state. pitch finds the dominant tone by correlating the samples with
 * a cosine and a sine at each 100 Hz step from 100 to 3500 Hz and keeping the step with the
 * largest power re * re + im * im.
 */
package com.norvanix.media.transcoder.audio;

import static org.junit.Assert.assertEquals;

import com.norvanix.media.codec.CodecClosedException;
import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.codec.PcmUtils;
import com.norvanix.media.codec.audio.g711.PcmaCodec;
import com.norvanix.media.codec.audio.g711.PcmuCodec;
import com.norvanix.media.codec.audio.g729.G729Codec;
import com.norvanix.media.codec.audio.speex.SpeexCodec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class AudioTranscoderTest {

	private static final int TONE = 700;

	/** The frequency, in steps of 100 Hz, holding the most energy of the PCM after its first quarter. */
	private static int pitch(byte[] pcm, int sampleRate) {
		short[] samples = PcmUtils.toShorts(pcm);
		int pitch = 0;
		double most = 0;
		for (int f = 100; f <= 3500; f += 100) {
			double re = 0, im = 0;
			// The sums start a quarter of the way in, leaving the opening samples out.
			for (int i = samples.length / 4; i < samples.length; i++) {
				re += samples[i] * Math.cos(2 * Math.PI * f * i / sampleRate);
				im += samples[i] * Math.sin(2 * Math.PI * f * i / sampleRate);
			}
			if (re * re + im * im > most) {
				most = re * re + im * im;
				pitch = f;
			}
		}
		return pitch;
	}

	/** G.711 from and to PCM, then Speex wideband the player's way (RTP to Flash) and back the streamer's way. */
	@Test
	public void roundTripKeepsPitch() throws Exception {
		for (MediaCodec g711 : new MediaCodec[] {new PcmuCodec(), new PcmaCodec()}) {
			// toRtp encodes PCM to G.711 and toFlash decodes it back, so the first check holds
			// each sample of the 10000-amplitude tone to within 300.
			AudioTranscoder toRtp = new AudioTranscoder(new SpeexCodec(), g711);
			AudioTranscoder toFlash = new AudioTranscoder(g711, new SpeexCodec());
			short[] tone = new short[8000];
			for (int i = 0; i < tone.length; i++) {
				tone[i] = (short) (10000 * Math.sin(2 * Math.PI * TONE * i / 8000));
			}
			byte[] pcm = toFlash.decode(toRtp.encode(PcmUtils.toBytes(tone)));
			short[] decoded = PcmUtils.toShorts(pcm);
			for (int i = 0; i < tone.length; i++) {
				assertEquals(g711.getName(), tone[i], decoded[i], 300);
			}
			ByteArrayOutputStream wide = new ByteArrayOutputStream(), narrow = new ByteArrayOutputStream();
			// 320 bytes are 160 16-bit samples, 20 ms at 8 kHz; the decoded Speex is measured at
			// 16000 Hz and the output of toRtp.preprocess at 8000 Hz, so 700 Hz must come out at
			// both rates.
			for (int offset = 0; offset < pcm.length; offset += 320) {
				byte[] speex = toFlash.encode(toFlash.preprocess(Arrays.copyOfRange(pcm, offset, offset + 320)));
				byte[] decodedWide = toRtp.decode(speex);
				wide.write(decodedWide);
				narrow.write(toRtp.preprocess(decodedWide));
			}
			assertEquals(TONE, pitch(wide.toByteArray(), 16000));
			assertEquals(TONE, pitch(narrow.toByteArray(), 8000));
			toRtp.close();
			toFlash.close();
		}
	}

	@Test
	public void g729FrameAndSidFrameDecodeTo80Samples() throws Exception {
		AudioTranscoder transcoder = new AudioTranscoder(new G729Codec(), new SpeexCodec());
		// 160 bytes are 80 samples, 10 ms at 8 kHz, both for a 10-byte G.729 frame and for a
		// 2-byte frame.
		assertEquals(160, transcoder.decode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}).length);
		assertEquals(160, transcoder.decode(new byte[2]).length);
		transcoder.close();
	}

	@Test(expected = CodecClosedException.class)
	public void decodeAfterCloseThrows() throws Exception {
		AudioTranscoder transcoder = new AudioTranscoder(new SpeexCodec(), new PcmuCodec());
		transcoder.close();
		// Once closed, decode throws CodecClosedException.
		transcoder.decode(new byte[70]);
	}
}
