/*
 * Turns call commands into outgoing SIP traffic on the call's dialog: DTMF as an INFO request,
 * answering with a 200 OK that carries SDP, re-INVITEs for the video upgrade and for hold, REFER
 * for transfer, and bye(), CANCEL or a 600 response for hangup. Each method reads and updates
 * shared state on the wrapped SipCall, such as its dialog, SDP direction states, original request
 * and INVITE server transaction. Most request methods follow one order: create the request from
 * the dialog, open a client transaction, add headers and body, store the transaction's dialog on
 * the call, log, then send. Most failures are wrapped in SipCommandException with the underlying
 * cause.
 */
package com.norvanix.sip.call;

import com.norvanix.media.session.MediaSessionException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.exception2.SipCommandException;

import gov.nist.javax.sip.stack.SIPDialog;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Processes commands for a SIP call.
 */
public class SipCallCommandsProcessor  extends SipCallBase {
    
    /**
     * "info".
     */
    public static final String DTMF_INFO = "info";
    /**
     * "info_relay".
     */
    public static final String DTMF_INFO_RELAY = "info_relay";
    /**
     * "rfc2833".
     */
    public static final String DTMF_RFC2833 = "rfc2833";

    /**
     * dtmf mode.
     */
    public static String dtmfMode;
    
    static {
        // Read once, at class load, from the dtmf configuration property. A missing value falls
        // back to SIP INFO with a plain digit body. Any other unknown value is only rejected when
        // sendDtmf runs.
        dtmfMode = Config.getInstance().getProperty("dtmf");
        if (dtmfMode == null) {
            dtmfMode = DTMF_INFO;
        }
    }
    
    /**
     * "\r\n".
     */
    private static final String CRLF = "\r\n";
    /**
     * Dtmf duration.
     */
    private static final int DEFAULT_DTMF_DURATION = 100;
    
    /**
     *  Constructs a new object.<br>
     * 
     * @param sipCall sipCall
     */
    public SipCallCommandsProcessor(final SipCall sipCall) {
        super();
        // sipCall is the field inherited from SipCallBase, and every command method works on it.
        this.sipCall = sipCall;
    }
    
    /**
     * Send Dtmf.
     * 
     * @param dtmf dtmf
     * @throws SipCommandException SipCommandException
     */
    public void sendDtmf(final String dtmf) throws 
        SipCommandException {
        
        Logger.logger.info(4, "SipCallCommandsProcessor sendDtmf: dtmf=" + dtmf);
        // Builds an in-dialog INFO whose body format depends on dtmfMode, then sends it through a
        // new client transaction.
        Dialog dlg = sipCall.getDialog();
        
        Request dtmfRequest = null;
        ClientTransaction ct = null;
        byte[] dtmfBytes;
        String dtmfType;
        try {
            // Needs an existing dialog. A null dialog throws here, and the exception is wrapped as
            // "Can not create DTMF message".
            dtmfRequest = dlg.createRequest(Request.INFO);
            dtmfRequest.setHeader(sipCall.sipUserAgent.createInfoHeader());
            dtmfRequest.addHeader(sipCall.sipUserAgent.createCustomHeader());
            int dtmfSize;
            if (DTMF_INFO.equals(dtmfMode)) {
                dtmfType = "dtmf";
                // In info mode the body is the digit plus CRLF. For example, "5" gives the 3-byte
                // body "5\r\n", sent as application/dtmf.
                dtmfBytes = (dtmf + CRLF).getBytes("UTF-8");
                dtmfSize = dtmfBytes.length;
            } else if (DTMF_INFO_RELAY.equals(dtmfMode)) {
                dtmfType = "dtmf-relay";
                // In info_relay mode the body has two lines. For "5" it is
                // "Signal=5\r\nDuration=100\r\n", which is 24 bytes, sent as
                // application/dtmf-relay.
                StringBuffer sb = new StringBuffer();
                sb.append("Signal=");
                sb.append(dtmf);
                sb.append(CRLF);
                sb.append("Duration=");
                sb.append(DEFAULT_DTMF_DURATION);
                sb.append(CRLF);
                dtmfBytes = sb.toString().getBytes("UTF-8");
                dtmfSize = dtmfBytes.length;
            } else {
                // rfc2833 and any other mode end up here. The catch below wraps this exception
                // again, so callers see "Can not create DTMF message" with this exception as the
                // cause.
                throw new SipCommandException("Unknown dtmf type: " + dtmfMode);
            }
            ContentTypeHeader contentTypeHeader = sipCall.sipUserAgent
                .getFactories().getHeaderFactory().createContentTypeHeader(
                    "application", dtmfType);
            ContentLengthHeader lengthHeader = sipCall.sipUserAgent
                .getFactories().getHeaderFactory().createContentLengthHeader(dtmfSize);
            dtmfRequest.setContent(dtmfBytes, contentTypeHeader);
            dtmfRequest.setHeader(lengthHeader);
            ct = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(dtmfRequest);
            dlg = sipCall.getDialog();
        } catch (Exception e) {
            throw (new SipCommandException("Can not create DTMF message", e));
        }
        
        Logger.logger.sipLog("REQUEST >>> ", dtmfRequest.getMethod(), dtmfRequest.toString());
        // Sending is outside the build try, so a build failure and a send failure carry different
        // messages.
        try {
            dlg.sendRequest(ct);
        } catch (SipException e) {
            throw (new SipCommandException("Can not send DTMF message", e));
        }
    }
    
