/*
 * Sends a contact's DTMF PIN, followed by '#', on a given call when run. It sends only if the
 * Linphone core still exists and its current call equals the call captured at construction, so a
 * call that has ended or been replaced receives nothing.
 */
package com.alnetec.common;

import android.util.Log;

import com.alnetec.linphone.LinphoneManager;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class RunnableDtmfPinSender implements Runnable {
    private LinphoneCall call;
    private Contact contact;

    public RunnableDtmfPinSender(LinphoneCall call, Contact contact) {
        this.call = call;
        this.contact = contact;
    }

    @Override
    public void run() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null && lc.getCurrentCall() != null && lc.getCurrentCall().equals(call)) {
            Log.d("FieldTap", "sending dtmf pin");
            lc.sendDtmfs(contact.getDtmfPinToSend());
        }
    }
}
