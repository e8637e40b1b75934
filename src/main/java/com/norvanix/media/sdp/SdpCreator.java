/*
 * Builds the local SDP for a call from MediaSession state. createSdp sets origin and connection
 * from the local address, the session name from the user_agent property, and one time description.
 * It then adds audio, video (only when Config.VIDEO_ENABLED) and MSRP message media, skipping any
 * whose state is null and giving each the same connection. An offer lists every configured codec,
 * while an answer picks one codec from the remote SDP info and echoes its remote format
 * parameters. Each media section ends with its direction attribute.
 */
package com.norvanix.media.sdp;

import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.CodecManager;
import com.norvanix.media.codec.MediaCodec;
import com.norvanix.media.codec.NullCodec;
import com.norvanix.media.codec.audio.speex.SpeexCodec;
import com.norvanix.media.format.Format;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.core.NameValue;
import gov.nist.javax.sdp.fields.AttributeField;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.Time;

public class SdpCreator {

	private MediaSession session;

	public SdpCreator(MediaSession session) {
		this.session = session;
	}

	/**
	 * A null codec list marks an offer; any other value marks an answer, whose codec comes from
	 * the session's remote SDP info rather than from this list.
	 */
	public SessionDescription createSdp(List<MediaCodec> initAudioCodecs, SdpState audioSdpState, SdpState videoSdpState, SdpState messageSdpState) throws SdpException {
		boolean outgoing = initAudioCodecs==null;
		
		SessionDescription sessionDescription = SdpFactory.getInstance().createSessionDescription();

		sessionDescription.setVersion(SdpFactory.getInstance().createVersion(0));
		// The origin uses a fixed user name, session id 0 and the current time in milliseconds as
		// its version.
		sessionDescription.setOrigin(SdpFactory.getInstance().createOrigin("Acme", 0, new Date().getTime(), "IN", "IP4", session.getLocalAddress()));
		sessionDescription.setSessionName(SdpFactory.getInstance().createSessionName(Config.getInstance().getProperty("user_agent")));
		Connection connection = SdpFactory.getInstance().createConnection(session.getLocalAddress());
		sessionDescription.setConnection(connection);

		Time time = SdpFactory.getInstance().createTime();
		Vector<Time> times = new Vector<Time>();
		times.add(time);
		sessionDescription.setTimeDescriptions(times);
		
		Vector<MediaDescription> mediaDescriptions = new Vector<MediaDescription>();
		
		MediaDescription audioMediaDescription = createAudioMedia(audioSdpState, outgoing);
		if(audioMediaDescription!=null) {
			audioMediaDescription.setConnection(connection);
			mediaDescriptions.add(audioMediaDescription);
		}
		Logger.logger.info("Config.VIDEO_ENABLED: "+Config.VIDEO_ENABLED);
		if(Config.VIDEO_ENABLED) {
			MediaDescription videoMediaDescription = createVideoMedia(videoSdpState, outgoing);
			if(videoMediaDescription!=null) {
				videoMediaDescription.setConnection(connection);
				mediaDescriptions.add(videoMediaDescription);
			}
		}
		MediaDescription messageMediaDescription = createMessageMedia(messageSdpState, outgoing);
		if(messageMediaDescription!=null) {
			messageMediaDescription.setConnection(connection);
			mediaDescriptions.add(messageMediaDescription);
		}
		sessionDescription.setMediaDescriptions(mediaDescriptions);


		return sessionDescription;
	}

