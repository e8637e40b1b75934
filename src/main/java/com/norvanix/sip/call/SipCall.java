/*
 * Holds one SIP call's state and routes both client commands and SIP stack events through it. That
 * state is its dialog, the INVITE transaction of an incoming call, the media session, the SDP
 * directions last offered and the softphone call state. Client commands such as answer, hold and
 * transfer lock the call, set the log context and hand off to a fresh SipCallCommandsProcessor.
 * Requests and responses go to RequestHandler and SipCallResponseProcessor, while timeouts and
 * dialog ends terminate the call through the commands processor. DTMF asked for before the call is
 * in TALK or HOLD is queued and sent once answer has set TALK, and notify reports the progress of
 * a REFER to the far end.
 */
package com.norvanix.sip.call;

import com.norvanix.context.LogContext;
import com.norvanix.exception2.SipResponseException;
import com.norvanix.exception2.SipCommandException;
import com.norvanix.exception2.SipRequestException;
import com.norvanix.media.MediaSession;
import com.norvanix.media.session.MediaSessionException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.SipUserAgent;
import com.wowza.wms.amf.AMFDataObj;

import gov.nist.javax.sip.message.SIPResponse;

import java.util.ArrayList;
import java.util.List;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * One SIP call of a softphone, with its dialog and media session. Commands run
 * SipCallCommandsProcessor, responses SipCallResponseProcessor, requests RequestHandler.
 */
public class SipCall implements CallHandle {

    /**
     * Supplies the SIP factories, provider, registry and custom header used by this call and its
     * processors, and the RTMP client copied at construction.
     */
    SipUserAgent sipUserAgent;
    /** The INVITE of an incoming call; null for an outgoing one. */
    Request originalRequest;
    /**
     * Set together with originalRequest by setOriginalRequest; sendResponse answers the incoming
     * INVITE through it.
     */
    ServerTransaction inviteServerTransaction;
    /**
     * Only replaced by a non-null dialog; notify, bye and the dialog handlers use it.
     */
    Dialog dialog;
    /**
     * Created by the public constructor and stopped by terminateCall; audio and video written by
     * the client pass straight to it.
     */
    MediaSession mediaSession;
    /** Our directions in the last SDP we sent; null when the stream is not offered. */
    SdpState sdpStateAudio;
    SdpState sdpStateVideo;
    SdpState sdpStateMessage;
    /**
     * Null until first set; FINISHED marks an ended call, which terminateCall and
     * processDialogTerminated check so that a call is ended only once.
     */
    SoftphoneCallState state;
    /** The call that REFERred us here, told of this call's outcome. */
    SipCall parentCall;
    /**
     * Reported as is by getCost and toAMFDataObj.
     */
    String cost;
    IRtmpClient rtmpClient;
    /** The last status code told to the far end's REFER in a NOTIFY. */
    int stateNotify;
    String referTarget;

    private String id;
    private String caller;
    private String callee;
    private int lastResponseStatusCode;
    /**
     * Digits asked for while the call is not in TALK or HOLD; sendDtmf and takePendingDtmf touch
     * it only under the call's lock.
     */
    private final List<String> pendingDtmf = new ArrayList<String>();

    /**
     * Builds a call with no user agent, ids or media session.
     */
    SipCall() {
    }

    /**
     * Creates a call and its media session.
     */
    public SipCall(SipUserAgent sipUserAgent, String id, String caller, String callee) throws MediaSessionException {
        this.sipUserAgent = sipUserAgent;
        this.rtmpClient = sipUserAgent.getRtmpClient();
        this.id = id;
        this.caller = caller;
        this.callee = callee;
        // The media session is given this call after its other fields are set; a
        // MediaSessionException from it fails the constructor.
        this.mediaSession = new MediaSession(this);
    }

    public String getId() {
        return id;
    }

    public String getCaller() {
        return caller;
    }

    public String getCallee() {
        return callee;
    }

    void setFromTo(String caller, String callee) {
        this.caller = caller;
        this.callee = callee;
    }

    public SoftphoneCallState getState() {
        return state;
    }

    public void setState(SoftphoneCallState state) {
        this.state = state;
    }

    public SdpState getSdpStateAudio() {
        return sdpStateAudio;
    }

    public IRtmpClient getRtmpClient() {
        return rtmpClient;
    }

    public MediaSession getMediaSession() {
        return mediaSession;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        // A null dialog is ignored, so an event without one cannot drop a dialog already known.
        if (dialog != null) {
            this.dialog = dialog;
        }
    }

