/*
 * Table of active calls keyed by call id. Every method except hangupAll holds the map's lock for
 * its main work, so steps such as iterating, or hanging up and then clearing, run as one unit
 * against other registry calls. getCall never returns null: an unknown id gives the shared
 * NullSipCall placeholder.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SipCallRegistry {

    /** Existing calls by id. */
    private Map<String, CallHandle> calls = Collections.synchronizedMap(new HashMap<String, CallHandle>());
    
    public CallHandle getCall(String sessionId) {
        synchronized (calls) {
            Logger.logger.debug("synchronized SipCalls.getCall " + sessionId);
            CallHandle call = calls.get(sessionId);
            if (null != call) {
                return call;
            }
            // Callers get the placeholder instead of null, so they can call its methods directly
            // and check isFake.
            return NullSipCall.instance;
        }        
    }
    
    public void clearCalls() throws SoftphoneCallException {
        synchronized (calls) {
            Logger.logger.info(4, "SipCalls.clearCalls " + calls.size());
            // Hangs up a copied array, so calls that remove themselves during hangup do not
            // disturb the loop, since the lock is reentrant. clear then drops any calls that
            // remain. A hangup that throws stops the loop and skips clear.
            for (CallHandle call : calls.values().toArray(new CallHandle[0])) {
                call.hangup();
            }
            calls.clear();
        }
    }
    
    public void removeCall(String sessionId) {
        synchronized (calls) {
            Logger.logger.info(4, "synchronized SipCalls.remove " + sessionId);
            calls.remove(sessionId);
        }
    }
    
    public void addCall(CallHandle call) {
        synchronized (calls) {
            Logger.logger.info(4, "synchronized SipCalls.add " + call.getId());
            // The key is getId at the time of insertion. A second call with the same id replaces
            // the first.
            calls.put(call.getId(), call);
        }
    }
    
    public Set<String> getCallIds() {
        Logger.logger.info(4, "synchronized SipCalls.getCalls " + calls.size());
        // Returns a copy, so callers can iterate it without holding the lock.
        Set<String> ret = new HashSet<String>();
        synchronized (calls) {
            for (String key : calls.keySet()) {
                ret.add(key);
            }
        }
        return ret;
    }
    
    public int size() {
        synchronized (calls) {
            return calls.size();
        }
    }
    
    /**
     * Hangs up over a snapshot: a call that ends at once leaves the map during the loop.
     */
    public void hangupAll() throws SoftphoneCallException {
        // toArray on the synchronized values view locks the map while copying, but the hangups
        // themselves run without the lock.
        for (CallHandle call :  calls.values().toArray(new CallHandle[0])) {
            call.hangup();
        }
    }
}
