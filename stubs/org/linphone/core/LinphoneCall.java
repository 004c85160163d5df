/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. One call. Its signalling is the core's; its media (RTP,
 * codecs' audio, speaker) is a device that this stand-in only keeps state for.
 */
package org.linphone.core;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.message.Message;

public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, Pausing, Paused, PausedByRemote, Error, CallEnd, CallReleased
    }

    /**
     * The play volume in dB of silence, which it starts at.
     */
    public static final float SILENCE = -96f;

    final CallDirection direction;
    final LinphoneAddress remoteAddress;
    State state = State.Idle;
    ErrorInfo errorInfo;
    Message remoteMessage;
    Dialog dialog;
    ClientTransaction invite;
    ServerTransaction incoming;
    PayloadType codec;
    boolean cancelPending;
    final StringBuilder rfc2833Digits = new StringBuilder();
    /**
     * Changes only through setPlayVolume, whereas the SDK's play volume is measured from received
     * audio.
     */
    private float playVolume = SILENCE;

    LinphoneCall(CallDirection direction, LinphoneAddress remoteAddress) {
        this.direction = direction;
        this.remoteAddress = remoteAddress;
    }

    public State getState() {
        return state;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /**
     * The far end's headers, null before it sent anything.
     */
    public LinphoneCallParams getRemoteParams() {
        return remoteMessage == null ? null : new LinphoneCallParams(remoteMessage);
    }

    /**
     * The loudness of what the far end sends, in dB.
     */
    public float getPlayVolume() {
        return playVolume;
    }

    /**
     * Sets what the speaker would play; a run without audio sets it itself.
     */
    public void setPlayVolume(float playVolume) {
        this.playVolume = playVolume;
    }
}
