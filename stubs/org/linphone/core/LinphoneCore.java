/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. The core's SIP signalling is real and handed on to
 * JAIN-SIP (javax.sip): it listens on the SIP port (UDP and TCP) and the next one (TLS), registers
 * each proxy config with digest authentication, makes, answers, declines, cancels and ends calls
 * with an SDP offer and answer of the enabled codecs, and sends DTMF as SIP INFO. The media part
 * (RTP, codecs' audio, microphone, speaker) is a device: it only keeps state here and sends
 * nothing. TLS is JAIN-SIP's, and the server's certificate is checked against the JVM's trust
 * store. Listener callbacks run inside iterate(), on the caller's thread.
 */
package org.linphone.core;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;
import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class LinphoneCore implements SipListener {
    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    public enum MediaEncryption {
        /**
         * Only None here; the SDK also offers SRTP and ZRTP.
         */
        None
    }

    private static final AtomicInteger stacks = new AtomicInteger();
    private static final Random random = new Random();
    private final List<LinphoneCoreListenerBase> listeners = new CopyOnWriteArrayList<>();
    // JAIN-SIP's threads only queue their events; iterate() handles them
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final PayloadType[] audioCodecs = {new PayloadType("opus", 96, 48000, true, 64),
            new PayloadType("G722", 9, 8000, false, 64), new PayloadType("PCMU", 0, 8000, false, 64),
            new PayloadType("PCMA", 8, 8000, false, 64)};
    private final SipStack stack;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    private SipProvider provider;
    private int sipPort, tlsPort;
    private boolean randomPort;
    private String userAgent = "LinphoneCore";
    private LinphoneProxyConfig defaultProxyConfig;
    private LinphoneAddress primaryContact;
    private boolean networkReachable = true, ipv6, micMuted, dtmfRfc2833 = true, dtmfSipInfo;
    private char playingDtmf;
    private int audioPortMin = 7078, audioPortMax = 7078, audioPortNext, maxCalls = 5, missedCalls;

    /**
     * The core listens nowhere until setSipPort.
     */
    public LinphoneCore() throws LinphoneCoreException {
        try {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "linphone-core-" + stacks.incrementAndGet());
            // JAIN-SIP's own defaults name suites and protocols that today's TLS providers reject
            properties.setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES",
                    String.join(",", ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites()));
            properties.setProperty("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", "TLSv1.2");
            stack = factory.createSipStack(properties);
            addresses = factory.createAddressFactory();
            headers = factory.createHeaderFactory();
            messages = factory.createMessageFactory();
            primaryContact = new LinphoneAddress("sip:linphone@localhost");
        } catch (Exception e) {
            throw new LinphoneCoreException("No SIP stack: " + e);
        }
    }

    public void destroy() {
        listeners.clear();
        stack.stop();
        provider = null;
    }

    /**
     * Handles what the network brought since the last call and refreshes due registrations.
     */
    public void iterate() {
        long now = System.currentTimeMillis();
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            if (cfg.state == RegistrationState.RegistrationOk && now >= cfg.refreshAt) register(cfg, cfg.expires, null);
        }
        Runnable event;
        while ((event = events.poll()) != null) event.run();
    }

    public void addListener(LinphoneCoreListenerBase listener) {
        listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListenerBase listener) {
        listeners.remove(listener);
    }

    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    /**
     * Listens for SIP on the port, UDP and TCP, and on the next port, TLS; a negative port picks a
     * free one at random.
     */
    public void setSipPort(int port) {
        if (port < 0 ? randomPort && provider != null : port == sipPort && provider != null) return;
        if (provider != null) {
            ListeningPoint[] points = provider.getListeningPoints();
            try {
                stack.deleteSipProvider(provider);
                for (ListeningPoint point : points) stack.deleteListeningPoint(point);
            } catch (Exception e) {
                e.printStackTrace();
            }
            provider = null;
        }
        try {
            int chosen = port;
            if (port < 0) {
                try (DatagramSocket socket = new DatagramSocket(0)) {
                    chosen = socket.getLocalPort();
                }
            }
            SipProvider newProvider = stack.createSipProvider(stack.createListeningPoint("0.0.0.0", chosen, ListeningPoint.UDP));
            newProvider.addListeningPoint(stack.createListeningPoint("0.0.0.0", chosen, ListeningPoint.TCP));
            tlsPort = 0;
            try {
                newProvider.addListeningPoint(stack.createListeningPoint("0.0.0.0", chosen + 1, ListeningPoint.TLS));
                tlsPort = chosen + 1;
            } catch (Exception e) {
                // UDP and TCP listen all the same
                e.printStackTrace();
            }
            newProvider.addSipListener(this);
            stack.start();
            provider = newProvider;
            sipPort = chosen;
            randomPort = port < 0;
        } catch (Exception e) {
            // the port is taken: the core stays deaf until another one is set
            e.printStackTrace();
        }
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    public void setNetworkReachable(boolean reachable) {
        networkReachable = reachable;
    }

    public void enableIpv6(boolean enable) {
        ipv6 = enable;
    }

    public void setUseRfc2833ForDtmfs(boolean use) {
        dtmfRfc2833 = use;
    }

    public void setUseSipInfoForDtmfs(boolean use) {
        dtmfSipInfo = use;
    }

    public String getPrimaryContact() {
        return primaryContact.toString();
    }

    /**
     * The address calls go out from when there is no default proxy config.
     */
    public void setPrimaryContact(String displayName, String address) {
        try {
            primaryContact = new LinphoneAddress(address);
            primaryContact.setDisplayName(displayName);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    public void setAudioPortRange(int min, int max) {
        audioPortMin = min;
        audioPortMax = max;
    }

    public void setMaxCalls(int max) {
        maxCalls = max;
    }

    public PayloadType[] getAudioCodecs() {
        return audioCodecs;
    }

    public void enablePayloadType(PayloadType pt, boolean enable) {
        pt.enabled = enable;
    }

    public boolean payloadTypeIsVbr(PayloadType pt) {
        return pt.vbr;
    }

    public int getPayloadTypeBitrate(PayloadType pt) {
        return pt.bitrate;
    }

    public void setPayloadTypeBitrate(PayloadType pt, int bitrate) {
        pt.bitrate = bitrate;
    }

    // ---- accounts

    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    public void removeAuthInfo(LinphoneAuthInfo info) {
        authInfos.remove(info);
    }

    /**
     * The credentials of the user name, and of the domain when one is given; realm is not kept.
     */
    public LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
        for (LinphoneAuthInfo info : authInfos) {
            if (info.username.equals(username) && (domain == null || domain.equals(info.domain))) return info;
        }
        return null;
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    /**
     * Adds the config and registers it.
     */
    public void addProxyConfig(LinphoneProxyConfig cfg) {
        proxyConfigs.add(cfg);
        register(cfg, cfg.expires, null);
    }

    /**
     * Removes the config; a registered one is unregistered, and RegistrationCleared follows.
     */
    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        proxyConfigs.remove(cfg);
        cfg.removed = true;
        if (defaultProxyConfig == cfg) defaultProxyConfig = null;
        if (cfg.state == RegistrationState.RegistrationOk) register(cfg, 0, null);
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    /**
     * Registers again each config that is not registering already.
     */
    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            if (cfg.state != RegistrationState.RegistrationProgress) register(cfg, cfg.expires, null);
        }
    }

    private void register(LinphoneProxyConfig cfg, int expires, Response challenge) {
        if (expires > 0 && challenge == null) setState(cfg, RegistrationState.RegistrationProgress, null, "Registration in progress");
        try {
            if (provider == null || !networkReachable) throw new IOException("no network");
            if (cfg.callId == null) cfg.callId = provider.getNewCallId().getCallId();
            Request request = request(Request.REGISTER, cfg.identity, cfg.identity, cfg.server, cfg.transport, cfg.callId, ++cfg.cseq,
                    cfg.contactParameters);
            request.addHeader(headers.createExpiresHeader(expires));
            if (challenge != null) authorize(request, challenge, findAuthInfo(cfg.identity.getUserName(), null, null));
            ClientTransaction transaction = provider.getNewClientTransaction(request);
            transaction.setApplicationData(cfg);
            transaction.sendRequest();
            cfg.refreshAt = Long.MAX_VALUE;
        } catch (Exception e) {
            registrationFailed(cfg, Reason.IOError, e.getMessage());
        }
    }

    private void onRegisterResponse(LinphoneProxyConfig cfg, Request sent, Response response) {
        int code = response.getStatusCode();
        int expires = ((ExpiresHeader) sent.getHeader(ExpiresHeader.NAME)).getExpires();
        if (code < 200) return;
        if (cfg.removed && expires > 0) {
            // removed while registering: take the registration back
            if (code < 300) register(cfg, 0, null);
            return;
        }
        WWWAuthenticateHeader challenge = challenge(response);
        if ((code == 401 || code == 407) && challenge != null) {
            cfg.realm = challenge.getRealm();
            if (findAuthInfo(cfg.identity.getUserName(), null, null) == null) {
                registrationFailed(cfg, Reason.Unauthorized, "No credentials");
            } else if (sent.getHeader(AuthorizationHeader.NAME) != null || sent.getHeader(ProxyAuthorizationHeader.NAME) != null) {
                registrationFailed(cfg, Reason.BadCredentials, "Credentials refused");
            } else {
                register(cfg, expires, response);
            }
        } else if (code < 300) {
            if (expires == 0) {
                setState(cfg, RegistrationState.RegistrationCleared, null, "Unregistered");
            } else {
                cfg.refreshAt = System.currentTimeMillis() + expires * 900L;
                setState(cfg, RegistrationState.RegistrationOk, null, "Registration successful");
            }
        } else {
            registrationFailed(cfg, code == 403 ? Reason.BadCredentials : null, response.getReasonPhrase());
        }
    }

    private void registrationFailed(LinphoneProxyConfig cfg, Reason reason, String message) {
        if (!cfg.removed) setState(cfg, RegistrationState.RegistrationFailed, reason, message);
    }

    private void setState(final LinphoneProxyConfig cfg, final RegistrationState state, Reason error, final String message) {
        cfg.state = state;
        cfg.error = error;
        events.add(new Runnable() {
            @Override
            public void run() {
                for (LinphoneCoreListenerBase listener : listeners) listener.registrationState(LinphoneCore.this, cfg, state, message);
            }
        });
    }

    // ---- calls

    /**
     * Calls the address from the default proxy config's identity, else from the primary contact.
     */
    public LinphoneCall invite(LinphoneAddress to) {
        LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, to);
        calls.add(call);
        setState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        try {
            if (provider == null || !networkReachable) throw new IOException("no network");
            LinphoneAddress from = defaultProxyConfig != null ? defaultProxyConfig.identity : primaryContact;
            Request request = request(Request.INVITE, from, to, to.asStringUriOnly(),
                    LinphoneAddress.TransportType.LinphoneTransportUdp, provider.getNewCallId().getCallId(), 1, null);
            request.setContent(sdp(localHost(to.getHost()), enabledCodecs()), headers.createContentTypeHeader("application", "sdp"));
            call.invite = provider.getNewClientTransaction(request);
            call.invite.setApplicationData(call);
            call.dialog = call.invite.getDialog();
            call.dialog.setApplicationData(call);
            call.invite.sendRequest();
            setState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
        } catch (Exception e) {
            callError(call, 503);
        }
        return call;
    }

    private void onCallResponse(LinphoneCall call, Response response) throws Exception {
        int code = response.getStatusCode();
        if (!Request.INVITE.equals(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod())) return;
        if (!calls.contains(call)) {
            // hung up before the answer came
            if (code < 200 && call.cancelPending) cancel(call);
            if (code >= 200 && code < 300) {
                ack(call, response);
                bye(call);
            }
            return;
        }
        if (code > 100) call.remoteMessage = response;
        if (code == 180 && call.state != LinphoneCall.State.OutgoingRinging) {
            setState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
        } else if (code == 183 && call.state != LinphoneCall.State.OutgoingEarlyMedia) {
            setState(call, LinphoneCall.State.OutgoingEarlyMedia, "Early media");
        } else if (code >= 200 && code < 300 && call.state != LinphoneCall.State.StreamsRunning) {
            ack(call, response);
            call.codec = choose(content(response));
            setState(call, LinphoneCall.State.Connected, "Connected");
            setState(call, LinphoneCall.State.StreamsRunning, "Streams running");
        } else if (code >= 300) {
            callError(call, code);
        }
    }

    public LinphoneCall getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).state != LinphoneCall.State.IncomingReceived) return calls.get(i);
        }
        return null;
    }

    public boolean isIncall() {
        return getCurrentCall() != null;
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /**
     * Incoming calls that the far end gave up before they were answered.
     */
    public int getMissedCallsCount() {
        return missedCalls;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (call == null || call.state != LinphoneCall.State.IncomingReceived) throw new LinphoneCoreException("No incoming call to accept");
        try {
            respond(call.incoming, Response.OK, sdp(localHost(call.remoteAddress.getHost()), Collections.singletonList(call.codec)));
        } catch (Exception e) {
            throw new LinphoneCoreException("Could not answer: " + e);
        }
        setState(call, LinphoneCall.State.Connected, "Connected");
    }

    /**
     * Answers a ringing incoming call with 603 Decline for Declined, 403 Forbidden for
     * BadCredentials and Unauthorized, 500 for IOError.
     */
    public void declineCall(LinphoneCall call, Reason reason) {
        if (call == null || call.state != LinphoneCall.State.IncomingReceived) return;
        int code = reason == Reason.Declined ? Response.DECLINE : reason == Reason.IOError ? Response.SERVER_INTERNAL_ERROR : Response.FORBIDDEN;
        try {
            respond(call.incoming, code, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        end(call);
    }

    /**
     * Cancels an unanswered outgoing call, declines a ringing incoming one, else sends BYE.
     */
    public void terminateCall(LinphoneCall call) {
        if (call == null || !calls.contains(call)) return;
        if (call.state == LinphoneCall.State.IncomingReceived) {
            declineCall(call, Reason.Declined);
            return;
        }
        try {
            if (call.direction == CallDirection.Outgoing && call.state.ordinal() < LinphoneCall.State.Connected.ordinal()) cancel(call);
            else bye(call);
        } catch (Exception e) {
            e.printStackTrace();
        }
        end(call);
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : getCalls()) terminateCall(call);
    }

    private void cancel(LinphoneCall call) {
        try {
            provider.getNewClientTransaction(call.invite.createCancel()).sendRequest();
            call.cancelPending = false;
        } catch (SipException e) {
            // nothing came back yet: cancel on the first provisional answer
            call.cancelPending = true;
        }
    }

    private void bye(LinphoneCall call) throws Exception {
        Request bye = call.dialog.createRequest(Request.BYE);
        bye.addHeader(headers.createUserAgentHeader(Collections.singletonList(userAgent)));
        call.dialog.sendRequest(provider.getNewClientTransaction(bye));
    }

    private void ack(LinphoneCall call, Response response) throws Exception {
        call.dialog.sendAck(call.dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
    }

    private void onInvite(Request request, ServerTransaction transaction) throws Exception {
        if (calls.size() >= maxCalls) {
            respond(transaction, Response.BUSY_HERE, null);
            return;
        }
        PayloadType codec = choose(content(request));
        if (codec == null) {
            respond(transaction, Response.NOT_ACCEPTABLE_HERE, null);
            return;
        }
        LinphoneCall call = new LinphoneCall(CallDirection.Incoming,
                new LinphoneAddress(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().toString()));
        call.incoming = transaction;
        call.codec = codec;
        call.remoteMessage = request;
        call.dialog = transaction.getDialog();
        call.dialog.setApplicationData(call);
        calls.add(call);
        respond(transaction, Response.RINGING, null);
        setState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
    }

    private void callError(LinphoneCall call, int code) {
        call.errorInfo = new ErrorInfo(code);
        setState(call, LinphoneCall.State.Error, "Call failed: " + code);
        end(call);
    }

    private void end(LinphoneCall call) {
        setState(call, LinphoneCall.State.CallEnd, "Call ended");
        setState(call, LinphoneCall.State.CallReleased, "Call released");
        calls.remove(call);
    }

    private void setState(final LinphoneCall call, final LinphoneCall.State state, final String message) {
        call.state = state;
        events.add(new Runnable() {
            @Override
            public void run() {
                for (LinphoneCoreListenerBase listener : listeners) listener.callState(LinphoneCore.this, call, state, message);
            }
        });
    }

    // ---- microphone, DTMF: the media part keeps state only

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    /**
     * Sends the digit in the current call: as SIP INFO when that mode is on; with RFC 2833 on,
     * the media part records it.
     */
    public void sendDtmf(char digit) {
        LinphoneCall call = getCurrentCall();
        if (call == null) return;
        if (dtmfRfc2833) call.rfc2833Digits.append(digit);
        if (dtmfSipInfo && call.dialog != null) {
            try {
                Request info = call.dialog.createRequest(Request.INFO);
                info.setContent("Signal=" + digit + "\r\nDuration=250\r\n", headers.createContentTypeHeader("application", "dtmf-relay"));
                call.dialog.sendRequest(provider.getNewClientTransaction(info));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendDtmfs(String digits) {
        for (char digit : digits.toCharArray()) sendDtmf(digit);
    }

    /**
     * Starts the local tone of the digit; the duration is the media part's, which this has not.
     */
    public void playDtmf(char digit, int duration) {
        playingDtmf = digit;
    }

    public void stopDtmf() {
        playingDtmf = 0;
    }

    // ---- JAIN-SIP events, queued for iterate()

    @Override
    public void processRequest(final RequestEvent event) {
        events.add(new Runnable() {
            @Override
            public void run() {
                onRequest(event);
            }
        });
    }

    @Override
    public void processResponse(final ResponseEvent event) {
        events.add(new Runnable() {
            @Override
            public void run() {
                ClientTransaction transaction = event.getClientTransaction();
                Object owner = transaction != null ? transaction.getApplicationData()
                        : event.getDialog() != null ? event.getDialog().getApplicationData() : null;
                try {
                    if (owner instanceof LinphoneProxyConfig) onRegisterResponse((LinphoneProxyConfig) owner, transaction.getRequest(), event.getResponse());
                    if (owner instanceof LinphoneCall) onCallResponse((LinphoneCall) owner, event.getResponse());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void processTimeout(final TimeoutEvent event) {
        events.add(new Runnable() {
            @Override
            public void run() {
                if (event.getClientTransaction() == null) return;
                Object owner = event.getClientTransaction().getApplicationData();
                if (owner instanceof LinphoneProxyConfig) registrationFailed((LinphoneProxyConfig) owner, Reason.IOError, "No answer");
                if (owner instanceof LinphoneCall && calls.contains(owner)) callError((LinphoneCall) owner, Response.REQUEST_TIMEOUT);
            }
        });
    }

    /**
     * A transport failure fails what is still waiting for an answer from that host and port.
     */
    @Override
    public void processIOException(final IOExceptionEvent event) {
        events.add(new Runnable() {
            @Override
            public void run() {
                for (LinphoneProxyConfig cfg : getProxyConfigList()) {
                    if (cfg.state == RegistrationState.RegistrationProgress && sameHost(cfg.server, event))
                        registrationFailed(cfg, Reason.IOError, "Transport failure");
                }
                for (LinphoneCall call : getCalls()) {
                    if (call.direction == CallDirection.Outgoing && call.state.ordinal() < LinphoneCall.State.Connected.ordinal()
                            && sameHost(call.remoteAddress.asStringUriOnly(), event)) callError(call, 503);
                }
            }
        });
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    private void onRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        LinphoneCall call = event.getDialog() != null ? (LinphoneCall) event.getDialog().getApplicationData() : null;
        try {
            if (Request.ACK.equals(method)) {
                if (call != null && call.state == LinphoneCall.State.Connected) setState(call, LinphoneCall.State.StreamsRunning, "Streams running");
                return;
            }
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) transaction = provider.getNewServerTransaction(request);
            if (Request.INVITE.equals(method) && call == null) {
                onInvite(request, transaction);
            } else if (Request.CANCEL.equals(method)) {
                respond(transaction, Response.OK, null);
                String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
                for (LinphoneCall ringing : getCalls()) {
                    if (ringing.state == LinphoneCall.State.IncomingReceived && callId.equals(((CallIdHeader) ringing.incoming.getRequest()
                            .getHeader(CallIdHeader.NAME)).getCallId())) {
                        respond(ringing.incoming, Response.REQUEST_TERMINATED, null);
                        missedCalls++;
                        end(ringing);
                    }
                }
            } else if (Request.BYE.equals(method) || Request.INFO.equals(method)) {
                respond(transaction, Response.OK, null);
                if (Request.BYE.equals(method) && call != null && calls.contains(call)) end(call);
            } else {
                respond(transaction, Response.METHOD_NOT_ALLOWED, null);
            }
        } catch (Exception e) {
            // a retransmission, or an answer that could not go out: the far end retries or times out
            e.printStackTrace();
        }
    }

    // ---- messages

    private Request request(String method, LinphoneAddress from, LinphoneAddress to, String target,
                            LinphoneAddress.TransportType transport, String callId, long cseq, String contactParameters) throws Exception {
        boolean tls = transport == LinphoneAddress.TransportType.LinphoneTransportTls;
        String transportName = tls ? ListeningPoint.TLS : transport == LinphoneAddress.TransportType.LinphoneTransportTcp ? ListeningPoint.TCP : ListeningPoint.UDP;
        SipURI uri = uri(target);
        if (transport != LinphoneAddress.TransportType.LinphoneTransportUdp) uri.setTransportParam(transportName);
        String host = localHost(uri.getHost());
        List<ViaHeader> via = Collections.singletonList(headers.createViaHeader(host, tls ? tlsPort : sipPort, transportName, null));
        CallIdHeader callIdHeader = headers.createCallIdHeader(callId);
        Request request = messages.createRequest(uri, method, callIdHeader, headers.createCSeqHeader(cseq, method),
                headers.createFromHeader(addresses.createAddress(from.toString()), Long.toHexString(random.nextLong())),
                headers.createToHeader(addresses.createAddress(to.toString()), null), via, headers.createMaxForwardsHeader(70));
        request.addHeader(headers.createContactHeader(addresses.createAddress("sip:" + from.getUserName() + "@" + host + ":" + sipPort + ";"
                + (contactParameters != null ? contactParameters : "transport=" + transportName))));
        request.addHeader(headers.createUserAgentHeader(Collections.singletonList(userAgent)));
        return request;
    }

    /**
     * Answers with our Server header; INVITE's answers carry our tag and, below 300, a Contact.
     */
    private void respond(ServerTransaction transaction, int code, String sdp) throws Exception {
        Request request = transaction.getRequest();
        Response response = messages.createResponse(code, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null) {
            String tag = transaction.getDialog() != null ? transaction.getDialog().getLocalTag() : null;
            to.setTag(tag != null ? tag : Long.toHexString(random.nextLong()));
        }
        ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
        if (Request.INVITE.equals(request.getMethod()) && code < 300) {
            response.addHeader(headers.createContactHeader(addresses.createAddress("sip:" + localHost(via.getHost()) + ":" + sipPort
                    + ";transport=" + via.getTransport().toLowerCase())));
        }
        response.addHeader(headers.createServerHeader(Collections.singletonList(userAgent)));
        if (sdp != null) response.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
        transaction.sendResponse(response);
    }

    private static WWWAuthenticateHeader challenge(Response response) {
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME);
        return challenge != null ? challenge : (WWWAuthenticateHeader) response.getHeader(ProxyAuthenticateHeader.NAME);
    }

    /**
     * Answers a digest challenge (MD5, with qop=auth when the registrar asks for it).
     */
    private void authorize(Request request, Response response, LinphoneAuthInfo info) throws Exception {
        WWWAuthenticateHeader challenge = challenge(response);
        boolean proxy = challenge instanceof ProxyAuthenticateHeader;
        String uri = request.getRequestURI().toString();
        String qop = challenge.getQop() != null && challenge.getQop().contains("auth") ? "auth" : null;
        String cnonce = Long.toHexString(random.nextLong());
        String ha1 = md5(info.userId + ":" + challenge.getRealm() + ":" + info.password);
        String ha2 = md5(request.getMethod() + ":" + uri);
        AuthorizationHeader authorization = proxy ? headers.createProxyAuthorizationHeader("Digest") : headers.createAuthorizationHeader("Digest");
        authorization.setUsername(info.userId);
        authorization.setRealm(challenge.getRealm());
        authorization.setNonce(challenge.getNonce());
        authorization.setURI(request.getRequestURI());
        authorization.setAlgorithm("MD5");
        if (challenge.getOpaque() != null) authorization.setOpaque(challenge.getOpaque());
        if (qop != null) {
            authorization.setQop(qop);
            authorization.setCNonce(cnonce);
            authorization.setNonceCount(1);
            authorization.setResponse(md5(ha1 + ":" + challenge.getNonce() + ":00000001:" + cnonce + ":" + qop + ":" + ha2));
        } else {
            authorization.setResponse(md5(ha1 + ":" + challenge.getNonce() + ":" + ha2));
        }
        request.addHeader(authorization);
    }

    private static String md5(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private List<PayloadType> enabledCodecs() {
        List<PayloadType> enabled = new ArrayList<>();
        for (PayloadType pt : audioCodecs) if (pt.enabled) enabled.add(pt);
        return enabled;
    }

    private String sdp(String host, List<PayloadType> codecs) {
        int port = audioPortMin + audioPortNext++ % (audioPortMax - audioPortMin + 1);
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 " + host + "\r\ns=call\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio "
                + port + " RTP/AVP");
        for (PayloadType pt : codecs) sdp.append(' ').append(pt.number);
        sdp.append(dtmfRfc2833 ? " 101\r\n" : "\r\n");
        for (PayloadType pt : codecs) sdp.append("a=rtpmap:").append(pt.number).append(' ').append(pt.mime).append('/').append(pt.rate).append("\r\n");
        if (dtmfRfc2833) sdp.append("a=rtpmap:101 telephone-event/8000\r\n");
        return sdp.toString();
    }

    /**
     * The first enabled codec that the SDP names, by rtpmap or by static payload number.
     */
    private PayloadType choose(String sdp) {
        for (PayloadType pt : enabledCodecs()) {
            if (Pattern.compile("(?i)a=rtpmap:\\d+ " + pt.mime + "/").matcher(sdp).find()
                    || pt.number < 96 && Pattern.compile("m=audio \\d+ \\S+( \\d+)* " + pt.number + "\\b").matcher(sdp).find()) return pt;
        }
        return null;
    }

    private static String content(Message message) {
        return message.getRawContent() == null ? "" : new String(message.getRawContent(), StandardCharsets.UTF_8);
    }

    /**
     * The address of this machine that the host is reached from; connecting a UDP socket sends nothing.
     */
    private static String localHost(String host) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(host), 9);
            return socket.getLocalAddress().getHostAddress();
        } catch (IOException e) {
            return "127.0.0.1";
        }
    }

    /**
     * The SIP URI of a target given with or without its sip: scheme, e.g. 10.0.0.5:5060.
     */
    private SipURI uri(String target) throws ParseException {
        return (SipURI) addresses.createURI(target.startsWith("sip:") ? target : "sip:" + target);
    }

    private boolean sameHost(String target, IOExceptionEvent event) {
        try {
            SipURI uri = uri(target);
            return InetAddress.getByName(uri.getHost()).equals(InetAddress.getByName(event.getHost()))
                    && (uri.getPort() > 0 ? uri.getPort() : 5060) == event.getPort();
        } catch (Exception e) {
            return false;
        }
    }
}
