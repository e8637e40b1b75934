package com.norvanix.sip.call;

import com.norvanix.exception2.SipRequestException;
import com.norvanix.sdk.media.IMediaWriter;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.wowza.wms.amf.AMFDataObj;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/**
 * A call's public face: the commands the RTMP client gives it, the SIP events the user agent
 * routes to it, and the Flash client's media it writes to the far end.
 */
public interface CallHandle extends IMediaWriter {

    /**
     * @return the SIP Call-ID
     */
    String getId();

    /**
     * Answers an incoming call with 200 and our SDP, and starts media.
     */
    void answer(Boolean isVideoCall) throws SoftphoneCallException;

    /**
     * Offers video in a re-INVITE.
     */
    void updateCallToVideo() throws SoftphoneCallException;

    SoftphoneCallState getState();

    /**
     * Ends the call: BYE when answered, CANCEL for our unanswered INVITE, 600 for an unanswered
     * incoming one.
     */
    void hangup() throws SoftphoneCallException;

    /**
     * Puts the call on hold, or resumes it, with a re-INVITE.
     */
    void hold(boolean hold) throws SoftphoneCallException;

    /**
     * Transfers the far end to target with REFER.
     */
    void transfer(String target) throws SoftphoneCallException;

    /**
     * @return true for the stand-in of a call that does not exist
     */
    boolean isFake();

    void processDialogTerminated(DialogTerminatedEvent event);

    void processIOException(IOExceptionEvent event);

    void processRequest(RequestEvent event) throws SipRequestException;

    void processResponse(ResponseEvent event);

    void processTimeout(TimeoutEvent event);

    void processTransactionTerminated(TransactionTerminatedEvent event);

    /**
     * Sends a DTMF digit, over SIP INFO or RTP as the "dtmf" setting says.
     */
    void sendDtmf(String digit) throws SoftphoneCallException;

    String getCost();

    String getCallee();

    AMFDataObj toAMFDataObj();
}
