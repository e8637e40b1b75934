package com.norvanix.sip.call;

import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.SipUserAgent;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * What the processors of a call's commands, responses and requests share.
 */
public class SipCallBase {

    /** The call processed. */
    protected SipCall sipCall;

    /**
     * Tells the RTMP client the call's state; sipHeader is null when no SIP message caused it.
     */
    protected void notifyCallState(SipHeader sipHeader) {
        sipCall.rtmpClient.notifyCallState(sipCall.getId(), sipCall.state, sipHeader);
    }

    protected void updateFromTo(FromHeader from, ToHeader to) {
        sipCall.setFromTo(SipUserAgent.userOf(from.getAddress()), SipUserAgent.userOf(to.getAddress()));
    }

    /**
     * Ends the call: media stopped, state FINISHED told to the client, call removed from the
     * registry. Does nothing for an ended call.
     */
    protected void terminateCall() {
        if (sipCall.state == SoftphoneCallState.FINISHED) {
            return;
        }
        Logger.logger.info(4, "SipCallBase terminateCall " + sipCall.getId());
        sipCall.mediaSession.stop();
        sipCall.state = SoftphoneCallState.FINISHED;
        sipCall.sipUserAgent.getRegistry().removeCall(sipCall.getId());
        notifyCallState(null);
    }

    /**
     * The far end confirmed our CANCEL: the call ends.
     */
    protected void finishCancel() {
        terminateCall();
    }

    /**
     * Sends the digits asked for before the call was answered.
     */
    protected void processPendingDtmf() {
        for (String digit : sipCall.takePendingDtmf()) {
            try {
                sipCall.sendDtmfNow(digit);
            } catch (SoftphoneCallException e) {
                Logger.logger.error("Can not send pending DTMF " + digit, e);
            }
        }
    }

    /**
     * Sends BYE in the call's dialog; its 200 ends the call.
     */
    protected void bye() throws SipException {
        Request bye = sipCall.getDialog().createRequest(Request.BYE);
        bye.addHeader(sipCall.sipUserAgent.createCustomHeader());
        ClientTransaction tx = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(bye);
        Logger.logger.sipLog("REQUEST >>> ", bye.getMethod(), bye.toString());
        sipCall.getDialog().sendRequest(tx);
    }

    /**
     * Answers the incoming INVITE with code; a final error response ends the call.
     */
    protected void sendResponse(int code) throws ParseException, SipException, InvalidArgumentException {
        Response response = sipCall.sipUserAgent.createResponse(code, sipCall.originalRequest);
        Logger.logger.sipLog("RESPONSE >>> ", Request.INVITE, response.toString());
        sipCall.inviteServerTransaction.sendResponse(response);
        if (code >= Response.MULTIPLE_CHOICES) {
            terminateCall();
        }
    }
}
