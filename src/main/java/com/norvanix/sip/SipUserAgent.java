/*
 * Runs the SIP side of a softphone on the NIST JAIN-SIP stack. There is one static stack per JVM,
 * and each agent gets its own UDP listening point and provider on successive ports, plus a
 * registry of its own calls. The stack's listener is the first agent built, so every event method
 * first finds the owning agent through the static provider map and then works on that agent's
 * registry, not on this one's. makeCall registers a call before its INVITE goes out, and incoming
 * requests, responses, timeouts and terminations are routed to calls by Call-ID. REGISTER is kept
 * apart: a daemon timer resends it, and its responses and timeouts only update the client's
 * status.
 */
package com.norvanix.sip;

import com.norvanix.context.LogContext;
import com.norvanix.exception.RequestException;
import com.norvanix.exception2.SipRequestException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sip.call.CallHandle;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallRegistry;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A softphone's SIP user agent: its listening point and provider on the configured address,
 * its calls, and the SipListener that hands every SIP event to the call it belongs to.
 */
public class SipUserAgent implements SipListener {

    /**
     * Registration lifetime in seconds, sent as Expires. The refresh timer fires at 900 ms per
     * second of it, so 3600 gives a period of 3,240,000 ms (54 minutes), before the registration
     * would lapse.
     */
    private static final int REGISTER_EXPIRES = 3600;

    /** One JAIN-SIP stack per JVM, which takes one listener: the first user agent. */
    private static SipStack sipStack;
    /**
     * Stack-wide state, written only in the constructor under the SipUserAgent.class lock: the
     * factories created with the stack, the listener that every provider gets, and the next port
     * to try.
     */
    private static SipFactories factories;
    private static SipUserAgent stackListener;
    private static int nextPort;
    /**
     * Maps each agent's provider to its agent, so the shared listener can tell from an event's
     * source which agent the event belongs to; this class only adds entries.
     */
    private static final Map<SipProvider, SipUserAgent> agents = new ConcurrentHashMap<SipProvider, SipUserAgent>();

    private final IRtmpClient rtmpClient;
    private final String providerAddress;
    private final int providerPort;
    private final SipCallRegistry registry = new SipCallRegistry();
    private final String localAddress;
    private final int localPort;
    private final SipProvider sipProvider;
    private final AuthenticationHelper authenticationHelper;
    /**
     * Per-agent random salt for the To tags that createResponse derives from Call-IDs.
     */
    private final String tagSalt = Long.toHexString(new Random().nextLong());
    /**
     * Every REGISTER reuses this one Call-ID while registerCSeq rises by one per request. Both
     * stay unset unless the client requires registration.
     */
    private CallIdHeader registerCallId;
    private long registerCSeq;

