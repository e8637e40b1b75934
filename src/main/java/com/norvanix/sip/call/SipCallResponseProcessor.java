/*
 * Handles one SIP response for a call, updating the shared SipCall state and notifying listeners.
 * process records the dialog and status code on the call, refreshes balance and cost for some
 * responses, then branches on the code. Ringing and progress responses set From/To, remote SDP and
 * state. A 200 completes an INVITE with media start and ACK, or finishes BYE, CANCEL or a transfer
 * NOTIFY. Failure codes end the call. A call started by a transfer keeps a parentCall link; on the
 * outcome branches the link is notified and then cleared.
 */
package com.norvanix.sip.call;

import com.norvanix.context.LogContext;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.SipConstants;
import com.norvanix.exception2.SipResponseException;
import com.norvanix.exception.RequestException;

import gov.nist.javax.sip.header.ExtensionHeaderImpl;

import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Processor for SIP RESPONSES.
 */
public class SipCallResponseProcessor extends SipCallBase {
    
    /** Lowest response code that terminates the call. */
    static final int MULTIPLE_CHOICES = 300;
    /** Highest response code that terminates the call. */
    static final int NOT_ACCEPTABLE_ANYWHERE = 606;
    
    /** Event, what we processing in this class. */
    private ResponseEvent responseEvent;
    /**
     * Constructor.
     * 
     * @param sipCall    SipCall
     * @param responseEvent ResponseEvent
     */
    public SipCallResponseProcessor(final SipCall sipCall, ResponseEvent responseEvent) {
        super();
        this.sipCall = sipCall;
        this.responseEvent = responseEvent;
    }
    
    /**
     * Process response.
     * 
     * @throws SipResponseException SipResponseException
     */
    public void process() throws SipResponseException {
        
        int responseCode = responseEvent.getResponse().getStatusCode();
        
        Logger.logger.info(4, "SipCallResponseProcessor process: " + responseCode);
        
        // Dialog and status code are recorded before any branch, so codes that are otherwise
        // ignored still update them.
        sipCall.setDialog(responseEvent.getDialog());
        sipCall.setLastResponseStatusCode(responseCode);
        
        CSeqHeader cSeqHeader = (CSeqHeader) responseEvent.getResponse().getHeader(CSeqHeader.NAME);
        
        // Balance and cost are refreshed only for 100, 180, 183 and 200.
        if (responseCode == Response.RINGING
                || responseCode == Response.SESSION_PROGRESS
                || responseCode == Response.OK
                || responseCode == Response.TRYING) {
            updateBalanceAndCost();
        }
        
        if (responseCode == Response.RINGING) {
            processRinging(cSeqHeader);
            sipCall.setState(SoftphoneCallState.RING);
            this.notifyCallState(new SipHeader(responseEvent.getResponse()));
        } else if (responseCode == Response.TRYING) {
            // A 100 refreshes From/To and the dialog like a ringing response, but only while media
            // has not started.
            if (!sipCall.mediaSession.isStarted()) {
                processRinging(cSeqHeader);
            }
        } else if (responseCode == Response.SESSION_PROGRESS) {
            processSessionProgress();
        } else if (responseCode == Response.OK) {
            processOkResponse(cSeqHeader);
        } else if (responseCode == Response.ACCEPTED) {
            sipCall.setDialog(responseEvent.getDialog());
        } else if (responseCode == Response.REQUEST_TERMINATED) {
            terminateCall();
        } else if (responseCode == Response.NOT_ACCEPTABLE
                && cSeqHeader.getMethod().equals(Request.REFER)) {
            // A 406 to a REFER resumes a call that is on hold. An unhold failure is only logged.
            if (sipCall.state == SoftphoneCallState.HOLD) {
                try {
                    sipCall.hold(false);
                } catch (SoftphoneCallException e) {
                    Logger.logger.error("Cannot unhold on NOT_ACCEPTABLE in REFER\n" + e);
                }
            }
        } else if (responseCode == Response.NOT_ACCEPTABLE_HERE) {
            if (sipCall.parentCall != null) {
                sipCall.parentCall.notify(responseCode, "Deactivated");
                sipCall.parentCall = null;
            }
            terminateCall();
        } else if (responseCode == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST
                || responseCode == Response.REQUEST_TIMEOUT) {
            terminateCall();
        } else if (responseCode == Response.BUSY_HERE
                || responseCode == Response.BUSY_EVERYWHERE) {
            if (sipCall.parentCall != null) {
                sipCall.parentCall.notify(responseCode, "Deactivated");
                sipCall.parentCall = null;
            }
            sipCall.setState(SoftphoneCallState.BUSY);
            this.notifyCallState(new SipHeader(responseEvent.getResponse()));
            
            terminateCall();
        } else {
            // 480 and 404 also reach the range check below
            if (responseCode == Response.TEMPORARILY_UNAVAILABLE) {
                // The parent is told 486 for a 480, not the 480 itself.
                if (sipCall.parentCall != null) {
                    sipCall.parentCall.notify(Response.BUSY_HERE, "Deactivated");
                    sipCall.parentCall = null;
                }
                sipCall.setState(SoftphoneCallState.BUSY);
                this.notifyCallState(new SipHeader(responseEvent.getResponse()));
                
                sipCall.sipUserAgent.notifyStatus("USER_NOT_AVAILABLE");
                
                terminateCall();
            }
            if (responseCode == Response.NOT_FOUND) {
                sipCall.sipUserAgent.notifyStatus("USER_NOT_AVAILABLE");
                if (sipCall.parentCall != null) {
                    sipCall.parentCall.notify(responseCode, "Deactivated");
                    sipCall.parentCall = null;
                }
                terminateCall();
            }
            // 491 returns before the range check, so the call stays up.
            if (responseCode == Response.REQUEST_PENDING) {
                return;
            }
            // Any other final failure from 300 to 606 ends the call; for example, 403 lands here.
            // 480 and 404 also reach this check after ending the call above, so terminateCall runs
            // a second time for them.
            if ((MULTIPLE_CHOICES <= responseCode 
                    && responseCode <= NOT_ACCEPTABLE_ANYWHERE)) {
                terminateCall();
            }
        }
    }
    
