/*
 * Sends outbound video from FLV frames as RTP packets. The constructor builds an FLV-to-codec
 * transcoder and picks 4-byte payload headers for CIF or QCIF. writeVideo drops data while the
 * session's video SDP state is sendonly or inactive. It sends the data untouched as one packet
 * when no transcoding is needed. Otherwise it transcodes and sends each resulting frame as a
 * packet with one shared timestamp and the marker on the last. Every packet goes through
 * onJitterBufferPool, which numbers it from seqNumber.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.transcoder.video.TranscoderConfig;
import com.norvanix.media.transcoder.video.TranscoderResult;
import com.norvanix.media.transcoder.video.VideoTranscoder;
import com.norvanix.media.transcoder.video.VideoTranscoderFactory;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.jrtp.RtpPacket;
import gov.nist.jrtp.RtpSession;

public class RtpVideoStreamer implements JitterBufferListener {
	
	/**
	 * Media codec which will used for stream
	 * @see MediaCodec
	 */
	private MediaCodec codec;
    private RtpSession rtpSession;
	
    /**
     * Current RTP packet sequence number
     */
	private int seqNumber = 0;

	private VideoTranscoder transcoder;
	
	/**
	 * Related media session
	 * @see MediaSession
	 */
	private MediaSession session;
	
	/**
	 * Set from the config in the constructor and passed to the transcoder.
	 */
	private int frameRate = 1; // aka mpi
	
	/**
	 * Payload header lengths; only the 4-byte one is written here, while
	 * RtpVideoPlayer.stripRtpHeader picks among all three by the top two bits of the first byte.
	 */
	static int shortHeaderLength = 4; 
	static int mediumHeaderLength = 8;
	static int longHeaderLength = 12;
	
	// 0x00 0x50 - QCIF, 0x00, 0x70 - CIF 
	final byte[] qcifInterHeader = {0, 80, 0, 0}; // for inter-frame (P-frame)
	/**
	 * Key headers differ from inter headers only in bit 0x10 of the second byte: 64 against 80, 96
	 * against 112.
	 */
	final byte[] qcifKeyHeader = {0, 64, 0, 0}; // for key frame (I-frame)
	final byte[] cifInterHeader = {0, 112, 0, 0};
	final byte[] cifKeyHeader = {0, 96, 0, 0};
	
	/**
	 * QCIF headers are used unless the config names CIF.
	 */
	byte[] currentKeyHeader = qcifKeyHeader; 
	byte[] currentInterHeader = qcifInterHeader; 
	
	/**
	 * RTP timestamp shared by all packets of the latest transcoded result.
	 */
	private long timestamp = 0;
	/**
	 * Stays 0 until the first frame that is transcoded.
	 */
	private long startTime = 0; // Moment of first data packet
	

	/**
	 * Creates the transcoder from FLV to the codec and picks payload headers for the picture format
	 * @param config - video configuration
	 */
	public RtpVideoStreamer(RtpVideoConfig config) {
		try {
			codec = config.getCodec();
			rtpSession = config.getRtpSession();
		} catch (Exception e) {
			Logger.logger.error(e);
		}
		this.session = config.getMediaSession();
		this.frameRate = config.getMpi();
		
		TranscoderConfig transcoderConfig = new TranscoderConfig(
				"FLV",
				codec.getName(),
				config.getStreamerVideoResolution().getWidth(),
				config.getStreamerVideoResolution().getHeight(),
				frameRate);
		
		// Profile and level are set only for H264 targets.
		if (codec.getName().equals("H264")) {
			transcoderConfig.setProfile(config.getProfile().getProfileIdc());
			transcoderConfig.setLevel(config.getProfile().getLevelIdc());
		}
		
		Logger.logger.info(4,"RtpVideoStreamer transcoderConfig: "+transcoderConfig);
		
		this.transcoder = VideoTranscoderFactory.create(transcoderConfig);

		// Without a picture format, or with an unknown one, the QCIF headers stay.
		if (config.getPictureSrcFormat() != null) {
			if ("CIF".equalsIgnoreCase(config.getPictureSrcFormat())) {
				currentKeyHeader = cifKeyHeader;
				currentInterHeader = cifInterHeader;	
			} else if("QCIF".equalsIgnoreCase(config.getPictureSrcFormat())) {
				currentKeyHeader = qcifKeyHeader;
				currentInterHeader = qcifInterHeader;
			} else {
				Logger.logger.info("Unknown video format: " +  config.getPictureSrcFormat());
			}	
		}
	}

	public void writeVideo(byte[] flvData, long timestamp){
		try {
			// Decides both the timestamp source and whether frames lose their first byte or get a
			// payload header.
			final boolean isNativeH264 = "H264".equals(transcoder.getTranscoderConfig().getTo());
	
			if (SdpState.sendonly.equals(session.sdpStateVideo)||SdpState.inactive.equals(session.sdpStateVideo)) {
				Logger.logger.debug("Video is "+session.sdpStateVideo+"...");
				return;
			}

			if (flvData == null) {
				return;
			}

			Logger.logger.debug("RtpVideoStreamer.write() flv-data.length:" + flvData.length);

			// Pass-through keeps the caller's timestamp and sends nothing for an empty array; it
			// does not start the local clock.
			if (!transcoder.needTranscoding()) {
				if (flvData.length != 0) {
					RtpPacket rtpPacket = newRtpPacket();
					rtpPacket.setPayload(flvData, flvData.length);
					rtpPacket.setTS(timestamp);
					onJitterBufferPool(rtpPacket);
				}
				return;
			}

			if (startTime == 0) {
				startTime = System.currentTimeMillis();
			}

			// Transcoder timestamps are milliseconds since the first transcoded frame.
			long localTimestampMs = System.currentTimeMillis() - startTime;

			byte[] wrappedFlvData = stripFirstByte(flvData);
			TranscoderResult result     =   transcoder.transcode(wrappedFlvData, localTimestampMs);
			
			
			if (result == null || result.data == null) {
				return;		
			}
			byte[][] frames = result.data;

			if (isNativeH264) {
				this.timestamp = result.timestamp;
			} else {
				// 90 kHz clock at 30 per second gives 3000 ticks per seqNumber, so seqNumber 10
				// gives 30000; seqNumber counts packets, so a result split into several packets
				// advances it by each.
				this.timestamp =  seqNumber * 90000L / 30;
			}

			Logger.logger.info(11,"RtpVideoStreamer TS: "+this.timestamp);

			// Both counters restart at 0 once the timestamp reaches Integer.MAX_VALUE or seqNumber
			// reaches 32767.
			if (this.timestamp >= Integer.MAX_VALUE || seqNumber >= Short.MAX_VALUE) {
				seqNumber = 0;
				this.timestamp = 0;
			}

			Logger.logger.debug("RTP ts: " + this.timestamp);

			byte[] rawFrameData;
			for (int i = 0; i < frames.length; i++ ){	
				rawFrameData = frames[i];		
				if(isNativeH264) {
					rawFrameData = stripFlvHeader(rawFrameData);
				} else {
					rawFrameData = prefixPayloadHeader(rawFrameData);
				}
				
				Logger.logger.debug("RtpVideoStreamer.write() transcoded-data.length:" + rawFrameData.length);

				RtpPacket rtpPacket = newRtpPacket();
				rtpPacket.setTS(this.timestamp);
				rtpPacket.setPayload(rawFrameData, rawFrameData.length);
				// The marker flags the last packet of a transcoded result.
				if (i == frames.length - 1) {
					rtpPacket.setM(1);
				} else {
					rtpPacket.setM(0);
				}
				
				onJitterBufferPool(rtpPacket);
			}
		}catch(Throwable th){
			Logger.logger.error(th);
		}
	}

	/**
	 * Copies all bytes after the first into a new array one shorter.
	 */
	byte[] stripFirstByte(byte[] data){
		byte[] rawFrame;
		rawFrame = new byte[data.length-1];
		System.arraycopy(data, 1, rawFrame, 0, data.length-1);

		return rawFrame;
	}	

	/**
	 * Send given RTP packet via RTP session
	 * 
	 * @param rtpPacket - packet to send
	 */
	void sendPacket(RtpPacket rtpPacket) {
		// Send failures are logged and not thrown, so writeVideo goes on with the next packet.
		try {
			this.rtpSession.sendRtpPacket(rtpPacket);
			Logger.logger.debug("RtpVideoStreamer RTP packet sent, pt: "+codec.getPt() +" data.length: " + rtpPacket.getPayload().length );
		} catch (Exception e) {
			Logger.logger.error("RtpVideoStreamer Can not send RTP packet", e);
		}
	}

	/**
	 * Replace the first byte of given data with the payload header of the current picture format
	 * @param data - frame whose first byte is the frame type
	 * @return frame with payload header
	 */
	byte[] prefixPayloadHeader(byte[] data){

		if (data.length == 0){
			return data;
		}
		// Four header bytes replace the one frame-type byte, so a 1000-byte frame becomes 1003
		// bytes.
		byte[] rawFrame = new byte[data.length+shortHeaderLength-1];

		// inter frames (0x02) and key frames (0x01) get their own header
		if (data[0] == 0x02) {
			System.arraycopy(currentInterHeader, 0, rawFrame, 0, shortHeaderLength);
		} else if (data[0] == 0x01) {
			System.arraycopy(currentKeyHeader, 0, rawFrame, 0, shortHeaderLength);
		} else {
			// For other first bytes the header bytes stay zero and the frame is still sent.
			Logger.logger.error("Unknown first_byte: " + data[0]);
		}

		System.arraycopy(data, 1, rawFrame, shortHeaderLength, data.length-1);

		return rawFrame;
	}

	byte[] stripFlvHeader(byte[] data) {
		// Unlike stripFirstByte, an empty frame comes back as is.
		if (data.length == 0){
			return data;
		}

		byte[] rawFrame = new byte[data.length-1];
		System.arraycopy(data, 1, rawFrame, 0, data.length-1);

		return rawFrame;
	}
	

	public void close() {
		this.codec.close();
		if (transcoder != null)
			transcoder.close();
	}

	@Override
	public void onJitterBufferPool(RtpPacket rtpPacket) {
		// separated method for streaming RTP engine
		rtpPacket.setSN(seqNumber);
		// The SN was set before this increment, so numbering starts at 0, unlike the audio
		// streamer's 1.
		seqNumber++;
		sendPacket(rtpPacket);
	}


	private RtpPacket newRtpPacket(){
		RtpPacket rtpPacket = new RtpPacket();

		rtpPacket.setV(2);
		rtpPacket.setP(0);
		rtpPacket.setX(0);
		rtpPacket.setCC(0);
		rtpPacket.setM(0);
		// Payload type comes from the codec; SSRC is the fixed 54321.
		rtpPacket.setPT(codec.getPt());
		rtpPacket.setTS(0);
		rtpPacket.setSSRC(54321);

		return rtpPacket;
	}
}
