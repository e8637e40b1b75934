/*
 * Holds the address, header and message factories of JAIN-SIP. SipUserAgent creates them once,
 * together with the shared stack, and every agent returns the same instance from getFactories. The
 * package-private constructor keeps creation inside the package, and the getters only return the
 * stored factories.
 */
package com.norvanix.sip;

import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

/**
 * The JAIN-SIP factories of the stack.
 */
public class SipFactories {

    private final AddressFactory addressFactory;
    private final HeaderFactory headerFactory;
    private final MessageFactory messageFactory;

    SipFactories(AddressFactory addressFactory, HeaderFactory headerFactory, MessageFactory messageFactory) {
        this.addressFactory = addressFactory;
        this.headerFactory = headerFactory;
        this.messageFactory = messageFactory;
    }

    public AddressFactory getAddressFactory() {
        return addressFactory;
    }

    public HeaderFactory getHeaderFactory() {
        return headerFactory;
    }

    public MessageFactory getMessageFactory() {
        return messageFactory;
    }
}