    /**
     * Process Session-progress.
     * 
     * @throws SipResponseException SipResponseException
     */
    private void processSessionProgress() throws SipResponseException {
        Logger.logger.info(4, "SipCallResponseProcessor sessionProgress");
        
        Object content = responseEvent.getResponse().getContent();
        // A 183 may arrive without a body. Only a non-empty SDP is applied, and it is decoded with
        // the platform's default charset.
        String sdp = content != null ? new String((byte[]) content) : "";
        
        if (sdp.length() != 0) {
            try {
                sipCall.mediaSession.initRemoteSdp(sdp, true);
            } catch (Exception ex) {
                throw new SipResponseException(
                        "Can't init media session by remote SDP",
                        ex);
            }
        }
        
        sipCall.setState(SoftphoneCallState.SESSION_PROGRESS);
        
        this.notifyCallState(new SipHeader(responseEvent.getResponse()));
        // Requires a client transaction. The dialog is read from it after listeners are notified.
        sipCall.setDialog(responseEvent.getClientTransaction().getDialog());
    }
    
    /**
     * Process ringing.
     * 
     * @param cSeqHeader CSeqHeader
     */
    private void processRinging(final CSeqHeader cSeqHeader) {
        Logger.logger.info(4, "SipCallResponseProcessor ringing");
        
        // Only responses to INVITE refresh From/To and the dialog. For other methods this only
        // logs.
        if (cSeqHeader.getMethod().equals(Request.INVITE)) {
            this.updateFromTo(
                    (FromHeader) responseEvent.getResponse().getHeader(FromHeader.NAME),
                    (ToHeader) responseEvent.getResponse().getHeader(ToHeader.NAME));
            sipCall.setDialog(responseEvent.getClientTransaction().getDialog());
        }
    }
    
    /**
     * Update balance and cost.
     */
    private void updateBalanceAndCost() {
        Logger.logger.info(4, "SipCallResponseProcessor updateBalanceAndCost");
        
        String balance;
        
        // Both headers are optional. A missing balance is reported as an empty string, and a
        // missing cost leaves sipCall.cost unchanged. The values are read through the NIST
        // ExtensionHeaderImpl type.
        Header balanceHeader = responseEvent.getResponse().getHeader(SipConstants.BALANCE_HEADER_NAME);
        Header costHeader = responseEvent.getResponse().getHeader(SipConstants.COST_HEADER_NAME);
        
        balance = "";
        
        if (balanceHeader == null) {
            balanceHeader = responseEvent.getResponse().getHeader(SipConstants.BALANCE_HEADER_NAME);
        }
        
        if (balanceHeader != null) {
            balance = ((ExtensionHeaderImpl) balanceHeader).getHeaderValue();
        }
        
        if (costHeader != null) {
            sipCall.cost = ((ExtensionHeaderImpl) costHeader).getHeaderValue();
        }
        
        // The balance goes to the RTMP client on every qualifying response, even when it is empty.
        sipCall.rtmpClient.notifyBalance(balance, new SipHeader(responseEvent.getResponse()));
    }
    
