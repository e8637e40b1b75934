package com.norvanix.sip.call;

import com.norvanix.exception2.SipRequestException;
import com.norvanix.media.session.MediaSessionException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sip.SipUserAgent;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Processes a SIP request for a call; for a call that does not exist (NullSipCall), a new
 * INVITE, MESSAGE or OPTIONS.
 */
public class RequestHandler extends SipCallBase {

    private RequestEvent requestEvent;
    private Request request;
    private SipUserAgent sipUserAgent;

    public RequestHandler(SipCall sipCall, RequestEvent requestEvent) {
        super();
        this.sipCall = sipCall;
        this.requestEvent = requestEvent;
        this.request = requestEvent.getRequest();
        this.sipUserAgent = SipUserAgent.forProvider((SipProvider) requestEvent.getSource());
    }

    /**
     * Answers the request and changes the call as it asks.
     *
     * @throws SipRequestException when the request can not be answered
     */
    public void process() throws SipRequestException {
        String method = request.getMethod();
        Logger.logger.sipLog("REQUEST <<< ", method, request.toString());
        try {
            // ACK is never answered, so it is only logged.
            if (Request.ACK.equals(method)) {
                return;
            }
            if (sipCall.isFake()) {
                if (Request.INVITE.equals(method)) {
                    processInvite();
                } else if (Request.MESSAGE.equals(method)) {
                    processMessage();
                } else {
                    // Outside a call, OPTIONS gets 200 and any other method gets 481
                    // Call/Transaction Does Not Exist.
                    respond(Request.OPTIONS.equals(method) ? Response.OK : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
                }
            } else if (Request.INVITE.equals(method)) {
                processReInvite();
            } else if (Request.BYE.equals(method)) {
                // BYE is answered with 200 before the call is torn down.
                respond(Response.OK);
                terminateCall();
            } else if (Request.CANCEL.equals(method)) {
                respond(Response.OK);
                // The CANCEL itself gets 200. If the call is still ringing and its INVITE
                // transaction is kept, that INVITE is ended with 487 Request Terminated.
                if (sipCall.state == SoftphoneCallState.RING && sipCall.inviteServerTransaction != null) {
                    sendResponse(Response.REQUEST_TERMINATED);
                }
            } else if (Request.REFER.equals(method)) {
                // REFER stores the Refer-To URI on the call, accepts with 202, and then reports
                // progress 100 Trying through sipCall.notify.
                sipCall.referTarget = ((ReferToHeader) request.getHeader(ReferToHeader.NAME)).getAddress().getURI().toString();
                respond(Response.ACCEPTED);
                sipCall.notify(Response.TRYING, null);
            } else if (Request.MESSAGE.equals(method)) {
                processMessage();
            } else if (Request.INFO.equals(method) || Request.NOTIFY.equals(method)) {
                respond(Response.OK);
                // INFO and NOTIFY bodies are not read here; after the 200, the whole event goes to
                // the RTMP client.
                sipCall.rtmpClient.notifyRequest(requestEvent);
            } else if (Request.OPTIONS.equals(method)) {
                respond(Response.OK);
            } else {
                // Any other in-call method gets 405.
                respond(Response.METHOD_NOT_ALLOWED);
            }
        } catch (Exception e) {
            throw new SipRequestException("Can not process " + method + " request", e);
        }
    }

    private ServerTransaction serverTransaction() throws Exception {
        ServerTransaction st = requestEvent.getServerTransaction();
        // When the event has no server transaction, a new one is made from the provider so that
        // the response can be sent.
        return st != null ? st : sipUserAgent.getSipProvider().getNewServerTransaction(request);
    }

    private void respond(int code) throws Exception {
        respond(serverTransaction(), sipUserAgent.createResponse(code, request));
    }

    private void respond(ServerTransaction st, Response response) throws Exception {
        Logger.logger.sipLog("RESPONSE >>> ", request.getMethod(), response.toString());
        st.sendResponse(response);
    }

    /**
     * A new INVITE: the far end's offer applied, 180 sent, the ringing call registered and told
     * to the client; an offer that can not be applied gets 488.
     */
    private void processInvite() throws Exception {
        ServerTransaction st = serverTransaction();
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        SipCall call = new SipCall(sipUserAgent, callId,
                SipUserAgent.userOf(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress()),
                SipUserAgent.userOf(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress()));
        try {
            // An INVITE without a body leaves the offer unapplied. A body the media session
            // rejects ends in 488 with the media stopped, and that call is never registered or
            // reported to the client.
            if (request.getRawContent() != null) {
                call.mediaSession.initRemoteSdp(new String(request.getRawContent()), false);
            }
        } catch (MediaSessionException e) {
            Logger.logger.error("Can not apply the offer of " + callId, e);
            call.mediaSession.stop();
            respond(st, sipUserAgent.createResponse(Response.NOT_ACCEPTABLE_HERE, request));
            return;
        }
        call.setOriginalRequest(request, st);
        // Audio starts out sendrecv, whatever the offer said.
        call.sdpStateAudio = SdpState.sendrecv;
        Response ringing = sipUserAgent.createResponse(Response.RINGING, request);
        // The 180 carries our Contact, so the far end can reach us within the dialog.
        ringing.addHeader(sipUserAgent.createContactHeader());
        respond(st, ringing);
        call.setDialog(st.getDialog());
        sipUserAgent.getRegistry().addCall(call);
        sipCall = call;
        sipCall.state = SoftphoneCallState.RING;
        notifyCallState(new SipHeader(request));
    }

    /**
     * A re-INVITE: the far end's offer applied, and answered with the directions that mirror
     * its own; the call is on HOLD unless audio flows both ways. An offer that can not be applied
     * gets 488 and leaves the call as it was.
     */
    private void processReInvite() throws Exception {
        ServerTransaction st = serverTransaction();
        // A re-INVITE without a body keeps the current directions and is still answered with our
        // SDP.
        if (request.getRawContent() != null) {
            try {
                sipCall.mediaSession.initRemoteSdp(new String(request.getRawContent()), false);
            } catch (MediaSessionException e) {
                Logger.logger.error("Can not apply the offer of " + sipCall.getId(), e);
                respond(st, sipUserAgent.createResponse(Response.NOT_ACCEPTABLE_HERE, request));
                return;
            }
            // Directions mirror the offer. Remote sendonly gives our recvonly, so the call goes to
            // HOLD; remote recvonly gives sendonly; remote sendrecv stays sendrecv and gives TALK;
            // any other state is copied.
            sipCall.sdpStateAudio = mirror(sipCall.mediaSession.getRemoteSdpInfo().getAudioSdpState());
            SdpState remoteVideo = sipCall.mediaSession.getRemoteSdpInfo().getVideoSdpState();
            // Video is mirrored only when it is offered and VIDEO_ENABLED is set; otherwise the
            // call keeps its video state.
            if (remoteVideo != null && Config.VIDEO_ENABLED) {
                sipCall.sdpStateVideo = mirror(remoteVideo);
            }
        }
        Response ok = sipUserAgent.createOkResponse(request);
        ok.addHeader(sipUserAgent.createContactHeader());
        ok.setContent(sipCall.mediaSession.createSdp(Boolean.FALSE, sipCall.sdpStateAudio, sipCall.sdpStateVideo,
                sipCall.sdpStateMessage).toString(),
                sipUserAgent.getFactories().getHeaderFactory().createContentTypeHeader("application", "sdp"));
        respond(st, ok);
        // Only sendrecv audio counts as TALK; every other audio direction puts the call on HOLD.
        sipCall.state = SdpState.sendrecv.equals(sipCall.sdpStateAudio) ? SoftphoneCallState.TALK : SoftphoneCallState.HOLD;
        notifyCallState(new SipHeader(request));
    }

    private static SdpState mirror(SdpState remote) {
        if (SdpState.sendonly.equals(remote)) {
            return SdpState.recvonly;
        }
        if (SdpState.recvonly.equals(remote)) {
            return SdpState.sendonly;
        }
        return remote;
    }

    private void processMessage() throws Exception {
        respond(Response.OK);
        // The sender is the full From URI. A missing body is passed on as empty text, and any
        // other body is decoded as UTF-8.
        byte[] body = request.getRawContent();
        sipUserAgent.getRtmpClient().notifyMessage(new InstantMessage(
                ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId(),
                ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI().toString(),
                body != null ? new String(body, "UTF-8") : ""));
    }
}
