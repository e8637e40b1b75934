/*
 * Stand-in: the JAIN-SIP release served to this build lacks this exception; it is declared here
 * as the SIP call's CANCEL handling names it.
 */
package gov.nist.javax.sip.stack.exception;

import javax.sip.SipException;

/**
 * The transaction a CANCEL is meant for is gone, because its final response has come.
 */
public class CouldNotFindOriginalTxToCancelException extends SipException {

    public CouldNotFindOriginalTxToCancelException(String message) {
        super(message);
    }
}