	private MediaDescription createAudioMedia(SdpState audioSdpState, Boolean outgoing) throws SdpException {
		if(audioSdpState==null) return null;
		
		Vector<AttributeField> audioAttributes = new Vector<AttributeField>();
		
		List<MediaCodec> audioCodecs = CodecManager.getInstance().getAudioCodecs();
		MediaCodec mediaCodec = null;
		Vector<String> staticRtpAvpAudioTypes = new Vector<String>();
		// Only the exact string "true" enables this, and it removes Speex from the offered list.
		final boolean isSpeexLikeTranscoding = "true".equals(Config.getInstance().getProperty("speex_g711_speex_transcoding"));
		Logger.logger.info(4, "SdpCreator create: audioCodecs: "+audioCodecs);
		if(outgoing) {
			for(MediaCodec ec:audioCodecs) {
				if(ec.equals(new SpeexCodec()) && isSpeexLikeTranscoding) continue;
				staticRtpAvpAudioTypes.add(ec.getPt()+"");
			}
		} else {
			List initAudioCodecs = session.getRemoteSdpInfo().getAudioCodecs();
			// When chooseCodec yields a NullCodec, no payload type is listed and no rtpmap is
			// written. Unlike video, the audio section is still returned.
			mediaCodec = CodecManager.getInstance().chooseCodec(initAudioCodecs, outgoing).clone();
			if(!(mediaCodec instanceof NullCodec))
				staticRtpAvpAudioTypes.add(mediaCodec.getPt()+"");
		}
		MediaDescription mediaDescription = SdpFactory.getInstance().createMediaDescription("audio", session.getAudioPort(), 1, "RTP/AVP", staticRtpAvpAudioTypes.toArray(new String[0]));
		{
			AttributeField attribute = new AttributeField();
			attribute.setName("ptime");
			attribute.setValue("20");
			audioAttributes.add(attribute);
		}
		if(mediaCodec!=null && !(mediaCodec instanceof NullCodec)) {
			// In an answer the fmtp line echoes the remote formats registered under the chosen
			// payload type.
			List<Format> remoteFormats = session.getRemoteSdpInfo().getAudioFormats().get(mediaCodec.getPt());
			writeRtpMapWithFormats(mediaCodec, remoteFormats, audioAttributes);
		} else {
			for(String rtpType:staticRtpAvpAudioTypes)
			{
				// In an offer each listed payload type is looked up again to write its rtpmap and
				// fmtp lines.
				MediaCodec audioCodec = (CodecManager.getInstance().getCodec(Integer.parseInt(rtpType)));
				writeRtpMap(audioCodec, audioAttributes);
			}
		}
		{
			AttributeField attribute = new AttributeField();
			// The SdpState name becomes a valueless flag attribute, for example a=sendrecv.
			attribute.setAttribute(new NameValue(audioSdpState+"", "", true));
			audioAttributes.add(attribute);
		}
		mediaDescription.setAttributes(audioAttributes);
		
		return mediaDescription;
	}

	private MediaDescription createVideoMedia(SdpState videoSdpState, Boolean outgoing) throws SdpException {
		if(videoSdpState==null) return null;
		
		Vector<AttributeField> videoAttributes = new Vector<AttributeField>();
		List<MediaCodec> videoCodecs = CodecManager.getInstance().getVideoCodecs();
		MediaCodec mediaCodec = null;
		Vector<String> staticRtpAvpVideoTypes = new Vector<String>();
		if(outgoing) {
			for(MediaCodec ec:videoCodecs) {
				staticRtpAvpVideoTypes.add(ec.getPt()+"");
			}
		} else {
			List initVideoCodecs = session.getRemoteSdpInfo().getVideoCodecs();
			Logger.logger.info("remoteVideoCodecs: " + initVideoCodecs);
			mediaCodec = CodecManager.getInstance().chooseCodec(initVideoCodecs, outgoing).clone();
			if(!(mediaCodec instanceof NullCodec))
				staticRtpAvpVideoTypes.add(mediaCodec.getPt()+"");
		}
		Logger.logger.info("concurrentStaticRtpAvpVideoTypes: "+ staticRtpAvpVideoTypes);
		// With no usable video codec the video section is left out entirely.
		if(staticRtpAvpVideoTypes.size()==0) {
			return null;
		}
		
		MediaDescription mediaDescription = SdpFactory.getInstance().createMediaDescription("video", session.getVideoPort(), 1, "RTP/AVP", staticRtpAvpVideoTypes.toArray(new String[0]));
		if(mediaCodec!=null && !(mediaCodec instanceof NullCodec)) {
			List<Format> remoteFormats = session.getRemoteSdpInfo().getVideoFormats().get(mediaCodec.getPt());
			writeRtpMapWithFormats(mediaCodec, remoteFormats, videoAttributes);
		} else {
			for(String rtpType:staticRtpAvpVideoTypes)
			{
				MediaCodec videoCodec = (CodecManager.getInstance().getCodec(Integer.parseInt(rtpType)));
				writeRtpMap(videoCodec, videoAttributes);
			}
		}
		{
			AttributeField attribute = new AttributeField();
			attribute.setAttribute(new NameValue(videoSdpState+"", "", true));
			videoAttributes.add(attribute);
		}
		mediaDescription.setAttributes(videoAttributes);
		
		return mediaDescription;
	}