    /**
     * Answer.
     * 
     * @param isVideoCall isVideoCall
     * @throws MediaSessionException MediaSessionException
     * @throws SipCommandException SipCommandException
     */
    public void answer(final Boolean isVideoCall) throws MediaSessionException,
        SipCommandException {
        
        Logger.logger.info(4,
            "SipCallCommandsProcessor answer: isVideoCall=" + isVideoCall);
        
        // Only an incoming call has an original INVITE to answer. Without one, answer returns
        // quietly.
        if (sipCall.originalRequest == null) {
            return;
        }
        
        Response response = null;
        
        try {
            response =
                sipCall.sipUserAgent.createOkResponse(
                    sipCall.originalRequest);
        } catch (Exception e) {
            // A failed OK build is only logged. The caller gets no exception and the call stays
            // unanswered.
            Logger.logger.error("Can't create OK response", e);
            return;
        }
        try {
            ContentTypeHeader contentTypeHeader =
                sipCall.sipUserAgent.getFactories().getHeaderFactory().createContentTypeHeader("application", "sdp");            
            SdpState videoState;
            // Audio is always offered sendrecv. Video is sendrecv only for video calls, else
            // recvonly. A null isVideoCall fails unboxing inside this try and surfaces as
            // SipCommandException.
            if (isVideoCall) {
                videoState = SdpState.sendrecv;
            } else {
                videoState = SdpState.recvonly;
            }
            // The SDP comes from the media session: audio sendrecv, video as chosen above, and the
            // message state already stored on the call.
            response.setContent(sipCall.mediaSession.createSdp(
                    Boolean.FALSE,
                    SdpState.sendrecv,
                    videoState,
                    sipCall.sdpStateMessage).toString(), contentTypeHeader);
            // Stores the chosen video direction so that a later hold or resume starts from it.
            sipCall.sdpStateVideo = videoState;
        } catch (Exception e) {
            throw new SipCommandException("Can not set content to message body", e);
        }
        try {
            response.addHeader(sipCall.sipUserAgent.createContactHeader());
        } catch (Exception e) {
            throw new SipCommandException("Can not set contact header", e);
        }
        // The CSeq method is used only to label the log entry.
        CSeqHeader cseqheader = (CSeqHeader) response.getHeader("CSeq");
        Logger.logger.sipLog("RESPONSE >>> ", cseqheader.getMethod(), response.toString());
        try {
            // Media starts only after the OK has been sent. If sending throws, start is skipped,
            // and both failures share one message.
            sipCall.inviteServerTransaction.sendResponse(response);
            sipCall.mediaSession.start();
        } catch (Exception e) {
            throw new SipCommandException("Can not send OK response", e);
        }
        // The dialog is taken from the server transaction only after a successful send, because a
        // failed send throws before this line.
        sipCall.setDialog(sipCall.inviteServerTransaction.getDialog());
    }
    
    /**
     * Update call to video.
     * 
     * @throws SipCommandException SipCommandException
     */
    public void updateCallToVideo() throws SipCommandException {
        Logger.logger.info(4, "SipCallCommandsProcessor updateCallToVideo");
        
        Request request = null;
        // Reads the dialog field directly with no null check. A missing dialog throws inside the
        // try and is reported as a create failure.
        Dialog dialog = sipCall.dialog;
        ClientTransaction tx = null;
        try {
            request = dialog.createRequest(Request.INVITE);
            tx = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(request);
            request.addHeader(sipCall.sipUserAgent.createCustomHeader());
        } catch (Exception e) {
            throw new SipCommandException("Can not create re-INVITE REQUEST", e);
        }
        // The re-INVITE keeps the current audio and message directions and asks for video
        // sendrecv. sipCall.setContent writes the SDP body.
        sipCall.setContent(request, sipCall.sdpStateAudio, SdpState.sendrecv, sipCall.sdpStateMessage);
        // The dialog is stored before sending, so it is updated even if sendRequest then fails.
        sipCall.setDialog(tx.getDialog());
        Logger.logger.sipLog("REQUEST >>> ", request.getMethod(), request.toString());
        try {
            dialog.sendRequest(tx);
        } catch (SipException e) {
            throw new SipCommandException("Can not send re-INVITE request", e);
        }
    }