    public void setOriginalRequest(Request originalRequest, ServerTransaction inviteServerTransaction) {
        this.originalRequest = originalRequest;
        this.inviteServerTransaction = inviteServerTransaction;
    }

    public void setLastResponseStatusCode(int lastResponseStatusCode) {
        this.lastResponseStatusCode = lastResponseStatusCode;
    }

    public String getCost() {
        return cost;
    }

    public boolean isFake() {
        return false;
    }

    /**
     * Puts our SDP offer for the given directions into request and keeps the directions.
     */
    public void setContent(Request request, SdpState audio, SdpState video, SdpState message) throws SipCommandException {
        try {
            ContentTypeHeader contentType = sipUserAgent.getFactories().getHeaderFactory().createContentTypeHeader("application", "sdp");
            // The body is our offer, as the TRUE flag asks of createSdp; any failure in building
            // the header or the SDP becomes a SipCommandException.
            request.setContent(mediaSession.createSdp(Boolean.TRUE, audio, video, message).toString(), contentType);
        } catch (Exception e) {
            throw new SipCommandException("Can not set SDP offer", e);
        }
        // The directions are kept only once the content is set, so a failed offer leaves the
        // earlier ones in place.
        sdpStateAudio = audio;
        sdpStateVideo = video;
        sdpStateMessage = message;
    }

    private SipCallCommandsProcessor commands() {
        // A new processor for each command keeps no state of its own between commands; all of it
        // lives in this call.
        return new SipCallCommandsProcessor(this);
    }

    public synchronized void answer(Boolean isVideoCall) throws SoftphoneCallException {
        LogContext.putSipCall(this);
        try {
            // Any exception here fails the answer with the state left as it was and nothing told
            // to the client.
            commands().answer(isVideoCall);
        } catch (Exception e) {
            throw new SoftphoneCallException("Can not answer call " + id, e);
        }
        // TALK is set only after the command succeeds and before the client is told, with no SIP
        // header since no message caused the change.
        state = SoftphoneCallState.TALK;
        rtmpClient.notifyCallState(id, state, null);
        // Queued digits go out while the lock is still held and the state is already TALK, so they
        // precede any later sendDtmf call, which now sends directly.
        commands().processPendingDtmf();
    }

    public synchronized void updateCallToVideo() throws SoftphoneCallException {
        LogContext.putSipCall(this);
        try {
            commands().updateCallToVideo();
        } catch (SipCommandException e) {
            throw new SoftphoneCallException("Can not update call " + id + " to video", e);
        }
    }

    public synchronized void hangup() throws SoftphoneCallException {
        LogContext.putSipCall(this);
        try {
            commands().hangup();
        } catch (SipCommandException e) {
            throw new SoftphoneCallException("Can not hang up call " + id, e);
        }
    }

    public synchronized void hold(boolean hold) throws SoftphoneCallException {
        LogContext.putSipCall(this);
        try {
            commands().hold(hold);
        } catch (SipCommandException e) {
            throw new SoftphoneCallException("Can not hold call " + id, e);
        }
    }

    public synchronized void transfer(String target) throws SoftphoneCallException {
        LogContext.putSipCall(this);
        try {
            // The target is turned into a SIP URI by the user agent before the command sees it.
            commands().transfer(sipUserAgent.toUri(target));
        } catch (SipCommandException e) {
            throw new SoftphoneCallException("Can not transfer call " + id, e);
        }
    }

    /**
     * Sends the digit now when the call is answered, else when it is.
     */
    public synchronized void sendDtmf(String digit) throws SoftphoneCallException {
        // Any other state, null included, queues the digit: a digit asked for before answer, while
        // the state is not yet TALK, waits in pendingDtmf until answer flushes it.
        if (state != SoftphoneCallState.TALK && state != SoftphoneCallState.HOLD) {
            pendingDtmf.add(digit);
            return;
        }
        sendDtmfNow(digit);
    }

    void sendDtmfNow(String digit) throws SoftphoneCallException {
        // The static mode of the commands processor picks the path: RFC 2833 sends the digit in
        // the media stream, and any other mode sends it by a SIP command. The callers shown here
        // hold the call's lock.
        if (SipCallCommandsProcessor.DTMF_RFC2833.equals(SipCallCommandsProcessor.dtmfMode)) {
            mediaSession.sendDtmf(digit);
            return;
        }
        try {
            commands().sendDtmf(digit);
        } catch (SipCommandException e) {
            throw new SoftphoneCallException("Can not send DTMF " + digit, e);
        }
    }

