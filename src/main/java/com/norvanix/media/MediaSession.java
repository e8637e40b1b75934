package com.norvanix.media;

import com.norvanix.media.codec.CodecManager;
import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.codec.NullCodec;
import com.norvanix.media.codec.audio.AudioCodec;
import com.norvanix.media.codec.audio.dtmf.TelephoneEventCodec;
import com.norvanix.media.codec.audio.speex.SpeexCodec;
import com.norvanix.media.resolution.VideoResolution;
import com.norvanix.media.rtp.CallRecorder;
import com.norvanix.media.rtp.RtpAudioPlayer;
import com.norvanix.media.rtp.RtpAudioStreamer;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.rtp.RtpVideoPlayer;
import com.norvanix.media.rtp.RtpVideoStreamer;
import com.norvanix.media.sdp.SdpCreator;
import com.norvanix.media.session.MediaSessionException;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sip.call.SipCall;

import gov.nist.jrtp.RtpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

/**
 * The media of one call: its audio and video RTP sessions and message port, the SDP it offers or
 * answers, the far end's SDP it applies, and the players and streamers that carry the media
 * between RTP and the call's RTMP client.
 */
public class MediaSession {
	private static final MediaCodec TELEPHONE_EVENT = new TelephoneEventCodec();
	/** The next port to try, shared by all sessions so that they do not take the same ports. */
	private static int portCursor;

	/**
	 * Our video direction in the last SDP made by createSdp.
	 */
	public SdpState sdpStateVideo;

	private final SipCall sipCall;
	private final String localAddress;
	private final RtpSession audioRtpSession;
	private final RtpSession videoRtpSession;
	private final int messagePort;
	private final MsrpSession msrpSession;
	private final RtpAudioPlayer audioPlayer;
	private final RtpAudioStreamer audioStreamer;
	private volatile RemoteSdpInfo remoteSdpInfo;
	private volatile AudioTranscoder playerTranscoder;
	private volatile AudioTranscoder audioTranscoder;
	private MediaCodec flashCodec;
	private RtpVideoPlayer videoPlayer;
	private volatile RtpVideoStreamer videoStreamer;
	private volatile CallRecorder callRecorder;
	private volatile VideoResolution playerVideoResolution = VideoResolution.DEFAULT;
	private volatile boolean started;
	private boolean stopped;

	/**
	 * Binds the audio and video RTP sessions and picks the message port, all from the setting
	 * "ip" and the range media_port_from..media_port_to.
	 */
	public MediaSession(SipCall sipCall) throws MediaSessionException {
		this.sipCall = sipCall;
		localAddress = Config.getInstance().getProperty("ip");
		audioRtpSession = (RtpSession) bind(true);
		videoRtpSession = (RtpSession) bind(true);
		messagePort = (Integer) bind(false);
		msrpSession = new MsrpSession(localAddress, messagePort);
		audioPlayer = new RtpAudioPlayer(this);
		audioStreamer = new RtpAudioStreamer(this);
		audioRtpSession.addRtpListener(audioPlayer);
	}

	/**
	 * @return an RtpSession on the next free even port of the range when rtp, else the number of
	 *         the next even port of the range free for TCP
	 */
	private Object bind(boolean rtp) throws MediaSessionException {
		int from = Integer.parseInt(Config.getInstance().getProperty("media_port_from").trim());
		int to = Integer.parseInt(Config.getInstance().getProperty("media_port_to").trim());
		from += from % 2;
		try {
			InetAddress address = InetAddress.getByName(localAddress);
			for (int i = from; i <= to; i += 2) {
				int port;
				synchronized (MediaSession.class) {
					port = portCursor >= from && portCursor <= to ? portCursor : from;
					portCursor = port + 2;
				}
				try {
					if (rtp) {
						return new RtpSession(address, port);
					}
					new ServerSocket(port, 1, address).close();
					return port;
				} catch (IOException e) {
					Logger.logger.info(4, "MediaSession: port " + port + " is in use");
				}
			}
		} catch (UnknownHostException e) {
			throw new MediaSessionException("Unknown local address " + localAddress, e);
		}
		throw new MediaSessionException("No free port in " + from + ".." + to);
	}

	public SipCall getSipCall() {
		return sipCall;
	}

	/**
	 * @return the call's SIP Call-ID
	 */
	public String getId() {
		return sipCall.getId();
	}

	/**
	 * @return the setting "ip"
	 */
	public String getLocalAddress() {
		return localAddress;
	}

