/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. A SIP address: optional display name, user, host, port.
 */
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinphoneAddress {
    public enum TransportType {
        LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls
    }

    // "Name" <sip:user@host:port;params>, or the same without name and brackets
    private static final Pattern ADDRESS = Pattern.compile(
            "\\s*(?:\"?([^\"<]*?)\"?\\s*<)?(?:sips?:)?(?:([^@<>;:]+)@)?([^:;>@\\s]+)(?::(\\d+))?[^>]*>?\\s*");
    private String displayName;
    private final String userName, host;
    private final int port;

    public LinphoneAddress(String address) throws LinphoneCoreException {
        Matcher m = ADDRESS.matcher(address == null ? "" : address);
        if (!m.matches()) throw new LinphoneCoreException("Not a SIP address: " + address);
        displayName = m.group(1) == null || m.group(1).isEmpty() ? null : m.group(1);
        userName = m.group(2);
        host = m.group(3);
        port = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * The address without the display name, e.g. sip:bob@10.0.0.5:5070.
     */
    public String asStringUriOnly() {
        // Always writes sip: and drops the URI's parameters, so sips: and ;transport= are lost,
        // where the SDK's address keeps them.
        return "sip:" + (userName == null ? "" : userName + "@") + host + (port > 0 ? ":" + port : "");
    }

    @Override
    public String toString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}
