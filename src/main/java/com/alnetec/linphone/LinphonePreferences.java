/*
 * One process-wide object takes SIP settings from the screens. A setting the core has a setter for
 * (IPv6, DTMF mode, SIP port) goes straight to the live core and is dropped when no core is
 * running. The other settings are only stored in fields. AccountBuilder collects one account's
 * fields, and saveNewAccount writes them to the core in one go, replacing any account of the same
 * identity and making the new one the default.
 */
package com.alnetec.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The SIP settings. Each one that the core has a part for is set on the running core; the others
 * are only kept here.
 */
public class LinphonePreferences {

    private static LinphonePreferences instance;

    /**
     * Only stored here; of these, only backgroundMode is read back, through
     * isBackgroundModeEnabled.
     */
    private boolean debugEnabled, iceEnabled, turnEnabled, adaptiveRateControl, autoStart, pushNotification,
            serviceNotificationVisible, backgroundMode;
    private String stunServer, defaultUsername, defaultDisplayName;
    private LinphoneCore.MediaEncryption mediaEncryption;

    private LinphonePreferences() {
    }

    public static synchronized LinphonePreferences instance() {
        // Created on first use; the lock stops two threads from each creating one.
        if (instance == null) instance = new LinphonePreferences();
        return instance;
    }

    /**
     * Null while no manager exists, which is why each setter below checks it and does nothing
     * without a core.
     */
    private static LinphoneCore getLc() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void setStunServer(String server) {
        stunServer = server;
    }

    public void setIceEnabled(boolean enabled) {
        iceEnabled = enabled;
    }

    public void setTurnEnabled(boolean enabled) {
        turnEnabled = enabled;
    }

    public void setMediaEncryption(LinphoneCore.MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public void enableAdaptiveRateControl(boolean enabled) {
        adaptiveRateControl = enabled;
    }

    public void setAutoStart(boolean enabled) {
        autoStart = enabled;
    }

    public void setDefaultUsername(String username) {
        defaultUsername = username;
    }

    public void setDefaultDisplayName(String displayName) {
        defaultDisplayName = displayName;
    }

    public void setPushNotificationEnabled(boolean enabled) {
        pushNotification = enabled;
    }

    public void setServiceNotificationVisibility(boolean visible) {
        serviceNotificationVisible = visible;
    }

    public boolean isBackgroundModeEnabled() {
        return backgroundMode;
    }

    public void setBackgroundModeEnabled(boolean enabled) {
        backgroundMode = enabled;
    }

    public void useIpv6(boolean enabled) {
        if (getLc() != null) getLc().enableIpv6(enabled);
    }

    public void sendDtmfsAsRfc2833(boolean use) {
        if (getLc() != null) getLc().setUseRfc2833ForDtmfs(use);
    }

    public void sendDTMFsAsSipInfo(boolean use) {
        if (getLc() != null) getLc().setUseSipInfoForDtmfs(use);
    }

    /**
     * On: the core listens on a free port picked at random. Off: setSipPort picks the port.
     */
    public void useRandomPort(boolean enabled) {
        // With enabled false nothing changes, so the earlier port stays until setSipPort is
        // called.
        if (enabled && getLc() != null) getLc().setSipPort(-1);
    }

    public void setSipPort(int port) {
        if (getLc() != null) getLc().setSipPort(port);
    }

    public int getAccountCount() {
        // Zero when no core is running.
        return getLc() == null ? 0 : getLc().getProxyConfigList().length;
    }

    /**
     * Removes the n-th account and its credentials.
     */
    public void deleteAccount(int n) throws LinphoneCoreException {
        // Needs a running core, and n must be 0 to getAccountCount() - 1; an index outside that
        // throws ArrayIndexOutOfBoundsException.
        LinphoneCore lc = getLc();
        LinphoneProxyConfig cfg = lc.getProxyConfigList()[n];
        LinphoneAddress identity = new LinphoneAddress(cfg.getIdentity());
        // Credentials are looked up by the identity's user name and the account's domain, with no
        // user id; when none match, only the account is removed.
        LinphoneAuthInfo authInfo = lc.findAuthInfo(identity.getUserName(), null, cfg.getDomain());
        if (authInfo != null) lc.removeAuthInfo(authInfo);
        lc.removeProxyConfig(cfg);
    }

    /**
     * Collects one account with chainable setters; unset strings stay null and transport defaults
     * to UDP. Nothing reaches the core until saveNewAccount.
     */
    public static class AccountBuilder {
        private final LinphoneCore lc;
        private String username, userId, password, domain, displayName, proxy, expires, contactParameters;
        private LinphoneAddress.TransportType transport = LinphoneAddress.TransportType.LinphoneTransportUdp;
        private boolean outboundProxyEnabled;

        public AccountBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public AccountBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public AccountBuilder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public AccountBuilder setProxy(String proxy) {
            this.proxy = proxy;
            return this;
        }

        public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
            outboundProxyEnabled = enabled;
            return this;
        }

        public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
            this.transport = transport;
            return this;
        }

        public AccountBuilder setExpires(String expires) {
            this.expires = expires;
            return this;
        }

        public AccountBuilder setContactParameters(String contactParameters) {
            this.contactParameters = contactParameters;
            return this;
        }

        /**
         * Adds the account, makes it the default and registers it. An account of the same identity
         * is replaced.
         */
        public void saveNewAccount() throws LinphoneCoreException {
            // Fails at once when the builder was given the null core that getLc returns while no
            // manager exists.
            if (lc == null) throw new LinphoneCoreException("No SIP core");
            LinphoneAddress identity = new LinphoneAddress("sip:" + username + "@" + domain);
            identity.setDisplayName(displayName);
            // Any account whose identity URI equals the new one is removed first, so saving the
            // same user twice leaves one account.
            for (LinphoneProxyConfig old : lc.getProxyConfigList()) {
                if (old.getIdentity().equals(identity.asStringUriOnly())) lc.removeProxyConfig(old);
            }
            // Old credentials for this user and domain are swapped for the new ones, so a changed
            // password takes effect.
            LinphoneAuthInfo oldAuthInfo = lc.findAuthInfo(username, null, domain);
            if (oldAuthInfo != null) lc.removeAuthInfo(oldAuthInfo);
            lc.addAuthInfo(new LinphoneAuthInfo(username, userId, password, domain));
            // The proxy is used only when the outbound switch is on and a proxy is set; with the
            // switch off, proxy.example.org is ignored and example.org is used.
            String server = outboundProxyEnabled && proxy != null ? proxy : domain;
            // Expires arrives as text: null gives 3600, "600" gives 600, and text that isn't a
            // number throws NumberFormatException.
            LinphoneProxyConfig cfg = new LinphoneProxyConfig(identity, domain, server, transport,
                    expires == null ? 3600 : Integer.parseInt(expires), contactParameters);
            lc.addProxyConfig(cfg);
            // Made default after it is added, so newOutgoingCall puts this account's domain on
            // numbers that have none.
            lc.setDefaultProxyConfig(cfg);
        }
    }
}
