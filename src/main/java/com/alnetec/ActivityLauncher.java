/*
 * Shows a launch screen while the Linphone service starts, then opens either the main screen or
 * the no-account screen. onCreate picks the target from the stored contact list and resets an
 * out-of-range active index to 0. If the service is already running it calls onServiceReady at
 * once; otherwise it starts ServiceWaitThread, which polls readiness every 30 ms and posts
 * onServiceReady to the main thread through mHandler. onServiceReady keeps the screen up for at
 * least a second before starting the target and finishing.
 */
package com.alnetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.alnetec.common.AccountKeeper;
import com.alnetec.common.Common;
import com.alnetec.common.Contacts;
import com.alnetec.linphone.LinphoneService;

public class ActivityLauncher extends Activity {

    Handler mHandler;
    private long startTime;
    private ServiceWaitThread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();

        setContentView(R.layout.screen_launch);

        mHandler = new Handler();

        if (!LinphoneService.isReady()) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
            mThread = new ServiceWaitThread();
            mThread.start();
        } else {
            // The flag is set before the target class is chosen, but onServiceReady only runs at
            // the end of onCreate, once the target is known.
            serviceWasReady = true;
        }

        SharedPreferences sp = getSharedPreferences(
                getString(R.string.shared_preferences_file_name),
                Context.MODE_PRIVATE);

        int active = sp.getInt(getString(R.string.pref_name_active_contact_number), 0);
        Contacts c = Common.loadContactList(this);

        if (c == null || c.size() == 0) {
            activityToStartClass = ActivityMain_NoActiveAccount.class;
        } else {
            if (active < 0 || active >= c.size()) {
                sp.edit().putInt(getString(R.string.pref_name_active_contact_number), 0).apply();
            }

            activityToStartClass = ActivityMain.class;
        }

        AccountKeeper ak = AccountKeeper.getInstance();
        // Called for its effect; the returned account is not kept here.
        ak.getOrLoadAccount(this);

        Common.getAboutText(this);

        if (serviceWasReady) onServiceReady();
    }

    Class activityToStartClass = null;
    boolean serviceWasReady = false;

    private class ServiceWaitThread extends Thread {
        public void run() {
            while (!LinphoneService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            // onServiceReady starts an activity, so it is posted to the main thread through the
            // handler created in onCreate.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceReady();
                }
            });
            mThread = null;
        }
    }

    private void onServiceReady() {
        final Intent intent = new Intent(this, activityToStartClass);
        // When the service had to be started here, the intent carries ACTION_REMOVE_REGISTERS for
        // the next screen.
        if (!serviceWasReady) {
            intent.setAction(ActivityMain.ACTION_REMOVE_REGISTERS);
        }

        long now = System.currentTimeMillis();
        // For example, readiness 400 ms after start takes the delayed branch with a 600 ms delay.
        // An elapsed time of exactly 1000 ms also takes that branch, with a delay of 0.
        if (activityToStartClass != null && now - startTime > 1000) {
            this.startActivity(intent);
            finish();
        } else {
            // keep the launch screen up for at least one second in total
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityLauncher.this.startActivity(intent);
                    finish();
                }
            }, 1000 - (now - startTime));
        }
    }
}