	private MediaDescription createMessageMedia(SdpState messageSdpState,
			Boolean outgoing) throws SdpException {
		if(messageSdpState==null) return null;
		
		// Messaging uses MSRP over TCP with the wildcard format "*".
		String messageTransport = "TCP/MSRP";

		Vector<String> accepts = new Vector<String>();
		accepts.add("*");
		MediaDescription messageDescription = SdpFactory.getInstance().createMediaDescription("message", session.getMessagePort(), 1, messageTransport, accepts.toArray(new String[0]));
		Vector<AttributeField> messageAttributes = new Vector<AttributeField>();
		AttributeField attribute = new AttributeField();
		attribute.setName("accept-types");
		attribute.setValue("*");
		messageAttributes.add(attribute);
		attribute = new AttributeField();
		attribute.setName("accept-wrapped-types");
		attribute.setValue("*");
		messageAttributes.add(attribute);
		attribute = new AttributeField();
		attribute.setName("path");
		// The path comes from the session's MSRP session, so that session must exist before SDP
		// with a message section is built.
		attribute.setValue(session.getMsrpSession().getLocalPath().toString());
		messageAttributes.add(attribute);
		attribute = new AttributeField();
		attribute.setName("setup");
		// setup active means this side opens the TCP connection, and connection new asks for a
		// fresh connection rather than reusing one.
		attribute.setValue("active");
		messageAttributes.add(attribute);
		attribute = new AttributeField();
		attribute.setName("connection");
		attribute.setValue("new");
		messageAttributes.add(attribute);
		{
			attribute = new AttributeField();
			attribute.setAttribute(new NameValue(messageSdpState+"", "", true));
			messageAttributes.add(attribute);
		}

		messageDescription.setAttributes(messageAttributes);
		
		return messageDescription;
	}

	private void writeRtpMap(MediaCodec mediaCodec, Vector<AttributeField> audioAttributes)
			throws SdpException {
		{
			Logger.logger.info("writeRtpMapAndFormats: codec="+mediaCodec);
			AttributeField attribute = new AttributeField();
			attribute.setName("rtpmap");
			// Produces "<pt> <name>/<rate>", for example 0 PCMU/8000 for a codec with those
			// values.
			attribute.setValue(mediaCodec.getPt()+" " + mediaCodec.getName() + "/" + mediaCodec.getSampleRate());
			audioAttributes.add(attribute);
		}
		// fmtp is written only when the codec defines formats.
		if(mediaCodec.getFormats() != null && mediaCodec.getFormats().size() != 0) {
			AttributeField attribute = new AttributeField();
			attribute.setName("fmtp");
			attribute.setValue(mediaCodec.getPt()+" " + encodeFormats(mediaCodec.getFormats()));
			audioAttributes.add(attribute);
		}
	}

	private void writeRtpMapWithFormats(MediaCodec mediaCodec, List<Format> remoteFormats,
			Vector<AttributeField> audioAttributes) throws SdpException {
		{
			Logger.logger.info("writeRtpMapAndFormats: codec="+mediaCodec+" remoteFormats="+remoteFormats);
			AttributeField attribute = new AttributeField();
			attribute.setName("rtpmap");
			attribute.setValue(mediaCodec.getPt()+" " + mediaCodec.getName() + "/" + mediaCodec.getSampleRate());
			audioAttributes.add(attribute);
		}
		// The codec's own formats decide whether fmtp is written, but the value lists the remote
		// formats; a null remote list gives just the payload type and a space.
		if(mediaCodec.getFormats() != null && mediaCodec.getFormats().size() != 0) {
			AttributeField attribute = new AttributeField();
			attribute.setName("fmtp");
			attribute.setValue(mediaCodec.getPt()+" " + encodeFormats(remoteFormats));
			audioAttributes.add(attribute);
		}
	}

	/**
	 * Joins formats as name=value, or as the bare name when the value is null, separated by "; ",
	 * so a=1 and b give "a=1; b". Null input yields an empty string.
	 */
	private String encodeFormats(List<Format> formats) {
		Logger.logger.info("encodeFormats: "+formats);
		if(formats == null) return "";

		StringBuffer str = new StringBuffer();
		for (Format f : formats) {
			if(f.getValue() != null) {
				str.append(f.getName() + "="+f.getValue());
			} else {
				str.append(f.getName());
			}
			if(formats.indexOf(f) < formats.size() - 1) {
				str.append("; ");
			}
		}
		return str.toString();
	}

}
