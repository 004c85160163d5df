/*
 * launch builds the launcher, creates LinphoneService if the launcher asked for it, then follows
 * the launcher's startActivity to the next screen. waitUntil and idle move the main looper's clock
 * forward, which is what runs LinphoneManager's iterate loop and any other posted work. end must
 * run after each test, because the service and AccountKeeper's account are static and would
 * otherwise leak into the next test.
 */
package com.alnetec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnetec.common.AccountKeeper;
import com.alnetec.linphone.LinphoneService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the start and the tests: starts the app from its launcher as Android
 * would, runs the main looper, and ends the SIP service after each run.
 */
public class AppRun {

    /**
     * Static so that end() can reach it; null means no service has been created in this run.
     */
    private static ServiceController<LinphoneService> service;
    /** The screen that next() set up last. */
    static ActivityController<? extends Activity> screen;

    /**
     * Launches ActivityLauncher, creates the service it starts, and returns the next screen, set up.
     */
    public static Activity launch() throws Exception {
        // setup() takes the activity through create, start and resume, where it makes its start
        // requests.
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        startServiceIfAsked(app);
        return next(launcher);
    }

    /**
     * The activity that the given one started, created and resumed, once the main looper got there.
     */
    public static Activity next(final Activity from) throws Exception {
        // A one-slot array, so the anonymous Callable can hand the found intent back.
        final Intent[] intent = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                intent[0] = shadowOf(from).getNextStartedActivity();
                return intent[0] != null;
            }
        }, 10000);
        // Built from the recorded intent, so its action and extras reach the new activity.
        screen = Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0])
                .setup();
        return screen.get();
    }

    public static void startServiceIfAsked(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        // Only a request for LinphoneService is honoured, and only once per run; the request is
        // taken from the queue either way.
        if (started != null && started.getComponent().getClassName().equals(LinphoneService.class.getName()) && service == null) {
            service = Robolectric.buildService(LinphoneService.class, started).create();
        }
    }

    /**
     * Runs the main looper, 20 ms of its clock for each few real ms, until the condition holds.
     */
    public static void waitUntil(Callable<Boolean> condition, long realTimeoutMs) throws Exception {
        long end = System.currentTimeMillis() + realTimeoutMs;
        // Each pass moves the looper clock 20 ms and sleeps 5 ms of real time, so a 10000 ms
        // timeout allows roughly 2000 passes, with the condition checked before each one.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
            Thread.sleep(5);
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Ends the service and forgets the cached account, as a new process would.
     */
    public static void end() throws Exception {
        // destroy() runs onDestroy, which also tears down LinphoneManager.
        if (service != null) service.destroy();
        service = null;
        // The private field is cleared by reflection, so the next test doesn't see this test's
        // account.
        Field account = AccountKeeper.class.getDeclaredField("account");
        account.setAccessible(true);
        account.set(AccountKeeper.getInstance(), null);
    }

    /**
     * The texts the screen shows, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view adds nothing from its whole subtree; empty TextViews are skipped, and
        // children come after their parent, depth-first.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
