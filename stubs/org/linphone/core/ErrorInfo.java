/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. The SIP status code that ended a call in error.
 */
package org.linphone.core;

public class ErrorInfo {
    private final int protocolCode;

    ErrorInfo(int protocolCode) {
        this.protocolCode = protocolCode;
    }

    public int getProtocolCode() {
        return protocolCode;
    }
}
