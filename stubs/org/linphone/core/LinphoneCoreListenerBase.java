/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. Receives the core's events; the core calls it from iterate(),
 * on the caller's thread.
 */
package org.linphone.core;

/**
 * Only three callbacks here; the SDK's base class has many more, all empty.
 */
public class LinphoneCoreListenerBase {
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
    }

    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
    }
}
