/*
 * Turns incoming RTP audio into timestamped Flash audio packets for the call's RTMP client.
 * Packets enter through handleRtpPacketEvent and either pass through the optional JitterBuffer or
 * go straight to onJitterBufferPool. From there they reach play, which filters by payload type and
 * either forwards the payload unchanged or decodes it, regroups the PCM into 320-byte frames,
 * re-encodes and sends each frame. A timer started with the first accepted packet hangs up all
 * calls when a whole period passes without media on a sendrecv call. setSupportedPayloads must be
 * called before packets arrive, or every packet is rejected.
 */
package com.norvanix.media.rtp;

import com.norvanix.context.LogContext;
import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.CodecClosedException;
import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.sdk.media.IPayloadType;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.SoftphoneException;

import gov.nist.jrtp.RtpErrorEvent;
import gov.nist.jrtp.RtpListener;
import gov.nist.jrtp.RtpPacket;
import gov.nist.jrtp.RtpPacketEvent;
import gov.nist.jrtp.RtpStatusEvent;
import gov.nist.jrtp.RtpTimeoutEvent;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.LockSupport;

public class RtpAudioPlayer implements RtpListener, JitterBufferListener {
	public static final byte FLASH_SPEEX_HEADER = (byte) 0xB2;
	/**
	 * Bytes of decoded audio per frame handed to the encoder; each frame is stamped as PTIME
	 * milliseconds.
	 */
	private static final int FRAME_SIZE = 320;
	private static final int HALF_FRAME_SIZE = 10;
	private static final int BUFFER_FRAME_SIZE = 320;

	public final static int PTIME = 20;

	private int packetCount = 0;
	private volatile boolean playing = false;
	/**
	 * Set by the packet handler and cleared by the timer thread, so it shows whether any media
	 * came in during the last period.
	 */
	private volatile boolean receivedMedia = false;

	private static long activityTimeoutMs;
	private static boolean activityDetecting;
	private Timer activityTimer;
	private TimerTask activityTask;

	private byte[] pendingFrame = new byte[FRAME_SIZE];
	private int pendingBytes = 0;
	private MediaSession session;
	/**
	 * Reference time for pacing when there is no jitter buffer; it is set when playback starts.
	 */
	private long startTimeNanos = 0;
	private Set<Integer> supportedPayloads;
	private JitterBuffer jitterBuffer;
	private boolean jitterStarted = false;

	private static boolean jitterBufferEnabled = false;
    static {
    	// Examples: "true,10" enables detection with 10000 ms, "false" disables it and keeps 5000
    	// ms, and a non-numeric timeout also falls back to 5000 ms.
    	String res = Config.getInstance().getProperty("rtp_activity_detecting");
    	if(res==null) {
    		activityTimeoutMs = 5000; //by default 5000 ms
    		activityDetecting = true;
    	} else {
    		// format: "<enabled>[,<timeout in seconds>]"
    		String[] parts = res.split(",");
    		if(parts.length==2) {
    			activityDetecting = Boolean.parseBoolean(parts[0]);
    			try {
        			activityTimeoutMs = Long.parseLong(parts[1])*1000;    			
    			} catch (NumberFormatException e) {
					activityTimeoutMs = 5000; 
				}
    		} else {
    			if(parts.length>0) {
        			activityDetecting = Boolean.parseBoolean(parts[0]); 
    			} else {
        			activityDetecting = true; 
    			}
    			activityTimeoutMs = 5000; 
    		}
    	}
    	
    	// Only a value equal to "true", ignoring case, enables the buffer; anything else leaves it
    	// off.
    	String jb = Config.getInstance().getProperty("in_jitter_buffer_enabled");
    	if(jb!=null) {
    		try {
    			jitterBufferEnabled = Boolean.parseBoolean(jb);
    		} catch (Exception e) {
    		}
    	}
		Logger.logger.info("in_jitter_buffer_enabled=" + jitterBufferEnabled);
    }    

	public void setSupportedPayloads(Set<Integer> supportedPayloads) {
		this.supportedPayloads = supportedPayloads;
	}

	public RtpAudioPlayer(MediaSession session) {
		this.session = session;
		Logger.logger.info(4, "RtpAudioPlayer supported payloads: " + supportedPayloads);

		// hangs up all calls when no RTP packet arrived during the last period
		activityTask = new TimerTask() {
			@Override
			public void run() {
				// On each run, if no packet has set receivedMedia since the last run, all calls
				// are hung up. Otherwise the flag is cleared, so the next period needs fresh
				// media. With 5000 ms a packet must arrive in every 5 s window, and nothing
				// happens unless the audio state is sendrecv.
				if(activityDetecting && session.getSipCall().getSdpStateAudio().equals(SdpState.sendrecv)) {
					if(!receivedMedia) {
						Logger.logger.info(4, "RtpAudioPlayer: No media packets from the far end. Hangup all now.");
						try {
							session.getSipCall().getRtmpClient().getSoftphone().hangupAll();
						} catch (SoftphoneException e) {
							Logger.logger.error("Can not hangup calls", e);
						}
					} else {
						receivedMedia = false;
					}
				}
			}
		};
		// The buffer thread is created here but only started by the first received packet.
		if(jitterBufferEnabled) {
			jitterBuffer = new JitterBuffer(this);
			jitterBuffer.setName("Acme-JitterBuffer-Player-"+session.getAudioPort());
		}

	}

