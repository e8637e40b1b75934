/*
 * Feeds hand-built RTP payloads through one H264Depacketizer and H264Config and checks the access
 * units and the stream facts the config gathers. Each packet call stamps the next sequence number,
 * so a test can bump seq to fake a lost packet; a unit comes back only on a marker packet, its NAL
 * units each prefixed by a four-byte length.
 */
package com.norvanix.media.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import gov.nist.jrtp.RtpPacket;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.junit.Test;

public class H264DepacketizerTest {
	/** x264's SPS of 320x180 baseline: 192 rows cropped, emulation prevention bytes. */
	private static final byte[] SPS = new BigInteger("6742c00cd901419f9f0110000003001000000301e0f142a480", 16).toByteArray();
	private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
	private final H264Config config = new H264Config(null);
	private final H264Depacketizer depacketizer = new H264Depacketizer();
	private int seq;

	@Test
	public void stapAAndFuAMakeOneAccessUnitAndTheConfigRecord() {
		byte[] idr = new byte[3000];
		idr[0] = 0x65;
		// STAP-A, NAL type 24, packs SPS and PPS, each after a 16-bit length; with no marker it
		// yields null.
		assertNull(packet(cat(b(24, 0, SPS.length), SPS, b(0, PPS.length), PPS), 0, 3000));
		// Indicator 0x7C is FU-A, type 28; header 0x85 sets the start bit and type 5, and the NAL
		// header is rebuilt from both as 0x60 | 5 = 0x65, which is why the slices skip idr's first
		// byte.
		assertNull(packet(cat(b(0x7C, 0x85), slice(idr, 1, 1500)), 0, 3000));
		AccessUnit unit = packet(cat(b(0x7C, 0x45), slice(idr, 1500, 3000)), 1, 3000);
		// 3000 bytes is 0x0BB8, written as the length 0, 0, 11, 184.
		assertArrayEquals(cat(b(0, 0, 0, SPS.length), SPS, b(0, 0, 0, PPS.length), PPS, b(0, 0, 11, 184), idr), unit.getData());
		// The record is version 1, SPS bytes 1 to 3 as profile, compatibility and level, 0xFF for
		// four-byte lengths, 0xE1 for one SPS, then one PPS, each after a 16-bit length.
		assertArrayEquals(cat(b(1, 0x42, 0xc0, 0x0c, 0xFF, 0xE1, 0, SPS.length), SPS, b(1, 0, PPS.length), PPS), config.getConfig());
		assertEquals(320, config.getWidth());
		assertEquals(180, config.getHeight());
	}

	@Test
	public void singleNalUnitsTimedInMsAndFuAWithLostFragmentDropped() {
		assertEquals(0, packet(b(0x41, 1), 1, 1000).getTimestamp());
		assertNull(packet(b(0x7C, 0x81, 2), 0, 10000));
		// The skipped number makes the end fragment follow a gap, so the half-built unit is
		// dropped instead of completed.
		seq++;
		assertNull(packet(b(0x7C, 0x41, 3), 1, 10000));
		AccessUnit unit = packet(b(0x41, 4), 1, 10000);
		assertArrayEquals(b(0, 0, 0, 2, 0x41, 4), unit.getData());
		// Timestamps count milliseconds from the first unit: (10000 - 1000) / 90 = 100 on the 90
		// kHz clock.
		assertEquals(100, unit.getTimestamp());
	}

	@Test
	public void highProfileSpsSizeAndNoConfigWithoutPps() {
		packet(new BigInteger("67640028acd940780227e5c044000003000400000300783c60c658", 16).toByteArray(), 1, 0);
		assertEquals(1920, config.getWidth());
		assertEquals(1080, config.getHeight());
		// With an SPS but no PPS the size is known, yet no config record is built.
		assertNull(config.getConfig());
	}

	private AccessUnit packet(byte[] payload, int marker, long ts) {
		RtpPacket packet = new RtpPacket();
		packet.setPayload(payload, payload.length);
		packet.setM(marker);
		packet.setTS(ts);
		packet.setSN(seq++);
		return depacketizer.depacketize(config, packet);
	}

	private static byte[] b(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private static byte[] slice(byte[] data, int from, int to) {
		return java.util.Arrays.copyOfRange(data, from, to);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