    /**
     * Listens on the configured address and the next free SIP port, and registers with the SIP
     * provider when the client asks for it.
     */
    public SipUserAgent(IRtmpClient rtmpClient, String providerAddress, int providerPort) throws SipException {
        this.rtmpClient = rtmpClient;
        this.providerAddress = providerAddress;
        this.providerPort = providerPort;
        Config config = Config.getInstance();
        localAddress = config.getProperty("ip");
        // The lock makes stack creation happen once and keeps port assignment unique when several
        // agents are built at the same time.
        synchronized (SipUserAgent.class) {
            if (sipStack == null) {
                SipFactory sipFactory = SipFactory.getInstance();
                sipFactory.setPathName("gov.nist");
                Properties properties = new Properties();
                properties.setProperty("javax.sip.STACK_NAME", "norvanix");
                properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
                sipStack = sipFactory.createSipStack(properties);
                factories = new SipFactories(sipFactory.createAddressFactory(), sipFactory.createHeaderFactory(),
                        sipFactory.createMessageFactory());
                // Later agents skip this block, so only the first agent reads sip_port, and that
                // agent becomes the listener for every provider.
                nextPort = Integer.parseInt(config.getProperty("sip_port"));
                stackListener = this;
            }
            try {
                ListeningPoint listeningPoint = sipStack.createListeningPoint(localAddress, nextPort, ListeningPoint.UDP);
                // The port advances only after the listening point exists, so a failed bind leaves
                // nextPort on the port named in the exception. With sip_port 5070, the agents
                // listen on 5070, 5071 and so on.
                localPort = nextPort++;
                sipProvider = sipStack.createSipProvider(listeningPoint);
                // Events from this provider therefore reach the first agent's methods, which look
                // this agent up through the agents map.
                sipProvider.addSipListener(stackListener);
            } catch (Exception e) {
                throw new SipException("Can not listen on " + localAddress + ":" + nextPort, e);
            }
        }
        agents.put(sipProvider, this);
        // Credentials are read from the client at each challenge rather than captured here, so
        // later retries use the client's current values. The user name falls back to the login
        // when the client has no authentication name.
        authenticationHelper = ((SipStackExt) sipStack).getAuthenticationHelper(new AccountManager() {
            public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {
                return new UserCredentials() {
                    public String getUserName() {
                        String name = SipUserAgent.this.rtmpClient.getAuthenticationName();
                        return name != null ? name : SipUserAgent.this.rtmpClient.getLogin();
                    }

                    public String getPassword() {
                        return SipUserAgent.this.rtmpClient.getPassword();
                    }

                    public String getSipDomain() {
                        return SipUserAgent.this.providerAddress;
                    }
                };
            }
        }, factories.getHeaderFactory());
        Logger.logger.info("SipUserAgent listening on " + localAddress + ":" + localPort + " for " + rtmpClient.getLogin());
        // Without required registration, no timer starts and registerCallId stays null, so
        // register is never called.
        if (rtmpClient.isRegRequired()) {
            registerCallId = sipProvider.getNewCallId();
            // The timer is a daemon thread, so it does not keep the JVM alive. It sends the first
            // REGISTER at once (delay 0) and refreshes it at the period derived from
            // REGISTER_EXPIRES.
            new Timer("Norvanix-Register-" + localPort, true).schedule(new TimerTask() {
                public void run() {
                    register();
                }
            }, 0, REGISTER_EXPIRES * 900L);
        }
    }

    /**
     * @return the user agent that owns provider
     */
    public static SipUserAgent forProvider(SipProvider provider) {
        return agents.get(provider);
    }

    /**
     * @return the user part of a SIP address, else the whole URI
     */
    public static String userOf(Address address) {
        URI uri = address.getURI();
        // For sip:1001@host this gives 1001. A SIP URI with no user part, or a non-SIP URI such as
        // a tel URI, gives the whole URI string.
        return uri instanceof SipURI && ((SipURI) uri).getUser() != null ? ((SipURI) uri).getUser() : uri.toString();
    }

    /**
     * @return target when it is a SIP URI, else the URI of user target at the SIP provider
     */
    public String toUri(String target) {
        // Target 1001 with provider port 5060 becomes sip:1001@ followed by the provider address
        // and :5060. A target already starting with sip: or sips: is used unchanged.
        return target.startsWith("sip:") || target.startsWith("sips:") ? target
                : "sip:" + target + "@" + providerAddress + ":" + providerPort;
    }

    public SipFactories getFactories() {
        return factories;
    }

    public SipProvider getSipProvider() {
        return sipProvider;
    }

    public SipCallRegistry getRegistry() {
        return registry;
    }

    public IRtmpClient getRtmpClient() {
        return rtmpClient;
    }

    /**
     * Tells the RTMP client a status of the user agent, such as REGISTERED.
     */
    public void notifyStatus(String status) {
        rtmpClient.notifyStatus(status);
    }