	/**
	 * Cancelling the timer stops the hang-up checks, and stopping the jitter thread also logs its
	 * drop statistics.
	 */
	public synchronized void stop() {
		Logger.logger.info(4, "RtpAudioPlayer.stop()");
		playing = false;
		if(activityTimer!=null) {
			activityTimer.cancel();
			activityTimer = null;
		}
		if(jitterBufferEnabled) {
			if(jitterBuffer!=null) {
				jitterBuffer.stopBuffer();
			}
		}
		Logger.logger.info(4, "RtpAudioPlayer has been stoped success");
	}

	public void play(byte[] data, int pt, int m) {
		try 
		{
			if(session.getRtpAudioPlayerTranscoder()==null) {
				Logger.logger.debug("MediaSession.getRtpAudioPlayerTranscoder() is NULL");
				return;
			}						
			Logger.logger.debug("play " + data.length + " pt: " + pt + " mark " + m);
			
			// A null set rejects every packet.
			if(supportedPayloads==null || !supportedPayloads.contains(pt)) {
				Logger.logger.info(4, "Unsupported payload type for playing: "+pt);
				return;
			}

			// The packet that switches playing on only starts the clock and the activity timer;
			// its payload is not passed on.
			if(!playing) {
				playing = true;
				startTimeNanos = System.nanoTime();
				try {
					if(activityTimer==null) {
						activityTimer = new Timer("Acme-RtpActivityTimer-"+session.getAudioPort());
						// The first check comes after one full period, then once per period.
						activityTimer.schedule(activityTask, activityTimeoutMs, activityTimeoutMs);
					}
				} catch(Throwable e) {
				}
			} else {
				session.setPayloadType(pt);
				
				AudioTranscoder encoder = session.getRtpAudioPlayerTranscoder();				
				// Equal codecs forward the payload as is; it is decoded only to feed the call
				// recorder.
				if(encoder.isCodecsEqual()) {
					Logger.logger.debug("Codecs equals, play2flash: " + encoder.getSourceCodec() + " -> " + encoder.getTargetCodec());
					if(session.getCallRecorder() != null) {
						byte[] decoded = session.getRtpAudioPlayerTranscoder().decode(data);
						recordAudio(session.getRtpAudioPlayerTranscoder().preprocess(decoded));
					}
					sendToFlash(data);
				} else {
					// Examples: 12 bytes play as 10 then 2, and 30 bytes as three 10-byte pieces;
					// lengths other than 2, 12, 20 and 30 play nothing.
					if(pt==IPayloadType.G729) {
						// G.729 is split into 10 byte frames and a 2 byte tail
						Logger.logger.debug("payload: " + data.length + " mark="+m);
						byte[] payload = null;
						if(data.length==2) {
							playPayload(data);
						} else if(data.length==12) {
							payload = new byte[10];
							System.arraycopy(data, 0, payload, 0, 10);
							playPayload(payload);
							payload = new byte[2];
							System.arraycopy(data, 10, payload, 0, 2);
							playPayload(payload);
						} else if(data.length==20) {
							payload = new byte[10];
							System.arraycopy(data, 0, payload, 0, 10);
							playPayload(payload);
							payload = new byte[10];
							System.arraycopy(data, 10, payload, 0, 10);
							playPayload(payload);
						} else if(data.length==30) {
							payload = new byte[10];
							System.arraycopy(data, 0, payload, 0, 10);
							playPayload(payload);
							payload = new byte[10];
							System.arraycopy(data, 10, payload, 0, 10);
							playPayload(payload);
							payload = new byte[10];
							System.arraycopy(data, 20, payload, 0, 10);
							playPayload(payload);
						}
					} else {
						playPayload(data);
					}
				}				
			}
		} catch(Exception e) {
			Logger.logger.error(e);
		}
	}
	
	private void recordAudio(byte[] data) {
		if(session.getCallRecorder() != null) {
			try {
				session.getCallRecorder().writeInbound(data);
			} catch (IOException e) {
				Logger.logger.error("Can not record call", e);
			}
		}
	}

	/**
	 * Holds up to three frames (960 bytes) of decoded audio not yet played; bufferedBytes counts
	 * them.
	 */
	private ByteBuffer payloadBuffer = ByteBuffer.allocate(FRAME_SIZE * 3);
	private int bufferedBytes = 0;