    synchronized List<String> takePendingDtmf() {
        // A copy is returned and the queue cleared in one locked step, so each digit is taken
        // once; with nothing queued the list is empty.
        List<String> digits = new ArrayList<String>(pendingDtmf);
        pendingDtmf.clear();
        return digits;
    }

    /**
     * Tells the far end, which REFERred us, how the call it asked for goes: a NOTIFY whose
     * sipfrag body holds code; a final code ends the subscription for reason.
     */
    void notify(int code, String reason) {
        // Recorded before sending, so it holds code even when the NOTIFY fails.
        stateNotify = code;
        try {
            // Needs the dialog; without one, as with any other failure below, the error is only
            // logged and the caller is not told.
            Request notify = dialog.createRequest(Request.NOTIFY);
            HeaderFactory headerFactory = sipUserAgent.getFactories().getHeaderFactory();
            notify.addHeader(headerFactory.createEventHeader("refer"));
            // Codes of 200 and above end the subscription: a 180 sends active with no reason, a
            // 200 sends terminated with the reason in lower case, and a null reason then fails the
            // NOTIFY.
            SubscriptionStateHeader subscriptionState = headerFactory.createSubscriptionStateHeader(
                    code >= Response.OK ? SubscriptionStateHeader.TERMINATED : SubscriptionStateHeader.ACTIVE);
            if (code >= Response.OK) {
                subscriptionState.setReasonCode(reason.toLowerCase());
            }
            notify.addHeader(subscriptionState);
            notify.addHeader(sipUserAgent.createCustomHeader());
            // The body is a single status line, such as SIP/2.0 180 Ringing, carrying the standard
            // reason phrase for code.
            notify.setContent("SIP/2.0 " + code + " " + SIPResponse.getReasonPhrase(code) + "\r\n",
                    headerFactory.createContentTypeHeader("message", "sipfrag"));
            // Each NOTIFY gets its own client transaction and is sent within the dialog.
            ClientTransaction tx = sipUserAgent.getSipProvider().getNewClientTransaction(notify);
            Logger.logger.sipLog("REQUEST >>> ", notify.getMethod(), notify.toString());
            dialog.sendRequest(tx);
        } catch (Exception e) {
            Logger.logger.error("Can not send NOTIFY " + code + " for call " + id, e);
        }
    }

    public void writeAudio(byte[] data, int length, long timecode) {
        // Not synchronized: media writes go to the session without taking the call's lock.
        mediaSession.writeAudio(data, length, timecode);
    }

    public void writeVideo(byte[] data, int length, long timecode) {
        mediaSession.writeVideo(data, length, timecode);
    }

    public synchronized void processRequest(RequestEvent event) throws SipRequestException {
        LogContext.putSipCall(this);
        // Unlike responses, a failure here reaches the caller as a SipRequestException.
        new RequestHandler(this, event).process();
    }

    public synchronized void processResponse(ResponseEvent event) {
        LogContext.putSipCall(this);
        try {
            new SipCallResponseProcessor(this, event).process();
        } catch (SipResponseException e) {
            // Response failures are logged and not passed on.
            Logger.logger.error("Can not process response", e);
        }
    }

    /**
     * A request of ours got no answer: the call ends.
     */
    public synchronized void processTimeout(TimeoutEvent event) {
        LogContext.putSipCall(this);
        Logger.logger.info(4, "SipCall timeout " + id);
        // Ending an already finished call does nothing, since terminateCall checks for FINISHED
        // first.
        commands().terminateCall();
    }

    public synchronized void processDialogTerminated(DialogTerminatedEvent event) {
        // The dialog's end ends the call unless it is already finished; no log context is set
        // here.
        if (state != SoftphoneCallState.FINISHED) {
            commands().terminateCall();
        }
    }

    public void processIOException(IOExceptionEvent event) {
        // Only logged; the call's state is left as is.
        Logger.logger.error("SIP I/O error with " + event.getHost() + ":" + event.getPort());
    }

    /**
     * Transaction ends need no action here.
     */
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    public AMFDataObj toAMFDataObj() {
        AMFDataObj obj = new AMFDataObj();
        obj.put("id", id);
        obj.put("caller", caller);
        obj.put("callee", callee);
        // String.valueOf turns a state not yet set into the text null instead of failing.
        obj.put("state", String.valueOf(state));
        obj.put("cost", cost);
        return obj;
    }
}
