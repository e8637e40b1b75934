/*
 * Null-object call that stands in when no real call matches an id, so callers can use call
 * operations without null checks. Nearly every operation does nothing or returns null, an empty
 * string or an empty AMF object. isFake returns true so callers can tell it apart from a real
 * call. Incoming requests are the one case with real work: processRequest still passes them to a
 * RequestHandler built around this object.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.exception2.SipRequestException;
import com.wowza.wms.amf.AMFDataObj;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

public class NullSipCall extends SipCall implements CallHandle {
    
    /**
     * Single shared instance; the private constructor stops other code from creating more, so
     * callers can compare by identity.
     */
    public static final NullSipCall instance = new NullSipCall();
    
    private NullSipCall() {
    }
    
    @Override
    public String getId() {
        return null;
    }
    
    @Override
    public void answer(Boolean isVideoCall) {
    }

    @Override
    public void updateCallToVideo() {
    }
    
    @Override
    public SoftphoneCallState getState() {
        return null;
    }

    @Override
    public void hangup() {
    }
    
    /**
     * Lets callers detect the placeholder without comparing against instance.
     */
    @Override
    public boolean isFake() {
        return true;
    }
    
    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {        
    }
    
    @Override
    public void processIOException(IOExceptionEvent event) {
        
    }
    
    /**
     * Requests for an unknown call are still processed by RequestHandler, with this placeholder as
     * the call, instead of being ignored like the other events.
     */
    @Override
    public void processRequest(RequestEvent event) throws SipRequestException {
        RequestHandler requestHandler = new RequestHandler(this, event);
        requestHandler.process();
    }
    
    @Override
    public void processResponse(ResponseEvent event) {        
    }
    
    @Override
    public void processTimeout(TimeoutEvent event) {        
    }
    
    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {        
    }

    @Override
    public void sendDtmf(String digit) {
    }

    @Override
    public void writeAudio(byte[] buff, int len, long ts) {        
    }

    @Override
    public void writeVideo(byte[] buff, int len, long ts) {        
    }

    @Override
    public String getCost() {
        return "";
    }

    @Override
    public String getCallee() {
        return null;
    }

    @Override
    public AMFDataObj toAMFDataObj() {
        return new AMFDataObj();
    }

}
