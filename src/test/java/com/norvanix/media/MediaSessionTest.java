/*
 * Exercises MediaSession and the RTP players, streamers and recorder over loopback. Calls are
 * built with a proxy RTMP client that keeps the audio tags and video times played to it, and
 * connect runs an offer/answer exchange between two sessions before starting them. In the audio
 * tests each side sends a sine tone as Flash audio tags, and the test decodes what the other
 * side's client played and checks the tone by Goertzel's algorithm. Other tests read SDP text, WAV
 * recordings, video timing, RTP headers and RFC 2833 packets. Shared config keys and static jitter
 * buffer flags changed by a test are restored in tearDown, which also stops the media of every
 * call made.
 */
package com.norvanix.media;

import static org.junit.Assert.*;

import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.codec.PcmUtils;
import com.norvanix.media.codec.audio.g711.PcmuCodec;
import com.norvanix.media.codec.audio.speex.SpeexCodec;
import com.norvanix.media.codec.video.H263Codec;
import com.norvanix.media.codec.video.SparkCodec;
import com.norvanix.media.rtp.CallRecorder;
import com.norvanix.media.rtp.RtpAudioPlayer;
import com.norvanix.media.rtp.RtpAudioStreamer;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.rtp.RtpVideoPlayer;
import com.norvanix.media.rtp.RtpVideoStreamer;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.media.transcoder.video.VideoTranscoderTest;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.SipCall;