	/**
	 * Decoded bytes are appended, then the buffer is flipped for reading and drained in whole
	 * frames, and any remainder is compacted back to the front for the next call. Example: two
	 * payloads decoding to 160 bytes each give no frame after the first and one 320-byte frame
	 * after the second.
	 */
	void playPayload(byte[] payload) {
		Logger.logger.debug("playPayload " + payload.length);

		byte[] decoded;
		try {
			decoded = session.getRtpAudioPlayerTranscoder().decode(payload);
		} catch(CodecClosedException e) {
			Logger.logger.info(4, "Codec already closed");
			return;
		}

		try {
			payloadBuffer.put(decoded, 0, decoded.length);
			bufferedBytes += decoded.length;
		} catch(BufferOverflowException bo) {
			// The failing put writes nothing, and everything already buffered is discarded as
			// well.
			Logger.logger.info(4, "Buffer of audio player is full");
			//Clear buffer
			payloadBuffer.clear();
			bufferedBytes = 0;
			return;
		}
		payloadBuffer.flip();

		// play whole frames, keep the rest for the next payload
		while(bufferedBytes - FRAME_SIZE >= 0) {
			byte[] frame = new byte[FRAME_SIZE];
			payloadBuffer.get(frame);
			bufferedBytes -= FRAME_SIZE;
			play(frame);
		}
		if(bufferedBytes > 0) {
			payloadBuffer.compact();
		} else {
			payloadBuffer.clear();
		}
	}

	/**
	 * The preprocessed PCM is recorded before encoding, so the recording holds decoded audio
	 * rather than the Flash codec's output.
	 */
	public void play(byte[] data) {
		byte[] pcm = session.getRtpAudioPlayerTranscoder().preprocess(data);

		recordAudio(pcm);
		byte[] encoded = session.getRtpAudioPlayerTranscoder().encode(pcm);
		sendToFlash(encoded);
	}

	private void sendToFlash(byte[] data) {
		byte[] output = new byte[data.length + 1];
		
		MediaCodec codec = session.getRtpAudioPlayerTranscoder().getTargetCodec();
		int flashFormatType = codec.getSwfBitsAudioType();
		if(flashFormatType == -1) {
			Logger.logger.info("Unknown swfBitsAudioType for codec: " + codec.getName());
		}
		
		// Flash audio tag header: sound format in the upper four bits
		output[0] = (byte)((flashFormatType << 4) + 2);
		System.arraycopy(data, 0, output, 1, data.length);
		
		packetCount++;

		// The counter is incremented first, so the first packet is stamped 20 ms and the 50th 1000
		// ms.
		long time = packetCount*PTIME;
		session.getSipCall().getRtmpClient().playAudio(session.getSipCall().getId(), output, time);
		
		if(!jitterBufferEnabled) {
			// pace playback to real time
			long delay = startTimeNanos + time*1000000 - System.nanoTime();
			if(delay > 0) {		
				Logger.logger.debug("TIME DELAY IN: " + delay);
				LockSupport.parkNanos(delay);
			}
		}
	}

	@Override
	public void handleRtpErrorEvent(RtpErrorEvent errorEvent) {
		Logger.logger.error("RtpAudioPlayer handleRtpErrorEvent", errorEvent.getCause());
	}

	@Override
	public void handleRtpPacketEvent(RtpPacketEvent packetEvent) {
		LogContext.putSipCall(session.getSipCall());
		Logger.logger.debug("RtpAudioPlayer handleRtpPacketEvent data" + packetEvent.getRtpPacket().getPayload().length + " pt="+packetEvent.getRtpPacket().getPT());
		// Held calls return before receivedMedia is set, so their packets do not count as
		// activity.
		if(session.getSipCall().getState() == SoftphoneCallState.HOLD){
			Logger.logger.debug("State of call is hold");
			return;
		}
		this.receivedMedia = true;
		
		RtpPacket rtpPacket = packetEvent.getRtpPacket();
		// The thread is started only once, on the first packet, since a thread cannot be started
		// twice.
		if(!jitterStarted) {
			if(jitterBufferEnabled) {
				jitterBuffer.start();
			}
			jitterStarted = true;
		}
		if(jitterBufferEnabled) {
			jitterBuffer.enqueue(rtpPacket);
		} else {
			onJitterBufferPool(rtpPacket);
		}
	}

	@Override
	public void handleRtpStatusEvent(RtpStatusEvent statusEvent) {
	}

	@Override
	public void handleRtpTimeoutEvent(RtpTimeoutEvent timeoutEvent) {
	}

	/**
	 * Called by the jitter buffer thread, or directly by the packet handler when the buffer is
	 * off.
	 */
	@Override
	public void onJitterBufferPool(RtpPacket rtpPacket) {
		play(rtpPacket.getPayload(), rtpPacket.getPT(), rtpPacket.getM());
	}
}
