/*
 * A start-up run under Robolectric that sends its log output to the console, starts FirstActivity
 * from the launcher intent, picks up the activity it launches, builds that activity, and prints
 * what came up.
 */
package com.obtefen.main;

import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start under Robolectric (run with -Dtest=AppStart): launches FirstActivity from the
 * manifest's launcher intent, brings up the activity it starts and prints the plugin's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // Sends android.util.Log output to standard output so the plugin's log lines show in the
        // test run.
        ShadowLog.stream = System.out;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obtefen.main");
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
        // Work that FirstActivity posts to the main looper, including the start of the next
        // activity, only runs once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(first).getNextStartedActivity();
        System.out.println("FirstActivity started: " + started);
        // The game activity is built from the intent FirstActivity actually sent, so it sees the
        // same extras.
        CustomMainUnityActivity game = Robolectric.buildActivity(CustomMainUnityActivity.class, started).setup().get();
        System.out.println("Game activity up: " + game + ", focused view: " + game.getWindow().getDecorView().findFocus());
    }
}
