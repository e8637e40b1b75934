package com.norvanix.context;

import com.norvanix.sip.call.SipCall;

import org.apache.log4j.MDC;

/**
 * Per-thread log context: the id of the call being handled, and when the SIP listener took the
 * current response in.
 */
public class LogContext {

    private static final ThreadLocal<Long> responseTimestamp = new ThreadLocal<Long>();

    /**
     * Puts the call's id in the log context of this thread.
     */
    public static void putSipCall(SipCall sipCall) {
        String id = sipCall != null ? sipCall.getId() : null;
        if (id != null) {
            MDC.put("callId", id);
        } else {
            MDC.remove("callId");
        }
    }

    public static void setProcessResponseEventTimestamp(long timestamp) {
        responseTimestamp.set(timestamp);
    }

    /**
     * @return when the SIP listener took the response in, or now when it took none on this thread
     */
    public static long getProcessResponseEventTimestamp() {
        Long timestamp = responseTimestamp.get();
        return timestamp != null ? timestamp : System.currentTimeMillis();
    }
}
