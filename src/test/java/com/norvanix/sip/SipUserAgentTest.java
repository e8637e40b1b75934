/*
 * Tests the user agent end to end: one SipPeer on port 5090 acts as far end and provider, and one
 * Client, registered once for the class, turns the softphone's callbacks into strings. Tests share
 * both, so each starts by clearing their queues, then checks the peer's queued requests and
 * responses and Client.events, which expect reads in order while passing over unrelated events.
 * Calls are looked up by Call-ID through the softphone, and an ended call comes back as a fake
 * handle.
 */
package com.norvanix.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.sdk.rtmp.AbstractRtmpClient;
import com.norvanix.sdk.rtmp.RtmpClientConfig;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.Softphone;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sip.call.CallHandle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.RequestEvent;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SIP jobs, through the user agent's listener, against a JAIN-SIP peer that is both the far
 * end and the SIP provider.
 */
public class SipUserAgentTest {

    /**
     * Shared by every test and created once in register.
     */
    static SipPeer peer;
    static Client alice;
    /**
     * The user agent's SIP port, read from its REGISTER Contact and used to address out-of-dialog
     * requests to it.
     */
    static int alicePort;

    static class Client extends AbstractRtmpClient {
        /**
         * Filled on the user agent's threads and read by the test thread.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        Client(int providerPort) {
            // Points the client at the peer as provider on providerPort, as user alice with
            // password secret; the peer answers the REGISTER this triggers in register.
            super(new RtmpClientConfig("alice", null, "secret", "127.0.0.1", providerPort, "Alice", true, "test", "test", 176, 144, null, 103), null);
        }

        /**
         * Only the state name is kept and the call id is dropped, so tests tell calls apart by the
         * order of events.
         */
        public void notifyCallState(String callId, SoftphoneCallState state, SipHeader sipHeader) {
            events.add("STATE " + state);
        }

        public void notifyBalance(String balance, SipHeader sipHeader) {
        }

        public void notifyStatus(String status) {
            events.add("STATUS " + status);
        }

        @Override
        public void notifyMessage(InstantMessage message) {
            events.add("MESSAGE " + message.getBody());
        }

        @Override
        public void notifyRequest(RequestEvent event) {
            events.add("REQUEST " + event.getRequest().getMethod());
        }