	public int getAudioPort() {
		return audioRtpSession.getLocalPort();
	}

	public int getVideoPort() {
		return videoRtpSession.getLocalPort();
	}

	public int getMessagePort() {
		return messagePort;
	}

	public RtpSession getAudioRtpSession() {
		return audioRtpSession;
	}

	public MsrpSession getMsrpSession() {
		return msrpSession;
	}

	/**
	 * @return the far end's SDP last applied by initRemoteSdp, null before
	 */
	public RemoteSdpInfo getRemoteSdpInfo() {
		return remoteSdpInfo;
	}

	/**
	 * @return the transcoder of the audio played to the client: RTP codec to Flash codec
	 */
	public AudioTranscoder getRtpAudioPlayerTranscoder() {
		return playerTranscoder;
	}

	/**
	 * @return the transcoder of the client's audio sent over RTP: Flash codec to RTP codec
	 */
	public AudioTranscoder getAudioTranscoder() {
		return audioTranscoder;
	}

	/**
	 * @return the call's recorder; null when the setting "record" is unset or empty, or its files could not be opened
	 */
	public CallRecorder getCallRecorder() {
		return callRecorder;
	}

	/**
	 * Our SDP: an offer of every configured codec when outgoing (or when there is no offer of the
	 * far end to answer), else the answer to the far end's offer. A null direction leaves its
	 * section out.
	 */
	public SessionDescription createSdp(Boolean outgoing, SdpState audio, SdpState video, SdpState message) throws SdpException {
		sdpStateVideo = video;
		return new SdpCreator(this).createSdp(outgoing || remoteSdpInfo == null ? null : remoteSdpInfo.getAudioCodecs(), audio, video, message);
	}

	/**
	 * Applies the far end's SDP: where RTP goes, the audio codec and its transcoders and, for a
	 * video call, video. Comes before or after start(), and again on a re-INVITE.
	 *
	 * @param answer true when sdp answers our offer
	 * @throws MediaSessionException when sdp can not be read, or is an offer whose audio has none of our codecs
	 */
	public synchronized void initRemoteSdp(String sdp, boolean answer) throws MediaSessionException {
		RemoteSdpInfo info;
		try {
			info = new RemoteSdpInfo(sdp);
		} catch (Exception e) {
			throw new MediaSessionException("Can not read the remote SDP", e);
		}
		MediaCodec codec = CodecManager.getInstance().chooseCodec(info.getAudioCodecs(), answer);
		if (codec instanceof NullCodec && info.audioAddress != null && !answer) {
			throw new MediaSessionException("No audio codec of the offer is ours: " + info.getAudioCodecs());
		}
		remoteSdpInfo = info;
		if (info.audioAddress != null) {
			audioRtpSession.setRemoteAddress(info.audioAddress, info.audioPort);
		}
		if (!(codec instanceof NullCodec)) {
			initAudio(codec);
		}
		if (Config.VIDEO_ENABLED && info.videoAddress != null) {
			videoRtpSession.setRemoteAddress(info.videoAddress, info.videoPort);
			codec = CodecManager.getInstance().chooseCodec(info.getVideoCodecs(), answer);
			if (videoPlayer == null && !(codec instanceof NullCodec)) {
				RtpVideoConfig videoConfig = new RtpVideoConfig(this, videoRtpSession, codec, info.getVideoFormats().get(codec.getPt()));
				videoPlayer = new RtpVideoPlayer(sipCall.getRtmpClient(), this);
				videoPlayer.initTranscoder(videoConfig);
				videoStreamer = new RtpVideoStreamer(videoConfig);
				videoRtpSession.addRtpListener(videoPlayer);
			}
		}
	}

	/**
	 * The Flash codec is the RTP codec where Flash plays it (Speex wideband, PCMU, PCMA) and
	 * speex_g711_speex_transcoding is not "true", else Speex wideband.
	 */
	private void initAudio(MediaCodec codec) {
		flashCodec = codec.getSwfBitsAudioType() != -1 && !"true".equals(Config.getInstance().getProperty("speex_g711_speex_transcoding")) ? codec : new SpeexCodec();
		AudioTranscoder player = playerTranscoder;
		AudioTranscoder streamer = audioTranscoder;
		playerTranscoder = new AudioTranscoder(codec, flashCodec);
		audioTranscoder = new AudioTranscoder(flashCodec, codec);
		close(player);
		close(streamer);
		audioStreamer.setPayloadType(codec.getPt());
		Set<Integer> payloads = new HashSet<Integer>();
		for (MediaCodec remote : remoteSdpInfo.getAudioCodecs()) {
			if (TELEPHONE_EVENT.equals(remote)) {
				audioStreamer.setCodec((AudioCodec) remote);
			} else {
				payloads.add(remote.getPt());
			}
		}
		audioPlayer.setSupportedPayloads(payloads);
		sipCall.getRtmpClient().notifyAudioCodec(flashCodec.getName());
	}

