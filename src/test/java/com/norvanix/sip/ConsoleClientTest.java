/*
 * Drives ConsoleClient through a call against a SipPeer and reads its replies from System.out,
 * which is swapped for an in-memory stream and restored afterwards.
 */
package com.norvanix.sip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvanix.sdk.example.ConsoleClient;
import com.norvanix.sdk.rtmp.RtmpClientConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.sip.RequestEvent;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;

import org.junit.Test;

/**
 * The start's command loop through a whole call, with the test's JAIN-SIP peer answering.
 */
public class ConsoleClientTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Polls the captured output every 100 ms for up to about 10 seconds, then fails showing the
     * whole output if the line never appeared.
     */
    private void awaitLine(String line) throws InterruptedException {
        for (int i = 0; i < 100 && !out.toString().contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(out.toString(), out.toString().contains(line));
    }

    @Test
    public void commandLoopPlacesAnsweredCallAndHangsUp() throws Exception {
        // Port 5091 keeps this peer apart from the one SipUserAgentTest opens on 5090.
        SipPeer peer = new SipPeer(5091);
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ConsoleClient console = new ConsoleClient(new RtmpClientConfig("carol", null, "pw", "127.0.0.1", 5091, "Carol", false,
                    "test", "console", 176, 144, null, 103));
            // hangup with no call only prints ERROR no call.
            console.execute("hangup");
            awaitLine("ERROR no call");
            // execute returns true to keep the command loop going; quit at the end returns false.
            assertTrue(console.execute("call bob"));
            RequestEvent invite = peer.request(Request.INVITE);
            String callId = ((CallIdHeader) invite.getRequest().getHeader(CallIdHeader.NAME)).getCallId();
            // The client's STATE lines carry the Call-ID the peer saw in the INVITE.
            peer.respond(invite, 200, SipPeer.sdp("sendrecv"));
            awaitLine("STATE " + callId + " TALK");
            assertTrue(console.execute("hangup"));
            peer.respond(peer.request(Request.BYE), 200, null);
            awaitLine("STATE " + callId + " FINISHED");
            assertFalse(console.execute("quit"));
        } finally {
            System.setOut(stdout);
        }
    }
}
