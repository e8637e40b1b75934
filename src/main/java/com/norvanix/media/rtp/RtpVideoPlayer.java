package com.norvanix.media.rtp;

import com.norvanix.context.LogContext;
import com.norvanix.media.MediaSession;
import com.norvanix.media.resolution.VideoResolution;
import com.norvanix.media.rtp.depacketizer.AccessUnit;
import com.norvanix.media.rtp.depacketizer.H264Config;
import com.norvanix.media.rtp.depacketizer.H264Depacketizer;
import com.norvanix.media.transcoder.video.TranscoderConfig;
import com.norvanix.media.transcoder.video.TranscoderResult;
import com.norvanix.media.transcoder.video.VideoTranscoder;
import com.norvanix.media.transcoder.video.VideoTranscoderFactory;
import com.norvanix.media.transcoder.video.exception.TranscodeException;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.jrtp.RtpErrorEvent;
import gov.nist.jrtp.RtpListener;
import gov.nist.jrtp.RtpPacket;
import gov.nist.jrtp.RtpPacketEvent;
import gov.nist.jrtp.RtpStatusEvent;
import gov.nist.jrtp.RtpTimeoutEvent;

import java.io.ByteArrayOutputStream;

/**
 * Handles incoming RTP packets, sends appropriate data to RTMP client
 */
public class RtpVideoPlayer implements RtpListener {
	/**
	 * RTMP client to send data
	 * @see IRtmpClient
	 */
	private IRtmpClient rtmpClient;
	private long packetCount = 0;
	private static byte interFrameHeader = 0x22;
	private static byte keyFrameHeader = 0x12;
	
	/**
	 * Transcoder will be used by Packet Listener
	 * @see VideoTranscoder
	 */
	private VideoTranscoder transcoder;

	/**
	 * Corresponding media session
	 * @see MediaSession
	 */
	private MediaSession session;

	/**
	 * Will extract H264 NAL Units from RTP packets
	 * @see H264Depacketizer
	 */
	private H264Depacketizer payloadParser;

	/**
	 * H264 Frame configuration information
	 * @see H264Config
	 */
    private H264Config frameConfig;
    
    /**
     * RTP timestamp of the call's first video packet, -1 before it
     */
    private long firstTimestamp = -1;

    /**
     * H263: the payloads of the picture gathered so far
     */
    private final ByteArrayOutputStream picture = new ByteArrayOutputStream();

    private boolean resolutionDetected = false;
    private static boolean detectResolution = true;

    static{
        String detectResolutionString = Config.getInstance().getProperty("video_resolution_detecting");

        try {
            if (detectResolutionString != null && detectResolutionString.length() != 0) {
                detectResolution = Boolean.parseBoolean(detectResolutionString);
            }
        } catch (Exception ignored) {
        }
    }
	     
	/**
	 * {@link IRtmpClient} and session will be saved for future work,
	 * {@link H264Depacketizer} will be instantiated here
	 * @param rtmpClient - RTMP client
	 * @param session - media session to attach 
	 */
	public RtpVideoPlayer(IRtmpClient rtmpClient, MediaSession session) {
		this.rtmpClient = rtmpClient;
		this.payloadParser = new H264Depacketizer();
		this.session = session;
        this.isFirstPacket = true;
	}

	/**
	 * Creates the transcoder from the codec to FLV
	 * @param config - video configuration
	 * @see RtpVideoConfig
	 */
	public void initTranscoder(RtpVideoConfig config) {
		frameConfig = new H264Config(config.getCodec());
		
		TranscoderConfig transcoderConfig = new TranscoderConfig(
			config.getCodec().getName(),
			"FLV",
			config.getPlayerVideoResolution().getWidth(),
			config.getPlayerVideoResolution().getHeight(),
			config.getMpi()
		);
		Logger.logger.info(4,"RtpVideoPlayer transcoderConfig: "+transcoderConfig);
		transcoder = VideoTranscoderFactory.create(transcoderConfig);
	}
	
	/**
	 * Close transcoder
	 */
	public void stop() {
		if (transcoder != null) {
			transcoder.close();
		}
	}
	
	
	@Override
	public void handleRtpErrorEvent(RtpErrorEvent errorEvent) {
		LogContext.putSipCall(this.session.getSipCall());
	}