    /**
     * Hangup.
     * @throws SipCommandException 
     */
    public void hangup() throws SipCommandException {
        // A missing dialog gives a null state, and a null state takes the cancel-or-busy path.
        DialogState dialogState =
            (sipCall.getDialog() != null ? sipCall.getDialog().getState()
                : null);
        
        Logger.logger.info(4,
            "SipCallCommandsProcessor hangup dialogState: " + dialogState);
        
        // Only a confirmed dialog is ended with bye(). Early, null and terminated states go to
        // reject or cancel instead.
        if (DialogState.CONFIRMED.equals(dialogState)) {
            hangupWithBye();
        } else {
            hangupCancelOrBusy();
        }
    }
    
    /**
     * Transfer.
     * 
     * @param target target
     * @throws SipCommandException SipCommandException
     */
    public void transfer(final String target) throws SipCommandException {
        
        // Requires a dialog. With none, this line throws NullPointerException, which is not
        // wrapped in SipCommandException.
        DialogState dialogState = sipCall.getDialog().getState();
        
        Logger.logger.info(4,
            "SipCallCommandsProcessor transfer dialogState: " + dialogState);
        
        Request request = null;
        Dialog dialog = sipCall.dialog;
        ClientTransaction tx = null;
        try {
            request = dialog.createRequest(Request.REFER);
            tx = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(request);
            request.addHeader(sipCall.sipUserAgent.createCustomHeader());
            // The Refer-To header is built by the user agent from the target string.
            request.addHeader(sipCall.sipUserAgent.createReferToHeader(target));
        } catch (Exception e) {
            throw new SipCommandException("Can not create REFER REQUEST", e);
        }
        sipCall.setDialog(tx.getDialog());
        Logger.logger.sipLog("REQUEST >>> ", request.getMethod(), request.toString());
        try {
            dialog.sendRequest(tx);
        } catch (SipException e) {
            throw new SipCommandException("Can not send re-INVITE request", e);
        }
    }
    
    /**
     *  Hold.<br>
     * 
     * Sends a re-INVITE that puts the call on hold or resumes it.<br>
     * 
     * @param hold hold.
     * @throws SipCommandException SipCommandException
     */
    public void hold(final Boolean hold) throws SipCommandException {
        
        Logger.logger.info(4, "SipCallCommandsProcessor hold");
        
        Request request = null;
        Dialog dialog = sipCall.dialog;
        ClientTransaction tx = null;
        try {
            request = dialog.createRequest(Request.INVITE);
            tx = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(request);
            request.addHeader(sipCall.sipUserAgent.createCustomHeader());
        } catch (Exception e) {
            throw new SipCommandException("Can not create re-INVITE REQUEST", e);
        }
        SdpState audioState = null;
        SdpState videoState = null;
        // The message-media direction is passed through unchanged for both hold and resume.
        SdpState messageState = sipCall.sdpStateMessage;
        // A null hold argument fails unboxing here with NullPointerException, outside any try.
        if (hold) {
            if (sipCall.sdpStateAudio != null) {
                // Hold changes each stream separately. sendrecv becomes sendonly and recvonly
                // becomes inactive. sendonly and inactive stay as they are. A stream whose state
                // is null stays null.
                if (SdpState.sendrecv.equals(sipCall.sdpStateAudio)) {
                    audioState = SdpState.sendonly;
                } else if (SdpState.recvonly.equals(sipCall.sdpStateAudio)) {
                    audioState = SdpState.inactive;
                } else {
                    audioState = sipCall.sdpStateAudio;
                }
            }
            if (sipCall.sdpStateVideo != null) {
                if (SdpState.sendrecv.equals(sipCall.sdpStateVideo)) {
                    videoState = SdpState.sendonly;
                } else if (SdpState.recvonly.equals(sipCall.sdpStateVideo)) {
                    videoState = SdpState.inactive;
                } else {
                    videoState = sipCall.sdpStateVideo;
                }
            }
        } else {
            // Resume does not undo the hold mapping. Audio returns to sendrecv but video returns
            // to recvonly. For example, a video call held from sendrecv/sendrecv goes to
            // sendonly/sendonly and resumes as sendrecv/recvonly.
            if (sipCall.sdpStateAudio != null) {
                audioState = SdpState.sendrecv;
            }
            if (sipCall.sdpStateVideo != null) {
                videoState = SdpState.recvonly;
            }
        }
        sipCall.setContent(request, audioState, videoState, messageState);
        sipCall.setDialog(tx.getDialog());
        Logger.logger.sipLog("REQUEST >>> ", request.getMethod(), request.toString());
        try {
            dialog.sendRequest(tx);
        } catch (SipException e) {
            throw new SipCommandException("Can not send re-INVITE request", e);
        }
    }
    
