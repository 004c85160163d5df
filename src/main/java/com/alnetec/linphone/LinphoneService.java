/*
 * isReady tells other code whether onCreate has run and onDestroy hasn't yet.
 */
package com.alnetec.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SIP core alive while the app runs: creating the service creates LinphoneManager and
 * its core, destroying it destroys them.
 */
public class LinphoneService extends Service {

    private static LinphoneService instance;

    public static boolean isReady() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(getApplicationContext());
        // Set after createAndStart returns, so isReady can be true while the manager still has no
        // core, if building the core failed.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so isReady turns false before the core is destroyed.
        instance = null;
        LinphoneManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
