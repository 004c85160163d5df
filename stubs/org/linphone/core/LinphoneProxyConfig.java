/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. One account: its identity, the server it registers with and
 * its registration state, which the core keeps.
 */
package org.linphone.core;

/**
 * In the SDK this is an interface whose instances the core creates; here it is a class with a
 * public constructor.
 */
public class LinphoneProxyConfig {
    final LinphoneAddress identity;
    final String domain, server, contactParameters;
    final LinphoneAddress.TransportType transport;
    final int expires;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
    Reason error;
    String realm, callId;
    long cseq, refreshAt = Long.MAX_VALUE;
    boolean removed;

    /**
     * @param server where REGISTER goes, e.g. 10.0.0.5:5060; the contact parameters are added to
     *               the Contact of each REGISTER.
     */
    public LinphoneProxyConfig(LinphoneAddress identity, String domain, String server,
                               LinphoneAddress.TransportType transport, int expires, String contactParameters) {
        this.identity = identity;
        this.domain = domain;
        this.server = server;
        this.transport = transport;
        this.expires = expires;
        this.contactParameters = contactParameters;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    public String getDomain() {
        return domain;
    }

    public String getIdentity() {
        return identity.asStringUriOnly();
    }

    /**
     * The realm of the registrar's last challenge, null before one.
     */
    public String getRealm() {
        return realm;
    }

    /**
     * Why the last registration failed, null when it did not or no reason is known.
     */
    public Reason getError() {
        return error;
    }
}