        /** Waits for event, passing over the others. */
        void expect(String event) throws InterruptedException {
            String next;
            do {
                // Each poll waits up to 10 seconds, and events before the wanted one are
                // discarded, so a later expect cannot see them.
                next = events.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + event, next);
            } while (!next.equals(event));
        }
    }

    /** Registration with the provider, answering its digest challenge. */
    @BeforeClass
    public static void register() throws Exception {
        peer = new SipPeer(5090);
        alice = new Client(5090);
        // The first REGISTER gets a 401 with a Digest challenge; the retry must carry an
        // Authorization header for alice before the 200 completes registration.
        RequestEvent register = peer.request(Request.REGISTER);
        WWWAuthenticateHeader challenge = peer.headerFactory.createWWWAuthenticateHeader("Digest");
        challenge.setRealm("127.0.0.1");
        challenge.setNonce("4b1c");
        peer.respond(register, 401, null, challenge);
        register = peer.request(Request.REGISTER);
        assertEquals("alice", ((AuthorizationHeader) register.getRequest().getHeader(AuthorizationHeader.NAME)).getUsername());
        peer.respond(register, 200, null);
        alice.expect("STATUS REGISTERED");
        alicePort = ((SipURI) ((ContactHeader) register.getRequest().getHeader(ContactHeader.NAME)).getAddress().getURI()).getPort();
    }

    @Test
    public void registerRefreshComesAfterTheChallengedRetry() throws Exception {
        // Reflection reaches the private sipUserAgent field of the Softphone and the private
        // register method of SipUserAgent to force a refresh.
        Field agent = Softphone.class.getDeclaredField("sipUserAgent");
        agent.setAccessible(true);
        Method refresh = SipUserAgent.class.getDeclaredMethod("register");
        refresh.setAccessible(true);
        refresh.invoke(agent.get(alice.getSoftphone()));
        RequestEvent register = peer.request(Request.REGISTER);
        // CSeq counts on across REGISTERs: 1 for the challenged request, 2 for the retry, so the
        // refresh carries 3.
        assertEquals(3, ((CSeqHeader) register.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber());
        peer.respond(register, 200, null);
        alice.expect("STATUS REGISTERED");
    }

    @Before
    public void clear() {
        alice.events.clear();
        peer.requests.clear();
        peer.responses.clear();
    }

    private static String body(RequestEvent event) {
        // The raw content is decoded with the platform charset; the SDP and DTMF bodies here are
        // ASCII.
        return new String(event.getRequest().getRawContent());
    }

    private CallHandle ringingIncomingCall() throws Exception {
        // The user agent answers the peer's INVITE with 180 by itself, and the call then reports
        // RING.
        Request invite = peer.send(Request.INVITE, "alice", alicePort, SipPeer.sdp("sendrecv"), "application/sdp");
        assertEquals(180, peer.response());
        alice.expect("STATE RING");
        return alice.getSoftphone().getCall(((CallIdHeader) invite.getHeader(CallIdHeader.NAME)).getCallId());
    }

    private RequestEvent outgoingCall() throws Exception {
        alice.getSoftphone().call("bob", false);
        alice.expect("STATE CALLING");
        return peer.request(Request.INVITE);
    }

    @Test
    public void outgoingCallTalksHoldsSendsDtmfTransfersAndHangsUp() throws Exception {
        RequestEvent invite = outgoingCall();
        // The request URI uses the provider's host and port, 5090.
        assertTrue(invite.getRequest().getRequestURI().toString().startsWith("sip:bob@127.0.0.1:5090"));
        peer.respond(invite, 180, null);
        alice.expect("STATE RING");
        CallHandle call = alice.getSoftphone().getCall(((CallIdHeader) invite.getRequest().getHeader(CallIdHeader.NAME)).getCallId());
        // DTMF asked for while ringing waits until the call is up: the peer sees the ACK first and
        // only then an INFO with body 5\r\n.
        call.sendDtmf("5");
        peer.respond(invite, 200, SipPeer.sdp("sendrecv"));
        peer.request(Request.ACK);
        RequestEvent info = peer.request(Request.INFO);
        assertEquals("5\r\n", body(info));
        peer.respond(info, 200, null);
        alice.expect("STATE TALK");

        // Hold sends a re-INVITE with a=sendonly and the recvonly answer brings HOLD; unholding
        // sends a=sendrecv and returns to TALK.
        call.hold(true);
        RequestEvent reInvite = peer.request(Request.INVITE);
        assertTrue(body(reInvite).contains("a=sendonly"));
        peer.respond(reInvite, 200, SipPeer.sdp("recvonly"));
        alice.expect("STATE HOLD");
        call.hold(false);
        reInvite = peer.request(Request.INVITE);
        assertTrue(body(reInvite).contains("a=sendrecv"));
        peer.respond(reInvite, 200, SipPeer.sdp("sendrecv"));
        alice.expect("STATE TALK");

        // Adding video re-offers with an m=video line; the peer's audio-only answer still leaves
        // the call in TALK.
        call.updateCallToVideo();
        reInvite = peer.request(Request.INVITE);
        assertTrue(body(reInvite).contains("m=video"));
        peer.respond(reInvite, 200, SipPeer.sdp("sendrecv"));
        alice.expect("STATE TALK");

        // A blind transfer sends REFER with a Refer-To naming carol at the provider; after the
        // 202, the peer's NOTIFY carrying a sipfrag 200 and a terminated subscription is answered
        // 200 and passed to notifyRequest.
        call.transfer("carol");
        RequestEvent refer = peer.request(Request.REFER);
        assertTrue(refer.getRequest().getHeader("Refer-To").toString().contains("sip:carol@127.0.0.1:5090"));
        peer.respond(refer, 202, null);
        Request notify = peer.dialog.createRequest(Request.NOTIFY);
        notify.addHeader(peer.headerFactory.createEventHeader("refer"));
        notify.addHeader(peer.headerFactory.createSubscriptionStateHeader("terminated"));
        notify.setContent("SIP/2.0 200 OK\r\n", peer.headerFactory.createContentTypeHeader("message", "sipfrag"));
        peer.dialog.sendRequest(peer.provider.getNewClientTransaction(notify));
        assertEquals(200, peer.response());
        alice.expect("REQUEST NOTIFY");

        // After the BYE's 200 the call finishes, and getCall then returns a fake handle for its
        // id.
        call.hangup();
        peer.respond(peer.request(Request.BYE), 200, null);
        alice.expect("STATE FINISHED");
        assertTrue(alice.getSoftphone().getCall(call.getId()).isFake());
    }

    @Test
    public void incomingCallAnsweredAndEndedByFarEnd() throws Exception {
        CallHandle call = ringingIncomingCall();
        call.answer(false);
        // This 200 is the user agent's answer to the peer's INVITE; SipPeer ACKs it in
        // processResponse, which also stores the dialog that send(BYE) uses.
        assertEquals(200, peer.response());
        alice.expect("STATE TALK");
        peer.send(Request.BYE);
        assertEquals(200, peer.response());
        alice.expect("STATE FINISHED");
        assertTrue(alice.getSoftphone().getCall(call.getId()).isFake());
    }

    @Test
    public void unansweredCallsAreRejectedOrCancelled() throws Exception {
        ringingIncomingCall();
        ringingIncomingCall();
        // hangupAll rejects both ringing incoming calls with 600, and each call finishes.
        alice.getSoftphone().hangupAll();
        assertEquals(600, peer.response());
        assertEquals(600, peer.response());
        alice.expect("STATE FINISHED");
        alice.expect("STATE FINISHED");

        RequestEvent invite = outgoingCall();
        peer.respond(invite, 180, null);
        alice.expect("STATE RING");
        // A ringing outgoing call is cancelled instead: the peer answers the CANCEL with 200 and
        // the INVITE with 487 before the call finishes.
        alice.getSoftphone().hangupAll();
        peer.respond(peer.request(Request.CANCEL), 200, null);
        peer.respond(invite, 487, null);
        alice.expect("STATE FINISHED");
    }

    @Test
    public void offersWithNoCodecOfOursGet488() throws Exception {
        // The offer keeps only payload type 9, which matches none of our codecs, so the INVITE
        // gets 488 and never rings.
        String g722 = SipPeer.sdp("sendrecv").replace("RTP/AVP 0 101", "RTP/AVP 9");
        peer.send(Request.INVITE, "alice", alicePort, g722, "application/sdp");
        assertEquals(488, peer.response());
        assertFalse(alice.events.contains("STATE RING"));

        CallHandle call = ringingIncomingCall();
        call.answer(false);
        assertEquals(200, peer.response());
        alice.expect("STATE TALK");
        // The same offer as an in-dialog re-INVITE is also refused with 488, and the call stays in
        // TALK.
        Request reInvite = peer.dialog.createRequest(Request.INVITE);
        reInvite.setContent(g722, peer.headerFactory.createContentTypeHeader("application", "sdp"));
        peer.dialog.sendRequest(peer.provider.getNewClientTransaction(reInvite));
        assertEquals(488, peer.response());
        assertEquals(SoftphoneCallState.TALK, call.getState());
        call.hangup();
        peer.respond(peer.request(Request.BYE), 200, null);
        alice.expect("STATE FINISHED");
    }

    @Test
    public void failureResponsesEndTheCall() throws Exception {
        // Each row is a final response code followed by the events expected in order before STATE
        // FINISHED; 503 and 408 are only checked for FINISHED.
        String[][] outcomes = {{"486", "STATE BUSY"}, {"480", "STATE BUSY", "STATUS USER_NOT_AVAILABLE"},
            {"404", "STATUS USER_NOT_AVAILABLE"}, {"503"}, {"408"}};
        for (String[] outcome : outcomes) {
            peer.respond(outgoingCall(), Integer.parseInt(outcome[0]), null);
            for (int i = 1; i < outcome.length; i++) {
                alice.expect(outcome[i]);
            }
            alice.expect("STATE FINISHED");
        }
    }

    @Test
    public void challengeProvisionalAndPendingResponsesLeaveTheCall() throws Exception {
        RequestEvent invite = outgoingCall();
        ProxyAuthenticateHeader challenge = peer.headerFactory.createProxyAuthenticateHeader("Digest");
        challenge.setRealm("127.0.0.1");
        challenge.setNonce("7e2a");
        // A 407 with a Proxy-Authenticate challenge makes the user agent resend the INVITE with
        // Proxy-Authorization.
        peer.respond(invite, 407, null, challenge);
        invite = peer.request(Request.INVITE);
        assertNotNull(invite.getRequest().getHeader(ProxyAuthorizationHeader.NAME));
        // A 181 leaves the call as it is, and the following 200 brings TALK.
        peer.respond(invite, 181, null);
        peer.respond(invite, 200, SipPeer.sdp("sendrecv"));
        alice.expect("STATE TALK");
        CallHandle call = alice.getSoftphone().getCall(((CallIdHeader) invite.getRequest().getHeader(CallIdHeader.NAME)).getCallId());
        call.hold(true);
        // A 491 to the hold re-INVITE leaves the call live in TALK; the 300 ms wait gives the user
        // agent time to handle the 491 before the checks.
        peer.respond(peer.request(Request.INVITE), 491, null);
        Thread.sleep(300);
        assertFalse(call.isFake());
        assertEquals(SoftphoneCallState.TALK, call.getState());
        call.hangup();
        peer.respond(peer.request(Request.BYE), 200, null);
        alice.expect("STATE FINISHED");
    }

    @Test
    public void farEndReferPlacesNewCallReportedByNotify() throws Exception {
        // The far end's REFER gets 202, and the user agent reports progress by NOTIFY: a sipfrag
        // 100 first, then a 200 with the subscription terminated for reason deactivated once carol
        // answers.
        ringingIncomingCall().answer(false);
        assertEquals(200, peer.response());
        Request refer = peer.dialog.createRequest(Request.REFER);
        refer.addHeader(peer.headerFactory.createReferToHeader(peer.addressFactory.createAddress("sip:carol@127.0.0.1:5090")));
        peer.dialog.sendRequest(peer.provider.getNewClientTransaction(refer));
        assertEquals(202, peer.response());
        RequestEvent notify = peer.request(Request.NOTIFY);
        assertTrue(body(notify).startsWith("SIP/2.0 100"));
        peer.respond(notify, 200, null);
        // The new INVITE goes exactly to the Refer-To address.
        RequestEvent invite = peer.request(Request.INVITE);
        assertEquals("sip:carol@127.0.0.1:5090", invite.getRequest().getRequestURI().toString());
        peer.respond(invite, 200, SipPeer.sdp("sendrecv"));
        notify = peer.request(Request.NOTIFY);
        assertTrue(body(notify).startsWith("SIP/2.0 200"));
        assertTrue(notify.getRequest().getHeader("Subscription-State").toString().contains("terminated;reason=deactivated"));
        peer.respond(notify, 200, null);
        // hangupAll ends both the first call and the one to carol, so two BYEs arrive and two
        // calls finish.
        alice.getSoftphone().hangupAll();
        peer.respond(peer.request(Request.BYE), 200, null);
        peer.respond(peer.request(Request.BYE), 200, null);
        alice.expect("STATE FINISHED");
        alice.expect("STATE FINISHED");
    }

    @Test
    public void messageIsPassedOn() throws Exception {
        // An out-of-dialog MESSAGE with a text/plain body is answered 200 and its body is handed
        // to notifyMessage.
        peer.send(Request.MESSAGE, "alice", alicePort, "hello", "text/plain");
        assertEquals(200, peer.response());
        alice.expect("MESSAGE hello");
    }
}
