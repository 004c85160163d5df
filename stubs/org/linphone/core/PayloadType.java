/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. An audio codec the core can offer. The core only negotiates
 * it; coding audio is the media part, which this stand-in has not.
 */
package org.linphone.core;

/**
 * The SDK's PayloadType is an interface; here only getMime is exposed.
 */
public class PayloadType {
    final String mime;
    final int number, rate;
    final boolean vbr;
    boolean enabled = true;
    int bitrate;

    PayloadType(String mime, int number, int rate, boolean vbr, int bitrate) {
        this.mime = mime;
        this.number = number;
        this.rate = rate;
        this.vbr = vbr;
        this.bitrate = bitrate;
    }

    public String getMime() {
        return mime;
    }
}
