/*
 * createAndStart and destroy bracket one SIP core per process, and other classes reach it only
 * through the static getters. Those getters return null before creation, after destroy, or when
 * the core could not be built, so every caller checks for null. The constructor sets the listener
 * and the first reachability value before the iterate loop starts, and the connectivity receiver
 * keeps reachability current afterwards. destroy takes these down in reverse order and clears the
 * fields, so a late loop turn or broadcast finds no core.
 */
package com.alnetec.linphone;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.alnetec.AuthorizationManager;
import com.alnetec.R;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Owns the SIP core: runs its iterate() on the main looper every 20 ms, tells it whether the
 * network is reachable, and forwards its registration states to AuthorizationManager.
 */
public class LinphoneManager extends LinphoneCoreListenerBase {

    private static final int ITERATE_DELAY_MS = 20;
    private static LinphoneManager instance;

    private final Context context;
    private LinphoneCore lc;
    /**
     * Bound to the main looper, so iterate() always runs on the main thread, whatever thread
     * called createAndStart.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again after each turn; once lc is null it stops without posting, which ends the
     * loop after destroy.
     */
    private final Runnable iterate = new Runnable() {
        @Override
        public void run() {
            if (lc != null) {
                lc.iterate();
                handler.postDelayed(this, ITERATE_DELAY_MS);
            }
        }
    };
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkReachability();
        }
    };

    private LinphoneManager(Context context) throws LinphoneCoreException {
        this.context = context;
        lc = new LinphoneCore();
        // Stays empty when the package info can't be read, so the User-Agent is still set, only
        // without a version.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // the User-Agent that filter_user_agent_key matches, so copies of the app pass each other's filter
        lc.setUserAgent(context.getString(R.string.app_name), version);
        lc.addListener(this);
        updateNetworkReachability();
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        handler.post(iterate);
    }

    public static synchronized void createAndStart(Context context) {
        // A second call while a manager exists does nothing; if the core can't be built, instance
        // stays null and a later call tries again.
        if (instance != null) return;
        try {
            instance = new LinphoneManager(context);
        } catch (LinphoneCoreException e) {
            Log.e("LinphoneManager", "No SIP core", e);
        }
    }

    public static synchronized void destroy() {
        if (instance == null) return;
        LinphoneManager manager = instance;
        // Cleared before the teardown, so the static getters already return null while the core is
        // being destroyed.
        instance = null;
        manager.context.unregisterReceiver(manager.connectivityReceiver);
        manager.handler.removeCallbacks(manager.iterate);
        manager.lc.destroy();
        // With lc null, an iterate turn or reachability update that still runs skips the destroyed
        // core.
        manager.lc = null;
    }

    public static synchronized LinphoneManager getInstance() {
        return instance;
    }

    public static LinphoneCore getLc() {
        return getLcIfManagerNotDestroyedOrNull();
    }

    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return instance == null ? null : instance.lc;
    }

    private void updateNetworkReachability() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network that isn't connected all count
        // as unreachable.
        if (lc != null) lc.setNetworkReachable(info != null && info.isConnected());
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
        AuthorizationManager.getInstance().onRegistrationStateChanged(lc, cfg, state, message);
    }

    /**
     * Calls the number with the name as display name; a number with no domain goes to the default
     * account's domain.
     */
    public void newOutgoingCall(String number, String name) {
        if (lc == null || number == null || number.isEmpty()) return;
        LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
        String to = number.contains("@") || cfg == null ? number : "sip:" + number + "@" + cfg.getDomain();
        try {
            LinphoneAddress address = new LinphoneAddress(to);
            address.setDisplayName(name);
            lc.invite(address);
        } catch (LinphoneCoreException e) {
            // A number the address parser rejects is only logged, and no call is placed.
            Log.e("LinphoneManager", "Cannot call " + to, e);
        }
    }

    /**
     * Plays the digit's local tone when the system setting for dial-pad tones allows it.
     */
    public void playDtmf(ContentResolver resolver, char dtmf) {
        // The setting counts as 1 when it is absent, so tones play unless the user has turned them
        // off.
        if (lc == null || Settings.System.getInt(resolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 0) return;
        lc.playDtmf(dtmf, -1);
    }

    /**
     * Presence is not part of this core, so being registered is being online.
     */
    public void changeStatusToOnline() {
    }

    /**
     * True when the default account is registered under a phone number, its alias.
     */
    public boolean isAccountWithAlias() {
        LinphoneProxyConfig cfg = lc == null ? null : lc.getDefaultProxyConfig();
        // For example sip:+12345@host and sip:12345@host match and sip:alice@host doesn't; an
        // account that isn't registered gives false whatever its identity is.
        return cfg != null && cfg.isRegistered() && cfg.getIdentity().matches("sip:\\+?\\d+@.*");
    }
}
