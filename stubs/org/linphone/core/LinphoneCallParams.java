/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. The far end's side of a call: the headers of its INVITE, or
 * of its latest response.
 */
package org.linphone.core;

import javax.sip.header.Header;
import javax.sip.message.Message;

public class LinphoneCallParams {
    private final Message message;

    LinphoneCallParams(Message message) {
        this.message = message;
    }

    /**
     * The value of the named header, or null when the far end did not send it.
     */
    public String getCustomHeader(String name) {
        Header header = message.getHeader(name);
        if (header == null) return null;
        String line = header.toString();
        return line.substring(line.indexOf(':') + 1).trim();
    }
}