	@Override
	public void handleRtpPacketEvent(RtpPacketEvent event) {
		LogContext.putSipCall(this.session.getSipCall());
		try {
			if (transcoder == null) {
				Logger.logger.info(4,"Transcoder not ready...");
				return;
			}

			// extract from RTP Packet Event
			RtpPacket rtpPacket = event.getRtpPacket();

			Logger.logger.debug("<<< length " + rtpPacket.getPayload().length + " pt "+rtpPacket.getPT());
			
			byte[] data  = rtpPacket.getPayload();
			
			packetCount++;
			if (firstTimestamp < 0) {
				firstTimestamp = rtpPacket.getTS();
			}
			// 90 kHz from the first video packet
			long timestamp = (rtpPacket.getTS() - firstTimestamp) & 0xFFFFFFFFL;

			// there is no need in transcoding, just send raw to Flash
			if (!transcoder.needTranscoding()) {
				rtmpClient.playVideo(session.getSipCall().getId(), data, rtpPacket.getTS());
				return;
			}

			// the packet is sent in H264
			if ("H264".equals(transcoder.getTranscoderConfig().getFrom())) {
				// extract from RTP payload
				AccessUnit frame = payloadParser.depacketize(frameConfig, rtpPacket);

				
				// send H264 to the player without transcoding
				if (!Boolean.parseBoolean(Config.getInstance().getProperty("force_h264_to_sorenson")) && this.rtmpClient.getRtmpClientConfig().getMajorMinorPlayerVersion() < 110) {
					if (frame != null && frameConfig.getConfig() != null) {
						if (isFirstPacket) {
	                        byte[] avcConfig = frameConfig.getConfig();
	                        byte[] configTag = new byte[avcConfig.length + 5];
	                        System.arraycopy(avcConfig, 0, configTag, 5, avcConfig.length);
	                        configTag[0] = 0x17;
	                        configTag[1] = 0;
	                        configTag[2] = 0;
	                        configTag[3] = 0;
	                        configTag[4] = 0;
	                        rtmpClient.playVideo(session.getSipCall().getId(), configTag, frame.getTimestamp());
							isFirstPacket = false;
						}
						
						frame.send(frameConfig, session.getSipCall());
					}
					if (detectResolution) {
	                    if (!resolutionDetected) {
	                        Logger.logger.info("enableDetectingOfIncomingVideoStreamResolution: " + detectResolution);
	                        
	                        int width = frameConfig.getWidth();
	                        int height = frameConfig.getHeight();
	                        if (width !=0 && height!=0) {
	                            session.updateVideoResolution(new VideoResolution(width, height),null);
	                            resolutionDetected = true;
	                        }
	                    }
	                } else {
	                    if (!resolutionDetected) {
	                        session.updateVideoResolution(VideoResolution.DEFAULT,null);
	                        resolutionDetected = true;
	                    }
	                }
					return;
				}

				if (frame == null || frameConfig.getConfig() == null) {
					return;
				}

				// extract necessary data for transcoder
				if (isFirstPacket) {
					transcoder.setExtraData(frameConfig.getConfig());
					
					int width = frameConfig.getWidth();
					int height = frameConfig.getHeight();
					
					transcoder.setVideoResolutions(width, height);
					session.updateVideoResolution(new VideoResolution(width, height),null);
					isFirstPacket = false;

				}
				
				byte[] frameData = frame.getData();
				
				// replace each 4-byte NAL unit length with a start code
				int frameLength = 0;
				for (int i = 0; i < frameData.length; i += 4 + frameLength) {
					frameLength = ((frameData[i] & 0xFF) << 24)
						+ ((frameData[i + 1] & 0xFF) << 16)
						+ ((frameData[i + 2] & 0xFF) << 8)
						+ (frameData[i + 3] & 0xFF);
					
					frameData[i+0] = 0;
					frameData[i+1] = 0;
					frameData[i+2] = 0;
					frameData[i+3] = 1;
				}

				sendTranscoded(frameData, timestamp);
			} else {
				// the marker bit ends a picture
				byte[] payload = stripRtpHeader(data);
				picture.write(payload, 0, payload.length);
				if (rtpPacket.getM() == 1) {
					sendTranscoded(picture.toByteArray(), timestamp);
					picture.reset();
				}
			}

		} catch (TranscodeException e) {
			Logger.logger.info(4,"Video has been closed!");
		} catch (Throwable e) {
			Logger.logger.error(e);
		}
	}

	private void sendTranscoded(byte[] data, long timestamp) throws TranscodeException {
		TranscoderResult res = transcoder.transcode(data, timestamp);
		if (res == null) {
			Logger.logger.error("TranscoderResult is null");
			return;
		}
		byte[][] sparkPackets = res.data;
		
		if (null == sparkPackets){
			Logger.logger.debug("<<< sparkPackets is null");
			return;
		}
		
		for (byte[] sparkPacket : sparkPackets) {
			if (null == sparkPacket) {
				Logger.logger.debug("<<< sparkPacket is null");
				return;
			}
			Logger.logger.debug("<<< sparkPacket length - "+sparkPacket.length);
			
			if (0 != sparkPacket.length) {
				setFlashHeader(sparkPacket);
			}else{
				continue;
			}
		
			rtmpClient.playVideo(session.getSipCall().getId(), sparkPacket, res.timestamp);
		}
	}

	void setFlashHeader(byte[] sparkPacket) {
		if (sparkPacket[0] == 0x01) {
			sparkPacket[0] = keyFrameHeader;
		} else if (sparkPacket[0] == 0x02) {
			sparkPacket[0] = interFrameHeader;
		}
	}

	private byte[] stripRtpHeader(byte[] packetData) {
		byte b0 = packetData[0];
		int len;
		// the two highest bits of the first byte select the payload header length
		if (((b0 & 0x80) >> 7) == 0){
			len = RtpVideoStreamer.shortHeaderLength;
		} else if (((b0 & 0x40) >> 6) == 0) {
			len = RtpVideoStreamer.mediumHeaderLength;
		} else {
			len = RtpVideoStreamer.longHeaderLength;
		}
		Logger.logger.debug("rtp_payload_header_length: "+ len);
		byte[] outData = new byte[packetData.length - len];
		System.arraycopy(packetData, len, outData, 0, outData.length);
		return outData;
	}

	@Override
	public void handleRtpStatusEvent(RtpStatusEvent statusEvent) {
	}

	@Override
	public void handleRtpTimeoutEvent(RtpTimeoutEvent timeoutEvent) {
	}

    protected boolean isFirstPacket;
}