    /**
     *  Hangup with bye.<br>
     * 
     * Ends the call with BYE.<br>
     * 
     * @throws SipCommandException  SipCommandException
     */
    private void hangupWithBye() throws SipCommandException {
        try {
            // Any exception from bye() is wrapped, so callers of hangup only see
            // SipCommandException.
            bye();
        } catch (Exception e) {
            throw new SipCommandException("Error, during bye", e);
        }
    }
    
    /**
     *  Hangup cancel or busy.<br>
     * 
     * Rejects an incoming call that has an original request,<br>
     * otherwise cancels the outgoing INVITE.<br>
     * 
     * @throws SipCommandException SipCommandException
     */
    private void hangupCancelOrBusy() throws SipCommandException {
        // An original request marks an incoming call, which is rejected. An outgoing call is
        // cancelled instead.
        if (sipCall.originalRequest != null) {
            try {
                busy();
            } catch (Exception e) {
                throw new SipCommandException("Error during busy", e);
            }
        } else {
            try {
                cancel();
            } catch (SipException ex) {
                // A SipException from cancel() is taken to mean the INVITE already has a final
                // response. If the dialog is confirmed by now, the call is ended with bye().
                // Otherwise nothing more is sent and no error reaches the caller.
                Logger.logger.info(
                        4,
                        "SipCallCommandsProcessor hangup: final response has been received!"
                );
                
                DialogState dialogState = sipCall.getDialog().getState();
                
                // Assumes the dialog and its state are still set. A null state here throws
                // NullPointerException.
                if (dialogState.equals(DialogState.CONFIRMED)) {
                    try {
                        bye();
                    } catch (Exception e1) {
                        throw  new SipCommandException("Error during bye", e1);
                    }
                }
            }
        }
    }
    
    /**
     * Cancel. Build a CANCEL request message<br>
     * and send it to the server.<br>
     * @throws SipCommandException SipCommandException 
     * @throws SipException when the stack finds no INVITE transaction left to cancel
     */
    private void cancel() 
        throws SipCommandException, SipException {
        
        Logger.logger.info(4, "SipCallCommandsProcessor cancel");
        
        Request cancelRequest = null;
        Dialog dialog = sipCall.getDialog();
        // Casts the dialog's first transaction to ClientTransaction, so this path expects the
        // dialog to have started with the outgoing INVITE. getFirstTransactionInt is a method of
        // the NIST SIPDialog implementation.
        ClientTransaction clientTransaction = 
            (ClientTransaction) ((SIPDialog) dialog).getFirstTransactionInt();
        ClientTransaction cancelClientTransaction = null;
        try {
            cancelRequest = clientTransaction.createCancel();
            cancelClientTransaction = sipCall.sipUserAgent.getSipProvider().
            getNewClientTransaction(cancelRequest);
        } catch (Exception e) {
            throw new SipCommandException("Can not create CANCEL REQUEST or transaction", e);
        }
        Logger.logger.info(
            4,
            "SipCall.dialog.remoteTag "
            + dialog.getRemoteTag());
        
        try {
            // SipException is rethrown unchanged so that hangupCancelOrBusy can treat it as a late
            // CANCEL. Other send failures are wrapped.
            cancelClientTransaction.sendRequest();
        } catch (SipException e) {
            throw e;
        } catch (Exception e) {
            throw new SipCommandException("Can not send CANCEL REQUEST", e);
        }
        Logger.logger.sipLog(cancelRequest.getMethod(), "REQUEST >>>", cancelRequest.toString());
        // Listeners are notified with the CANCEL's headers only after a successful send.
        this.notifyCallState(new SipHeader(cancelRequest));
    }
    
    /**
     * Busy.
     * 
     * Rejects the incoming call with 600 Busy Everywhere.<br>
     * 
     * @throws InvalidArgumentException InvalidArgumentException
     * @throws ParseException ParseException
     * @throws SipException SipException
     */
    private void busy() 
        throws InvalidArgumentException, ParseException, SipException {
        
        Logger.logger.info(4, "SipCallCommandsProcessor busy");
        // sendResponse comes from SipCallBase and answers with the 600 status code.
        this.sendResponse(Response.BUSY_EVERYWHERE);
    }
}