    /**
     * @return a response to request, whose To header carries our tag when the request's had none
     */
    public Response createResponse(int code, Request request) throws ParseException {
        Response response = factories.getMessageFactory().createResponse(code, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        // A 100 Trying gets no tag. Any later response to the same request gets a tag hashed from
        // the salt and the Call-ID, so the 180 and the 200 for one INVITE share a tag and identify
        // the same dialog.
        if (to.getTag() == null && code > Response.TRYING) {
            String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            to.setTag(Integer.toHexString((tagSalt + callId).hashCode()));
        }
        // Every response built here also carries our User-Agent.
        response.addHeader(createCustomHeader());
        return response;
    }

    public Response createOkResponse(Request request) throws ParseException {
        return createResponse(Response.OK, request);
    }

    /**
     * @return Contact: the client's login at our address
     */
    public ContactHeader createContactHeader() throws ParseException {
        SipURI uri = factories.getAddressFactory().createSipURI(rtmpClient.getLogin(), localAddress);
        uri.setPort(localPort);
        return factories.getHeaderFactory().createContactHeader(factories.getAddressFactory().createAddress(uri));
    }

    /**
     * @return the Content-Disposition of a DTMF INFO
     */
    public Header createInfoHeader() throws ParseException {
        return factories.getHeaderFactory().createContentDispositionHeader("signal");
    }

    /**
     * @return User-Agent: the "user_agent" setting
     */
    public UserAgentHeader createCustomHeader() {
        try {
            return factories.getHeaderFactory().createUserAgentHeader(
                    Collections.singletonList(Config.getInstance().getProperty("user_agent")));
        } catch (ParseException e) {
            // The parse failure is rethrown unchecked, so callers such as createResponse see it as
            // an IllegalStateException.
            throw new IllegalStateException("Invalid user_agent setting", e);
        }
    }

    public Header createReferToHeader(String target) throws ParseException {
        return factories.getHeaderFactory().createReferToHeader(factories.getAddressFactory().createAddress(target));
    }

    /**
     * Adds our User-Agent to a request made by the dialog.
     */
    public void prepareRequest(Request request) {
        // A User-Agent the dialog already set is kept, and none is added beside it.
        if (request.getHeader(UserAgentHeader.NAME) == null) {
            request.addHeader(createCustomHeader());
        }
    }

    /**
     * Adds our Contact to a request made by the dialog.
     */
    public void completeRequest(Request request) throws ParseException {
        // Same rule as prepareRequest: an existing Contact is kept.
        if (request.getHeader(ContactHeader.NAME) == null) {
            request.addHeader(createContactHeader());
        }
    }

    private Request createRequest(String method, URI requestUri, CallIdHeader callId, long cseq, Address from, Address to)
            throws ParseException, SipException {
        HeaderFactory headerFactory = factories.getHeaderFactory();
        try {
            // Each request gets one UDP Via for our address and port, a fresh random From tag, a
            // To without a tag, Max-Forwards 70, and our Contact and User-Agent.
            ViaHeader via = headerFactory.createViaHeader(localAddress, localPort, ListeningPoint.UDP, null);
            Request request = factories.getMessageFactory().createRequest(requestUri, method, callId,
                    headerFactory.createCSeqHeader(cseq, method), headerFactory.createFromHeader(from, Long.toHexString(new Random().nextLong())),
                    headerFactory.createToHeader(to, null), Collections.singletonList(via), headerFactory.createMaxForwardsHeader(70));
            request.addHeader(createContactHeader());
            request.addHeader(createCustomHeader());
            return request;
        } catch (javax.sip.InvalidArgumentException e) {
            // The header factories report a bad CSeq, port or Max-Forwards with
            // InvalidArgumentException, which is rethrown here as the SipException that callers
            // already handle.
            throw new SipException("Can not create " + method, e);
        }
    }

    /**
     * Places a call: an INVITE with our offer for the given directions.
     *
     * @param from our user name
     * @param to a SIP URI, or a user at the SIP provider
     * @param subject the Subject of the call, null for none
     * @return the new call, registered
     */
    public CallHandle makeCall(String from, String to, String visibleName, SdpState audio, SdpState video,
            SdpState message, String subject) throws LicenseRestictionException, RequestException {
        SipCall call = null;
        try {
            // to goes through toUri. from is placed at the provider's host with no port, with
            // visibleName as its display name.
            Address toAddress = factories.getAddressFactory().createAddress(toUri(to));
            Address fromAddress = factories.getAddressFactory().createAddress(visibleName,
                    factories.getAddressFactory().createSipURI(from, providerAddress));
            CallIdHeader callId = sipProvider.getNewCallId();
            Request invite = createRequest(Request.INVITE, toAddress.getURI(), callId, 1, fromAddress, toAddress);
            if (subject != null) {
                invite.addHeader(factories.getHeaderFactory().createSubjectHeader(subject));
            }
            // The call is keyed by the INVITE's Call-ID and records the user part of the To
            // address.
            call = new SipCall(this, callId.getCallId(), from, userOf(toAddress));
            call.setContent(invite, audio, video, message);
            // The dialog is taken from the client transaction before sending, so the call already
            // holds it when the first response arrives.
            ClientTransaction tx = sipProvider.getNewClientTransaction(invite);
            call.setDialog(tx.getDialog());
            call.setState(SoftphoneCallState.CALLING);
            // The call is registered before the INVITE is sent, so a response that arrives at once
            // finds it in the registry by Call-ID.
            registry.addCall(call);
            Logger.logger.sipLog("REQUEST >>> ", invite.getMethod(), invite.toString());
            tx.sendRequest();
            // The client learns of CALLING only after the send, together with the INVITE's
            // headers.
            rtmpClient.notifyCallState(call.getId(), SoftphoneCallState.CALLING, new SipHeader(invite));
            return call;
        } catch (Exception e) {
            // A failure after the call exists removes the call from the registry and stops its
            // media session. Every failure leaves as a RequestException.
            if (call != null) {
                registry.removeCall(call.getId());
                call.getMediaSession().stop();
            }
            throw new RequestException("Can not call " + to, e);
        }
    }

    private void register() {
        try {
            // REGISTER goes to the provider's host and port with no user part. From and To are
            // both the client's login at the provider, the Call-ID is fixed, and the CSeq runs 1,
            // 2, 3 on successive refreshes.
            SipURI providerUri = factories.getAddressFactory().createSipURI(null, providerAddress);
            providerUri.setPort(providerPort);
            Address address = factories.getAddressFactory().createAddress(
                    factories.getAddressFactory().createSipURI(rtmpClient.getLogin(), providerAddress));
            Request register = createRequest(Request.REGISTER, providerUri, registerCallId, ++registerCSeq, address, address);
            register.addHeader(factories.getHeaderFactory().createExpiresHeader(REGISTER_EXPIRES));
            Logger.logger.sipLog("REQUEST >>> ", register.getMethod(), register.toString());
            sipProvider.getNewClientTransaction(register).sendRequest();
        } catch (Exception e) {
            Logger.logger.error("Can not register " + rtmpClient.getLogin(), e);
            notifyStatus("REGISTRATION_FAILED");
        }
    }

    private static String callIdOf(javax.sip.message.Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    /**
     * This runs on the first agent for every provider, so the owning agent comes from the event
     * source. The call found by Call-ID handles the request, and a failure is only logged.
     */
    public void processRequest(RequestEvent event) {
        SipUserAgent agent = forProvider((SipProvider) event.getSource());
        try {
            agent.registry.getCall(callIdOf(event.getRequest())).processRequest(event);
        } catch (SipRequestException e) {
            Logger.logger.error("Can not process request", e);
        }
    }

    /**
     * Answers a challenge with the client's credentials (once), handles REGISTER's outcome, and
     * hands every other response to its call.
     */
    public void processResponse(ResponseEvent event) {
        LogContext.setProcessResponseEventTimestamp(System.currentTimeMillis());
        SipUserAgent agent = forProvider((SipProvider) event.getSource());
        Response response = event.getResponse();
        Logger.logger.sipLog("RESPONSE <<< ", response.getStatusCode() + "", response.toString());
        ClientTransaction tx = event.getClientTransaction();
        int code = response.getStatusCode();
        // Only the first challenge of a request is answered. A request that already carries
        // Authorization or Proxy-Authorization and is challenged again falls through; for
        // REGISTER, that means REGISTRATION_FAILED.
        boolean challenged = code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED;
        if (challenged && tx != null && tx.getRequest().getHeader("Authorization") == null
                && tx.getRequest().getHeader("Proxy-Authorization") == null) {
            try {
                ClientTransaction retry = agent.authenticationHelper.handleChallenge(response, tx, agent.sipProvider, 5);
                // The retry has its own CSeq. Copying it into registerCSeq keeps the next timed
                // REGISTER, built with ++registerCSeq, numbered above it.
                if (Request.REGISTER.equals(retry.getRequest().getMethod())) {
                    agent.registerCSeq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
                }
                CallHandle call = agent.registry.getCall(callIdOf(response));
                // Only a real call (isFake false) takes the retry's dialog, so its later requests
                // use the dialog of the authenticated INVITE.
                if (!call.isFake()) {
                    ((SipCall) call).setDialog(retry.getDialog());
                }
                // Returning here keeps the challenge response from reaching the call or the
                // REGISTER status.
                retry.sendRequest();
                return;
            } catch (SipException e) {
                // A challenge that cannot be answered is logged and then handled below as an
                // ordinary response.
                Logger.logger.error("Can not answer the challenge", e);
            }
        }
        // REGISTER responses stop here. A 2xx gives REGISTERED, 300 and above gives
        // REGISTRATION_FAILED, and a provisional one such as 100 changes nothing; so 200 reports
        // REGISTERED and 403 reports REGISTRATION_FAILED.
        if (tx != null && Request.REGISTER.equals(tx.getRequest().getMethod())) {
            if (code >= Response.OK) {
                agent.notifyStatus(code < Response.MULTIPLE_CHOICES ? "REGISTERED" : "REGISTRATION_FAILED");
            }
            return;
        }
        // Every other response, including a challenge that was not retried, goes to the call with
        // its Call-ID.
        agent.registry.getCall(callIdOf(response)).processResponse(event);
    }

    public void processTimeout(TimeoutEvent event) {
        SipUserAgent agent = forProvider((SipProvider) event.getSource());
        // A timed-out REGISTER only reports REGISTRATION_FAILED; the timer's next run sends a new
        // one.
        Transaction tx = event.isServerTransaction() ? event.getServerTransaction() : event.getClientTransaction();
        if (Request.REGISTER.equals(tx.getRequest().getMethod())) {
            agent.notifyStatus("REGISTRATION_FAILED");
            return;
        }
        agent.registry.getCall(callIdOf(tx.getRequest())).processTimeout(event);
    }

    public void processIOException(IOExceptionEvent event) {
        // I/O errors are only logged; no agent or call is told.
        Logger.logger.error("SIP I/O error with " + event.getHost() + ":" + event.getPort());
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event) {
        SipUserAgent agent = forProvider((SipProvider) event.getSource());
        Transaction tx = event.isServerTransaction() ? event.getServerTransaction() : event.getClientTransaction();
        // Routed by the Call-ID of the terminated transaction's request.
        agent.registry.getCall(callIdOf(tx.getRequest())).processTransactionTerminated(event);
    }

    public void processDialogTerminated(DialogTerminatedEvent event) {
        SipUserAgent agent = forProvider((SipProvider) event.getSource());
        // Dialog events carry no message, so the Call-ID is read from the dialog itself.
        agent.registry.getCall(event.getDialog().getCallId().getCallId()).processDialogTerminated(event);
    }
}