	private static void close(AudioTranscoder transcoder) {
		if (transcoder != null) {
			transcoder.close();
		}
	}

	/**
	 * The player reports each packet's payload type: when it is another codec of the far end
	 * than the one played, the player's transcoder follows it.
	 */
	public synchronized void setPayloadType(int pt) {
		AudioTranscoder current = playerTranscoder;
		if (current == null || current.getSourceCodec().getPt() == pt) {
			return;
		}
		for (MediaCodec codec : remoteSdpInfo.getAudioCodecs()) {
			if (codec.getPt() == pt && !TELEPHONE_EVENT.equals(codec)) {
				Logger.logger.info(4, "MediaSession: the far end now sends " + codec);
				playerTranscoder = new AudioTranscoder(codec, flashCodec);
				current.close();
				return;
			}
		}
	}

	/**
	 * Keeps the size the incoming video turned out to have; a null one is unchanged.
	 */
	public void updateVideoResolution(VideoResolution player, VideoResolution streamer) {
		if (player != null) {
			playerVideoResolution = player;
		}
		Logger.logger.info(4, "MediaSession video resolution: player " + playerVideoResolution + ", streamer " + streamer);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Starts the recorder when "record" is set, the client's streams, and the receiving of RTP.
	 * Does nothing once started or stopped.
	 */
	public synchronized void start() {
		if (started || stopped) {
			return;
		}
		String record = Config.getInstance().getProperty("record");
		if (record != null && record.length() != 0) {
			CallRecorder recorder = new CallRecorder(sipCall);
			callRecorder = recorder.startRecording() ? recorder : null;
		}
		sipCall.getRtmpClient().streamStart(getId());
		started = true;
		audioRtpSession.receiveRTPPackets();
		videoRtpSession.receiveRTPPackets();
	}

	/**
	 * Stops players, streamers, transcoders, RTP sessions, the recorder and the client's streams.
	 * Only the first call does anything.
	 */
	public synchronized void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		started = false;
		audioPlayer.stop();
		audioStreamer.stopJitterBuffer();
		audioRtpSession.stopRtpPacketReceiver();
		videoRtpSession.stopRtpPacketReceiver();
		if (videoPlayer != null) {
			videoPlayer.stop();
			videoStreamer.close();
		}
		close(playerTranscoder);
		close(audioTranscoder);
		if (callRecorder != null) {
			try {
				if (flashCodec != null) {
					callRecorder.setSampleRate(flashCodec.getSampleRate());
				}
				callRecorder.stopRecording();
			} catch (Exception e) {
				Logger.logger.error("Can not finish the recording of call " + getId(), e);
			}
		}
		sipCall.getRtmpClient().streamAudioStop(getId());
		sipCall.getRtmpClient().streamVideoStop(getId());
	}

	/**
	 * Sends the client's audio over RTP once started.
	 *
	 * @param flvTag an FLV audio tag body: its first byte (the sound format) is dropped
	 */
	public void writeAudio(byte[] flvTag, int length, long ts) {
		if (started && length > 1) {
			audioStreamer.writeAudio(Arrays.copyOfRange(flvTag, 1, length), ts);
		}
	}

	/**
	 * Sends the client's video over RTP once started, when the call has video.
	 *
	 * @param flvTag an FLV video tag body
	 */
	public void writeVideo(byte[] flvTag, int length, long ts) {
		RtpVideoStreamer streamer = videoStreamer;
		if (started && streamer != null) {
			streamer.writeVideo(Arrays.copyOf(flvTag, length), ts);
		}
	}

	/**
	 * Sends a digit (0-9, *, #, A-D) as RFC 2833 telephone events.
	 */
	public void sendDtmf(String digit) {
		int event = "0123456789*#ABCD".indexOf(digit.toUpperCase());
		if (digit.length() != 1 || event < 0) {
			Logger.logger.info("MediaSession: no DTMF event for " + digit);
			return;
		}
		audioStreamer.sendDtmf(String.valueOf(event));
	}
}