    /**
     * Process OK-Response.
     * 
     * @param cSeqHeader CSeqHeader
     * 
     * @throws SipResponseException SipResponseException
     */
    private void processOkResponse(final CSeqHeader cSeqHeader) throws SipResponseException {
        Logger.logger.info(4, "SipCallResponseProcessor processOkResponse");
        
        // For a 200 to INVITE, media starts unless it is already running, then the ACK is sent and
        // the answer SDP applied.
        if (cSeqHeader.getMethod().equals(Request.INVITE)) {
            if (!sipCall.mediaSession.isStarted()) {
                sipCall.mediaSession.start();
            }
            sendAckOnFinalOkResponse();
            
            if (null != sipCall.parentCall) {
                sipCall.parentCall.notify(Response.OK, "Deactivated");
                sipCall.parentCall = null;
            }

        } else if (cSeqHeader.getMethod().equals(Request.BYE)) {
            // A 200 to BYE ends the call, with no parent notification on this path.
            terminateCall();
            return;
        } else if (cSeqHeader.getMethod().equals(Request.CANCEL)) {
            if (null != sipCall.parentCall) {
                sipCall.parentCall.notify(Response.REQUEST_TERMINATED, "Deactivated");
                sipCall.parentCall = null;
            }
            finishCancel();
        } else if (cSeqHeader.getMethod().equals(Request.NOTIFY)
                && sipCall.stateNotify == Response.TRYING) {
            
            try {
                SipCall newCall = (SipCall) sipCall.sipUserAgent.makeCall(
                        sipCall.rtmpClient.getLogin(),
                        sipCall.referTarget,
                        sipCall.rtmpClient.getLogin(),
                        sipCall.sdpStateAudio,
                        sipCall.sdpStateVideo, 
                        sipCall.sdpStateMessage,
                        null);
                newCall.parentCall = sipCall;
            } catch (LicenseRestictionException ex) {
                Logger.logger.info(4, ex.getMessage());
            } catch (RequestException ex) {
                Logger.logger.info(4, ex.getMessage());
            }
        }
    }
    
    /**
     * Send ACK on final OK-Response.
     * 
     * @throws SipResponseException SipResponseException
     */
    private void sendAckOnFinalOkResponse() throws SipResponseException {
        Logger.logger.info(4, "SipCallResponseProcessor sendAckOnFinalOkResponse");
        
        
        StringBuffer sb = new StringBuffer();
        sb.append("sipCall=" + sipCall);
        sb.append("\n");
        sb.append("responseEvent.getClientTransaction()=" + responseEvent.getClientTransaction());
        sb.append("\n");
        sb.append("responseEvent.getResponse()=" + responseEvent.getResponse());
        sb.append("responseEvent.getDialog()=" + responseEvent.getDialog());

        Logger.logger.info(4, sb.toString());
        // The 200 must carry a body. A null content throws NullPointerException here, before the
        // ACK is sent.
        String sdp = new String((byte[]) responseEvent.getResponse().getContent());
        
        // The ACK goes out before the remote SDP is applied, so an SDP failure still leaves the
        // dialog acknowledged.
        sendAck();
        
        try {
            sipCall.mediaSession.initRemoteSdp(sdp, true);
        } catch (Exception ex) {
            throw new SipResponseException(
                    "Can't init media session by remote SDP",
                    ex);
        }
        processPendingDtmf();
        
        // Call state follows the audio direction: sendrecv gives TALK, and anything else, such as
        // sendonly after hold, gives HOLD. A null audio state throws here.
        if (sipCall.sdpStateAudio.equals(SdpState.sendrecv)) {
            sipCall.state = SoftphoneCallState.TALK;
        } else {
            sipCall.state = SoftphoneCallState.HOLD;
        }
        
        this.notifyCallState(new SipHeader(responseEvent.getResponse()));
        
        // Elapsed time is measured from the timestamp that LogContext holds for response
        // processing.
        long spentReceiveResponse = System.currentTimeMillis() - LogContext.getProcessResponseEventTimestamp();
        Logger.logger.info("************************** RESPONSE PROCESSED IN: " + spentReceiveResponse + " ms");
    }
    
    /**
     * Send ACK.
     * 
     * @throws SipResponseException SipResponseException
     */
    private void sendAck() throws SipResponseException {
        Logger.logger.info(4, "SipCallResponseProcessor sendAck");
        
        Request ack = null;
        
        CSeqHeader cSeq = (CSeqHeader) responseEvent.getResponse().getHeader(CSeqHeader.NAME);
        
        try {
            // The ACK carries the CSeq number of the 200 it acknowledges, which is what the
            // dialog's createAck takes.
            ack = sipCall.getDialog().createAck(cSeq.getSeqNumber());
            sipCall.sipUserAgent.prepareRequest(ack);
            sipCall.sipUserAgent.completeRequest(ack);
        } catch (Exception e) {
            throw new SipResponseException("Can't create ACK REQUEST", e);
        }
        Logger.logger.sipLog("REQUEST >>> ", ack.getMethod(), ack.toString());
        try {
            // Build failures and send failures are wrapped with separate messages.
            sipCall.getDialog().sendAck(ack);
        } catch (SipException e) {
            throw new SipResponseException("Can not send ACK REQUEST", e);
        }
    }
}
