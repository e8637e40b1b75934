package com.norvanix.sip;

/**
 * Names of the SIP provider's own headers.
 */
public interface SipConstants {

    /** The caller's balance, sent by the provider in provisional and 200 responses. */
    public static final String BALANCE_HEADER_NAME = "X-Balance";

    /** The call's cost. */
    public static final String COST_HEADER_NAME = "X-Cost";
}
