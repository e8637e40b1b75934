/*
 * Sends outbound call audio over the session's RTP session. writeAudio drops data while the call's
 * audio SDP state is recvonly or inactive. Otherwise it runs the data through the transcoder when
 * payload types differ or a call recorder exists, handing the decoded PCM to the recorder. It then
 * either queues the packet in a jitter buffer thread that calls back onJitterBufferPool, or sends
 * it at once and waits to keep 20 ms per packet. onJitterBufferPool and sendDtmf share seqNumber,
 * which sets both RTP sequence number and timestamp, and are synchronized for that.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.audio.AudioCodec;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.jrtp.RtpPacket;

import java.util.concurrent.locks.LockSupport;

public class RtpAudioStreamer implements JitterBufferListener{
	
	/**
	 * Counts sent packets; incremented before use, so the first audio packet gets SN 1.
	 */
	private int seqNumber          = 0;
	private MediaSession session;
	private AudioJitterBuffer jitterBuffer;

	private int payloadType = -1;
	private AudioCodec codec = null;
	
	private boolean started = false;
	private long startTime;
	
	/**
	 * Static and read once from the out_jitter_buffer_enabled setting, so it applies to every
	 * streamer.
	 */
	private static boolean jitterBufferEnabled = false;
	
	static {
		String enableJitterBuf = Config.getInstance().getProperty("out_jitter_buffer_enabled");
		if (enableJitterBuf != null) {
			try {
				jitterBufferEnabled = Boolean.parseBoolean(enableJitterBuf);
			} catch (Exception ignored) {}
			Logger.logger.info("out_jitter_buffer_enabled="+jitterBufferEnabled);
		}
	}
	
	public RtpAudioStreamer(MediaSession session) {
		
		try {
			this.session = session;
		} catch (Exception e) {
			Logger.logger.error(e);
		}
		if (jitterBufferEnabled) {
			jitterBuffer = new AudioJitterBuffer(this);
			jitterBuffer.setName("Mediacast-JitterBuffer-Streamer-" + session.getId());
		}
	}

	public synchronized void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}
	
	public synchronized void setCodec(AudioCodec codec) {
		this.codec = codec;
	}

	public void writeAudio(byte[] data, long timestamp) {
		if (session.getSipCall().getSdpStateAudio().equals(SdpState.recvonly) ||
				session.getSipCall().getSdpStateAudio().equals(SdpState.inactive)) {
			Logger.logger.debug("Audio is "+session.getSipCall().getSdpStateAudio()+"...");
			return;
		}

		if (data != null && session.getAudioTranscoder() != null) {

			byte[] payloadBytes = data;
			AudioTranscoder transcoderEx = session.getAudioTranscoder();
			
			// Transcoding also runs when source and target match but a recorder exists, so the
			// recorder gets decoded PCM.
			if (transcoderEx.getTargetCodec().getPt() != transcoderEx.getSourceCodec().getPt() 
					|| session.getCallRecorder() != null) {
				try {
					byte[] decoded = transcoderEx.decode(payloadBytes);
					if (decoded == null) {
						Logger.logger.info("Null decoded");
						return;
					}
					if (session.getCallRecorder() != null) {
        				session.getCallRecorder().writeOutbound(decoded);
        			}
					payloadBytes = transcoderEx.encode(transcoderEx.preprocess(decoded));

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

			RtpPacket rtpPacket = newRtpPacket();
			rtpPacket.setPayload(payloadBytes, payloadBytes.length);
			
			// Start jitter buffer thread
			if (!started) {
				if (jitterBufferEnabled) {
					jitterBuffer.start();
				}
			    started = true;
			    startTime = System.nanoTime();
			}
			
			if (jitterBufferEnabled) {
				// add the data to the buffer
				jitterBuffer.enqueue(rtpPacket);
			} else {
				// simply sending
				long nextTime =  startTime + seqNumber * 20L * 1000000L;
				onJitterBufferPool(rtpPacket);
				
				// nextTime was taken before onJitterBufferPool incremented seqNumber, so packet n
				// is due n × 20 ms after startTime; with seqNumber 50 that is 1,000,000,000 ns,
				// and parking until then holds the rate near 50 packets per second.
				long timeDelay = nextTime - System.nanoTime();
				if (timeDelay > 0) {
					Logger.logger.debug("TimeDelay OUT: " + timeDelay);
					LockSupport.parkNanos(timeDelay); //sleep the time we have to sleep
				}
			}
		}
	}

	public synchronized void sendDtmf(String event) {
		Logger.logger.info(4,"write DTMF-RtpPacket - " + event);
		
		if (codec != null) {
			// Samples per 20 ms: 8000 Hz gives 8 × 20 = 160.
			int sampling = codec.getSampleRate()/1000 * 20;
			
			PacketHeader header = new PacketHeader(Integer.parseInt(event), sampling);
			
			int numDtmfPackets = 7;
			
			for (int i = 0; i < numDtmfPackets; i++){
				
				RtpPacket  rtpPacket = newDtmfPacket();
				
				if (i == 0 ) {
			   		rtpPacket.setM(1);
				}
				boolean endBitSet = false;
				// With seven packets, i = 0 to 4 advance seqNumber and i = 5 and 6 reuse it;
				// starting from 100 the SNs are 101, 102, 103, 104, 105, 105, 105.
				if (i <= numDtmfPackets-3){
					seqNumber++;
				}
				
				
				// Only the last two packets pass true to toBytes, while the header's end bit is
				// set from the fifth packet on.
				if (i > numDtmfPackets-3){
					endBitSet = true;
				}				
				if ( i >= numDtmfPackets -3) {
					header.setEndBit(1);
				}
				
				// TS moves with seqNumber, 160 per step at 8000 Hz, so DTMF packets stay on the
				// audio timeline.
				rtpPacket.setTS(sampling * seqNumber);
				rtpPacket.setSN(seqNumber);
			
				byte[] headerBytes = header.toBytes(endBitSet);
			
				rtpPacket.setPayload(headerBytes, headerBytes.length);
			
				try {
					session.getAudioRtpSession().sendRtpPacket(rtpPacket);
				} catch (Exception e) {
					Logger.logger.error("Can not send DTMF-RtpPacket", e);
				}
			}
		} else {
			Logger.logger.info(4,"WARN; telephoneEvent is null");
		}
	}

	@Override
	public synchronized void onJitterBufferPool(RtpPacket rtpPacket) {
		// separated method for streaming RTP engine
		try {
			Logger.logger.debug("RtpAudioStreamer write data: "+rtpPacket.getPayload().length+" pt: "+rtpPacket.getPT());
			seqNumber++;
			long samplesPerPacket;
			try {
				// TS is 20 ms of target-codec samples times the new seqNumber: at 8000 Hz the
				// third packet gets 160 × 3 = 480.
				samplesPerPacket = 20;
				samplesPerPacket *= session.getAudioTranscoder().getTargetCodec().getSampleRate() / 1000;
				rtpPacket.setTS(samplesPerPacket * seqNumber);
				rtpPacket.setSN(seqNumber);
			} catch (IllegalArgumentException e) {
				// When setting TS or SN throws IllegalArgumentException, the count restarts at 0
				// and TS is set to 0 before sending.
				Logger.logger.info(4,"RtpAudioStreamer write drop sentPackets="+seqNumber+" to 0");
				seqNumber = 0;
				rtpPacket.setTS(0);
			}
			session.getAudioRtpSession().sendRtpPacket(rtpPacket);
		} catch (Exception e) {
			Logger.logger.error("Can not send RTP packet", e);
		}
	}
	
	/**
	 * Stops the jitter buffer thread if it is enabled
	 */
	public void stopJitterBuffer(){
		if (jitterBufferEnabled && jitterBuffer != null){
			jitterBuffer.stopBuffer();
		}
	}

	private RtpPacket newDtmfPacket(){
		RtpPacket rtpPacket = newRtpPacket();
		// DTMF packets carry the codec's payload type instead of the audio one.
		rtpPacket.setPT(codec.getPt());
		return rtpPacket;
	}
	/**
	 * Constructor of new RTP packet
	 * @return new RTP packet with the current payload type
	 */
	private RtpPacket newRtpPacket(){
		// Every packet is RTP version 2 with no padding, extension or CSRCs and the fixed SSRC
		// 4321.
		RtpPacket rtpPacket = new RtpPacket();

		rtpPacket.setV(2);
		rtpPacket.setP(0);
		rtpPacket.setX(0);
		rtpPacket.setCC(0);
		rtpPacket.setM(0);
		rtpPacket.setPT(payloadType);
		rtpPacket.setTS(0);
		rtpPacket.setSSRC(4321);

		return rtpPacket;
	}
}
