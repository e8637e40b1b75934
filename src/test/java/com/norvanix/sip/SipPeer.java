/*
 * Runs a JAIN-SIP stack that plays both the far end and the provider for the tests. The stack's
 * listener thread puts received requests and responses on queues; test threads take them with
 * request and response, each waiting up to 10 seconds, then reply with respond or start requests
 * with send. Each non-ACK request gets a server transaction stored under it so respond can find
 * it, and dialog holds the latest dialog seen, for in-dialog requests.
 */
package com.norvanix.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The far end of the tests (and their SIP provider): a JAIN-SIP user agent on its own stack that
 * queues what it receives, answers as the test says and ACKs the 200s to its INVITEs.
 */
public class SipPeer implements SipListener {

    /**
     * The %s takes a direction attribute such as sendrecv; the offer holds PCMU at payload type 0
     * and telephone-event at 101 with events 0 to 15, on audio port 30000.
     */
    static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio 30000 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=%s\r\n";

    final int port;
    final AddressFactory addressFactory;
    final HeaderFactory headerFactory;
    final MessageFactory messageFactory;
    final SipProvider provider;
    /**
     * Filled by the stack's listener thread and drained by the test thread, hence blocking queues.
     */
    final BlockingQueue<RequestEvent> requests = new LinkedBlockingQueue<RequestEvent>();
    final BlockingQueue<Response> responses = new LinkedBlockingQueue<Response>();
    /**
     * Filled by processRequest and read by respond with the Request the RequestEvent returns.
     */
    private final Map<Request, ServerTransaction> transactions = new ConcurrentHashMap<Request, ServerTransaction>();
    /**
     * Set by respond, send and processResponse, each replacing the last; send(method) and tests
     * building in-dialog requests use it.
     */
    Dialog dialog;

    SipPeer(int port) throws Exception {
        this.port = port;
        SipFactory factory = SipFactory.getInstance();
        Properties properties = new Properties();
        // The stack name includes the port, so peers on different ports get distinct names.
        properties.setProperty("javax.sip.STACK_NAME", "peer" + port);
        SipStack stack = factory.createSipStack(properties);
        addressFactory = factory.createAddressFactory();
        headerFactory = factory.createHeaderFactory();
        messageFactory = factory.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        provider.addSipListener(this);
    }

    static String sdp(String direction) {
        return String.format(SDP, direction);
    }

    /** Waits for a request of method, passing over ACKs when method is not ACK. */
    RequestEvent request(String method) throws InterruptedException {
        RequestEvent event;
        // An ACK is skipped when another method is awaited; asking for ACK takes the next request
        // of any method and then asserts it is an ACK.
        do {
            event = requests.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + method, event);
        } while (!method.equals(Request.ACK) && Request.ACK.equals(event.getRequest().getMethod()));
        assertEquals(method, event.getRequest().getMethod());
        return event;
    }

    /** Waits for a response, passing over 100s. */
    int response() throws InterruptedException {
        Response response;
        // 100 Trying responses are skipped, so the result is the first other status code.
        do {
            response = responses.poll(10, TimeUnit.SECONDS);
            assertNotNull("no response", response);
        } while (response.getStatusCode() == Response.TRYING);
        return response.getStatusCode();
    }

    void respond(RequestEvent event, int code, String sdp, Header... headers) throws Exception {
        Request request = event.getRequest();
        Response response = messageFactory.createResponse(code, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        // A request outside a dialog has no To tag, so its response gets tag peer; in-dialog
        // requests keep their own tag.
        if (to.getTag() == null) {
            to.setTag("peer");
        }
        response.addHeader(headerFactory.createContactHeader(addressFactory.createAddress("sip:bob@127.0.0.1:" + port)));
        for (Header header : headers) {
            response.addHeader(header);
        }
        if (sdp != null) {
            response.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
        }
        // Only non-ACK requests are stored, so respond works on requests processRequest has
        // registered.
        ServerTransaction st = transactions.get(request);
        st.sendResponse(response);
        // A response to an INVITE leaves the server transaction with a dialog, which later
        // in-dialog sends use.
        if (st.getDialog() != null) {
            dialog = st.getDialog();
        }
    }

    /**
     * Sends an out-of-dialog request to user at the SIP port of the user agent.
     */
    Request send(String method, String user, int userAgentPort, String body, String type) throws Exception {
        SipURI uri = addressFactory.createSipURI(user, "127.0.0.1");
        uri.setPort(userAgentPort);
        Address from = addressFactory.createAddress("sip:bob@127.0.0.1:" + port);
        // A fresh Call-ID and CSeq 1 start a new request outside any dialog; From carries tag bob
        // and To has none.
        Request request = messageFactory.createRequest(uri, method, provider.getNewCallId(), headerFactory.createCSeqHeader(1L, method),
                headerFactory.createFromHeader(from, "bob"), headerFactory.createToHeader(addressFactory.createAddress(uri), null),
                Collections.singletonList(headerFactory.createViaHeader("127.0.0.1", port, "udp", null)),
                headerFactory.createMaxForwardsHeader(70));
        request.addHeader(headerFactory.createContactHeader(from));
        // type must have the form major/minor, such as text/plain.
        request.setContent(body, headerFactory.createContentTypeHeader(type.split("/")[0], type.split("/")[1]));
        ClientTransaction tx = provider.getNewClientTransaction(request);
        if (method.equals(Request.INVITE)) {
            // Keeping the INVITE's dialog lets send(method) send a BYE in the same call.
            dialog = tx.getDialog();
        }
        tx.sendRequest();
        return request;
    }

    /**
     * Sends a request in the dialog.
     */
    Request send(String method) throws Exception {
        // Needs dialog set earlier by an INVITE, a response or a 200 to an INVITE.
        Request request = dialog.createRequest(method);
        dialog.sendRequest(provider.getNewClientTransaction(request));
        return request;
    }

    public void processRequest(RequestEvent event) {
        try {
            if (!Request.ACK.equals(event.getRequest().getMethod())) {
                ServerTransaction st = event.getServerTransaction();
                // Requests the stack has no transaction for get a new server transaction here,
                // before queuing, so respond can send on it; ACKs get none.
                transactions.put(event.getRequest(), st != null ? st : provider.getNewServerTransaction(event.getRequest()));
            }
            requests.add(event);
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked, as the listener methods cannot declare
            // them.
            throw new IllegalStateException(e);
        }
    }

    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        // Every response is queued, including 100 Trying, which response() skips.
        responses.add(response);
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // Only a 200 to an INVITE is ACKed, with the INVITE's CSeq number, in the dialog of that
        // response.
        if (response.getStatusCode() == Response.OK && Request.INVITE.equals(cseq.getMethod())) {
            try {
                dialog = event.getDialog();
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Timeouts, I/O errors and terminations are ignored; a test that misses a message fails on its
     * 10-second poll instead.
     */
    public void processTimeout(TimeoutEvent event) {
    }

    public void processIOException(IOExceptionEvent event) {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