import gov.nist.jrtp.RtpListener;
import gov.nist.jrtp.RtpPacket;
import gov.nist.jrtp.RtpPacketEvent;
import gov.nist.jrtp.RtpSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaSessionTest {

	/**
	 * Remote offer used by answerTakesTheRemoteOffer: sendonly audio offers opus, speex with fmtp,
	 * payload 8 with no rtpmap, and telephone events; video offers 34 with only an fmtp line; a
	 * message stream closes it.
	 */
	private static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 4000 RTP/AVP 96 97 8 101\r\na=rtpmap:96 opus/48000/2\r\na=rtpmap:97 speex/16000\r\n"
			+ "a=fmtp:97 mode=6; vbr\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=sendonly\r\n"
			+ "m=video 4002 RTP/AVP 34\r\na=fmtp:34 QCIF=1\r\nm=message 4004 TCP/MSRP *\r\n";

	/**
	 * Every call made, so that tearDown can stop their media sessions; copy-on-write lists because
	 * speaker and RTP threads add to lists the test thread reads.
	 */
	private final List<SipCall> calls = new CopyOnWriteArrayList<SipCall>();
	/** The times of the video tags played to any call. */
	private final List<Long> videoTimes = new CopyOnWriteArrayList<Long>();
	/**
	 * Config is a shared instance, so its properties are copied once at class load, before any
	 * test changes them, for tearDown to restore.
	 */
	private static final Properties DEFAULTS = (Properties) Config.getInstance().getProperties().clone();
	private final Config config = Config.getInstance();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		for (SipCall call : calls) {
			// g711PassesUnchangedAndIsRecorded also calls this before reading its recordings, so
			// its sessions get stopped twice.
			call.getMediaSession().stop();
		}
		for (String key : new String[] {"audio_codecs", "speex_g711_speex_transcoding", "record"}) {
			config.setProperty(key, DEFAULTS.getProperty(key));
		}
		// The jitter buffer flags are static, so they are turned off again for the next test.
		jitterBuffers(false);
	}

	/** A call whose RTMP client keeps the audio tags played to it. */
	private SipCall call(String id, final List<byte[]> played) throws Exception {
		// The proxy client keeps the second argument of playAudio, the tag, and the third argument
		// of playVideo, its time.
		IRtmpClient client = (IRtmpClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRtmpClient.class},
				(proxy, method, args) -> {
					if (method.getName().equals("playAudio")) {
						played.add((byte[]) args[1]);
					} else if (method.getName().equals("playVideo")) {
						videoTimes.add((Long) args[2]);
					}
					// Primitive return types get false or 0, since a null returned for them would
					// fail when unboxed.
					return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
				});
		SipCall call = new SipCall(new SipUserAgent(client, "127.0.0.1", 5060), id, "alice", id);
		// sdpStateAudio is package-private to another package, so reflection sets it to sendrecv
		// as if an offer had been sent.
		Field state = SipCall.class.getDeclaredField("sdpStateAudio");
		state.setAccessible(true);
		state.set(call, SdpState.sendrecv);
		calls.add(call);
		return call;
	}

	/** a offers, b answers, as an outgoing call a and an incoming call b. */
	private static void connect(MediaSession a, MediaSession b) throws Exception {
		// b reads a's offer with the false flag and builds its answer; both sessions start before
		// a reads that answer with the true flag.
		b.initRemoteSdp(a.createSdp(true, SdpState.sendrecv, null, null).toString(), false);
		String answer = b.createSdp(false, SdpState.sendrecv, null, null).toString();
		b.start();
		a.start();
		a.initRemoteSdp(answer, true);
	}

	private static void jitterBuffers(boolean on) throws Exception {
		// Private static fields of both classes are set through reflection, hence the null target.
		for (Class<?> c : new Class<?>[] {RtpAudioPlayer.class, RtpAudioStreamer.class}) {
			Field field = c.getDeclaredField("jitterBufferEnabled");
			field.setAccessible(true);
			field.set(null, on);
		}
	}

	@Test
	public void offerNamesConfiguredCodecsAndMessagePath() throws Exception {
		MediaSession session = call("offer", null).getMediaSession();
		// Video is null, so no video line is offered, while audio and message are sendrecv.
		String sdp = session.createSdp(true, SdpState.sendrecv, null, SdpState.sendrecv).toString();
		// With the default audio codecs the offer lists speex as 100, then 0, 8, 18, and 101 for
		// telephone events.
		assertTrue(sdp, sdp.contains("m=audio " + session.getAudioPort() + " RTP/AVP 100 0 8 18 101\r\n"));
		assertTrue(sdp, sdp.contains("a=rtpmap:100 speex/16000\r\na=rtpmap:0 PCMU/8000"));
		assertTrue(sdp, sdp.contains("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=sendrecv"));
		// The MSRP path uses the same message port, followed by a word token.
		assertTrue(sdp, sdp.matches("(?s).*m=message " + session.getMessagePort()
				+ " TCP/MSRP \\*.*a=path:msrp://127.0.0.1:" + session.getMessagePort() + "/\\w+;tcp.*"));
		assertFalse(sdp, sdp.contains("m=video"));
	}

	@Test
	public void answerTakesTheRemoteOffer() throws Exception {
		MediaSession session = call("answer", null).getMediaSession();
		session.initRemoteSdp(OFFER, false);
		RemoteSdpInfo remote = session.getRemoteSdpInfo();
		// Opus at 96 is left out, and 8, named by no rtpmap, is read as PCMA/8000.
		assertEquals("[97 speex/16000, 8 PCMA/8000, 101 telephone-event/8000]", remote.getAudioCodecs().toString());
		assertEquals("{97=[mode=6, vbr], 101=[0-15]}", remote.getAudioFormats().toString());
		assertEquals("[34 H263/90000]", remote.getVideoCodecs().toString());
		// Offer directions: sendonly audio, and video with no direction attribute read as
		// sendrecv.
		assertEquals(SdpState.sendonly, remote.getAudioSdpState());
		assertEquals(SdpState.sendrecv, remote.getVideoSdpState());
		// The player's transcoder targets speex, the first remote audio codec taken.
		assertEquals("speex", session.getRtpAudioPlayerTranscoder().getTargetCodec().getName());
		String sdp = session.createSdp(false, SdpState.recvonly, SdpState.sendrecv, SdpState.sendrecv).toString();
		// The answer keeps only payload 97 and states our recvonly direction; video echoes the
		// offered fmtp.
		assertTrue(sdp, sdp.contains("m=audio " + session.getAudioPort() + " RTP/AVP 97\r\n"));
		assertTrue(sdp, sdp.contains("a=rtpmap:97 speex/16000\r\na=recvonly"));
		assertTrue(sdp, sdp.contains("m=video " + session.getVideoPort() + " RTP/AVP 34\r\n"));
		assertTrue(sdp, sdp.contains("a=rtpmap:34 H263/90000\r\na=fmtp:34 QCIF=1\r\na=sendrecv"));
		assertTrue(sdp, sdp.contains("m=message " + session.getMessagePort() + " TCP/MSRP *"));
	}

	/** Each side plays a tone to the other over RTP; each client must hear the other's tone. */
	private void talk(MediaCodec flash) throws Exception {
		List<byte[]> playedA = new CopyOnWriteArrayList<byte[]>(), playedB = new CopyOnWriteArrayList<byte[]>();
		// The ids carry nanoTime, so each run's two calls differ.
		SipCall a = call("a" + System.nanoTime(), playedA), b = call("b" + System.nanoTime(), playedB);
		connect(a.getMediaSession(), b.getMediaSession());
		// a speaks at 1000 Hz and b at 400 Hz, each on its own thread.
		Thread ab = speak(a, flash, 1000), ba = speak(b, flash, 400);
		ab.join();
		ba.join();
		// Waits at most 30 × 100 ms = 3 s for 45 of the 50 tags on each side.
		for (int i = 0; i < 30 && (playedA.size() < 45 || playedB.size() < 45); i++) {
			Thread.sleep(100);
		}
		// b's client plays what a sent, so it must hold 1000 Hz well above 400 Hz, and the other
		// way round for a.
		assertTone(decode(playedB, flash), flash.getSampleRate(), 1000, 400);
		assertTone(decode(playedA, flash), flash.getSampleRate(), 400, 1000);
	}

	private static Thread speak(final SipCall call, final MediaCodec flash, final int hz) {
		Thread thread = new Thread(() -> {
			AudioTranscoder encoder = new AudioTranscoder(flash, flash);
			// One 20 ms frame is the sample rate / 50, for example 160 samples at 8000 Hz.
			int samples = flash.getSampleRate() / 50;
			for (int n = 0; n < 50; n++) {
				short[] pcm = new short[samples];
				for (int i = 0; i < samples; i++) {
					// The sample index counts across frames, so the sine stays continuous; the
					// amplitude is 8000 of 32767.
					pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (n * samples + i) / flash.getSampleRate()));
				}
				byte[] payload = encoder.encode(PcmUtils.toBytes(pcm));
				byte[] tag = new byte[payload.length + 1];
				// The first byte puts the codec's SWF audio type in the high four bits with 2
				// below it; decode checks the same byte on every tag played.
				tag[0] = (byte) ((flash.getSwfBitsAudioType() << 4) + 2);
				System.arraycopy(payload, 0, tag, 1, payload.length);
				// Timecodes step by 20 ms, and the writes are paced 20 ms apart in real time.
				call.writeAudio(tag, tag.length, n * 20);
				LockSupport.parkNanos(20000000);
			}
			encoder.close();
		});
		thread.start();
		return thread;
	}

	/** @return the PCM of the FLV audio tags played */
	private static short[] decode(List<byte[]> tags, MediaCodec flash) throws Exception {
		// More than 40 tags must have arrived.
		assertTrue("tags played: " + tags.size(), tags.size() > 40);
		AudioTranscoder decoder = new AudioTranscoder(flash, flash);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (byte[] tag : tags) {
			assertEquals((flash.getSwfBitsAudioType() << 4) + 2, tag[0] & 0xFF);
			// an encoder's first frame may come with the next
			if (tag.length > 1)
				pcm.write(decoder.decode(Arrays.copyOfRange(tag, 1, tag.length)));
		}
		decoder.close();
		return PcmUtils.toShorts(pcm.toByteArray());
	}

	/** Asserts that pcm holds tone hz well above other, by Goertzel's algorithm. */
	private static void assertTone(short[] pcm, int rate, int hz, int other) {
		double[] power = new double[2];
		for (int k = 0; k < 2; k++) {
			// Goertzel coefficient 2cos(2π f / rate), for the wanted tone and then for the other.
			double c = 2 * Math.cos(2 * Math.PI * (k == 0 ? hz : other) / rate), p1 = 0, p2 = 0;
			for (short sample : pcm) {
				double p = sample + c * p1 - p2;
				p2 = p1;
				p1 = p;
			}
			// Squared magnitude at that frequency after all samples.
			power[k] = p1 * p1 + p2 * p2 - c * p1 * p2;
		}
		// The wanted tone must carry over 100 times the power of the other.
		assertTrue(hz + " Hz: " + power[0] + ", " + other + " Hz: " + power[1], power[0] > 100 * power[1]);
	}

	@Test
	public void g711PassesUnchangedAndIsRecorded() throws Exception {
		File dir = folder.getRoot();
		config.setProperty("record", dir.getPath());
		// Only PCMU and telephone events are offered, so each side's audio passes as G.711.
		config.setProperty("audio_codecs", "0,101");
		talk(new PcmuCodec());
		// Media is stopped here, so the WAV files are complete before they are read.
		tearDown();
		File[] wavs = dir.listFiles();
		// One recording per call.
		assertEquals(2, wavs.length);
		for (File wav : wavs) {
			ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			// Standard 44-byte WAV header: sample rate at offset 24, data length at 40, samples
			// from 44.
			assertEquals(8000, data.getInt(24));
			short[] pcm = new short[data.getInt(40) / 2];
			((ByteBuffer) data.position(44)).asShortBuffer().get(pcm);
			// both directions: each tone stands well above a frequency neither has
			assertTone(pcm, 8000, 1000, 700);
			// Each recording mixes both directions, so both tones stand out against 700 Hz, which
			// neither side sends.
			assertTone(pcm, 8000, 400, 700);
		}
	}

	@Test
	public void recordingMixIsClippedAndAsLongAsTheLongerSide() throws Exception {
		File dir = folder.getRoot();
		config.setProperty("record", dir.getPath());
		CallRecorder recorder = new CallRecorder(call("mix", null));
		assertTrue(recorder.startRecording());
		short[] loud = new short[240];
		Arrays.fill(loud, (short) 30000);
		// 240 samples inbound and 160 outbound.
		recorder.writeInbound(PcmUtils.toBytes(loud));
		recorder.writeOutbound(PcmUtils.toBytes(Arrays.copyOf(loud, 160)));
		recorder.stopRecording();
		File[] wavs = dir.listFiles();
		assertEquals(1, wavs.length);
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wavs[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The mix runs as long as the longer side: 240 samples × 2 bytes = 480.
		assertEquals(480, data.getInt(40));
		assertEquals(44 + 480, data.capacity());
		// Sample 0 sums 30000 + 30000 = 60000, clipped to 32767.
		assertEquals(Short.MAX_VALUE, data.getShort(44)); // both sides loud: clipped
		// Byte 320 of the data is sample 160, where the outbound side has ended, leaving 30000.
		assertEquals(30000, data.getShort(44 + 320)); // the inbound side alone
	}

	@Test
	public void unopenableRecordingLeavesNoRecorderAndAudioFlows() throws Exception {
		// A folder that does not exist, so no recording can open, yet audio must still flow both
		// ways.
		config.setProperty("record", new File(folder.getRoot(), "missing").getPath());
		config.setProperty("audio_codecs", "0,101");
		talk(new PcmuCodec());
		// The first call made, a, keeps no recorder.
		assertNull(calls.get(0).getMediaSession().getCallRecorder());
	}

	@Test
	public void h263PicturesPlayedEachAtItsTimeFromTheFirstPacket() throws Exception {
		SipCall call = call("h263", null);
		RtpVideoPlayer player = new RtpVideoPlayer(call.getRtmpClient(), call.getMediaSession());
		player.initTranscoder(new RtpVideoConfig(call.getMediaSession(), null, new H263Codec(), null));
		// Starting 4096 ticks below 2^32, the second picture's timestamp of 0xFFFFF000 + 6000
		// wraps past zero.
		long ts = 0xFFFFF000L; // the RTP clock wraps during the pictures
		for (byte[] picture : VideoTranscoderTest.encode("h263", 176, 144)) {
			// each picture in two packets behind 4-byte payload headers, the marker on the second
			for (int half = 0; half < 2; half++) {
				int from = half * picture.length / 2, to = (half + 1) * picture.length / 2;
				ByteArrayOutputStream payload = new ByteArrayOutputStream();
				payload.write(new byte[4]);
				payload.write(picture, from, to - from);
				RtpPacket packet = new RtpPacket();
				packet.setPayload(payload.toByteArray(), payload.size());
				// Masked to the 32-bit RTP timestamp range.
				packet.setTS(ts & 0xFFFFFFFFL);
				// Marker 0 on the first half and 1 on the second, which ends the picture.
				packet.setM(half);
				// The audio RTP session only serves as the event's source.
				player.handleRtpPacketEvent(new RtpPacketEvent(call.getMediaSession().getAudioRtpSession(), packet));
			}
			// 6000 ticks of the 90 kHz clock is 66.67 ms, so the times run 0, 66, 133, 200, 266
			// after truncation, across the wrap.
			ts += 6000;
		}
		player.stop();
		assertEquals(Arrays.asList(0L, 66L, 133L, 200L, 266L), videoTimes);
	}

	@Test
	public void videoStreamerNumbersEachPacketOnceAndStampsPastTheIntRange() throws Exception {
		DatagramSocket far = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// A 5 s timeout fails the test instead of hanging when a packet is missing.
		far.setSoTimeout(5000);
		RtpSession rtp = new RtpSession(InetAddress.getLoopbackAddress(), 0);
		rtp.setRemoteAddress("127.0.0.1", far.getLocalPort());
		MediaSession session = call("streamer", null).getMediaSession();
		// Sorenson passes through
		RtpVideoStreamer spark = new RtpVideoStreamer(new RtpVideoConfig(session, rtp, new SparkCodec(), null));
		for (int i = 0; i < 3; i++) {
			// Sequence numbers in header bytes 2–3 must run 0, 1, 2, one per packet.
			spark.writeVideo(new byte[] {0x22, 1, 2}, i * 66);
			assertEquals(i, receive(far).getShort(2));
		}
		// H.263 is stamped 3000 a packet: after 30000 packets, more than an int product holds
		RtpVideoStreamer h263 = new RtpVideoStreamer(new RtpVideoConfig(session, rtp, new H263Codec(), null));
		Field seqNumber = RtpVideoStreamer.class.getDeclaredField("seqNumber");
		seqNumber.setAccessible(true);
		// Reflection starts the H.263 streamer's numbering at 30000.
		seqNumber.set(h263, 30000);
		byte[] picture = VideoTranscoderTest.encode("flv", 176, 144).get(0);
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		tag.write(0x12);
		tag.write(picture);
		h263.writeVideo(tag.toByteArray(), 0);
		// Header bytes 4–7, the RTP timestamp, must be 30000 × 3000 = 90,000,000.
		assertEquals(90000000, receive(far).getInt(4));
		spark.close();
		h263.close();
		rtp.stopRtpPacketReceiver();
		far.close();
	}

	private static ByteBuffer receive(DatagramSocket socket) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		socket.receive(packet);
		// Wraps only the bytes received.
		return ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
	}

	@Test
	public void speexTranscodedThroughJitterBuffers() throws Exception {
		// PCMU on the RTP side while the Flash side speaks speex, so audio is transcoded in both
		// directions with the jitter buffers on.
		config.setProperty("audio_codecs", "0,101");
		config.setProperty("speex_g711_speex_transcoding", "true");
		jitterBuffers(true);
		talk(new SpeexCodec());
	}

	@Test
	public void dtmfGoesAsSevenRfc2833Packets() throws Exception {
		final List<RtpPacket> events = new CopyOnWriteArrayList<RtpPacket>();
		MediaSession a = call("dtmfA", null).getMediaSession(), b = call("dtmfB", null).getMediaSession();
		connect(a, b);
		// Listens on a's RTP session for packets of payload type 101.
		a.getAudioRtpSession().addRtpListener((RtpListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {RtpListener.class}, (proxy, method, args) -> {
					if (args[0] instanceof RtpPacketEvent && ((RtpPacketEvent) args[0]).getRtpPacket().getPT() == 101) {
						events.add(((RtpPacketEvent) args[0]).getRtpPacket());
					}
					return null;
				}));
		b.sendDtmf("#");
		// Allows 300 ms for all packets of the event to arrive.
		Thread.sleep(300);
		assertEquals(7, events.size());
		for (int i = 0; i < 7; i++) {
			byte[] payload = events.get(i).getPayload();
			// RFC 2833 payload: event 11 for #, volume 10 with the end bit 0x80 set on the last
			// three packets, and duration 160.
			assertArrayEquals(new byte[] {11, (byte) (i >= 4 ? 0x8A : 0x0A), 0, (byte) 160}, payload);
			// The marker is set only on the first packet.
			assertEquals(i == 0 ? 1 : 0, events.get(i).getM());
		}
	}
}
