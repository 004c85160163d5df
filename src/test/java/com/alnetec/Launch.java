/*
 * run() goes through AppRun.launch, names the activity it ends on, and prints that activity's
 * visible, non-empty texts one per line, indented.
 */
package com.alnetec;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host, Robolectric, from ActivityLauncher, and prints the screen it
 * opens with the texts it shows. Not a test: `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Activity screen = AppRun.launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppRun.texts(screen.getWindow().getDecorView())) System.out.println("  " + text);
    }

    /**
     * Ends the SIP service and clears the cached account even when run() fails.
     */
    @After
    public void end() throws Exception {
        AppRun.end();
    }
}
