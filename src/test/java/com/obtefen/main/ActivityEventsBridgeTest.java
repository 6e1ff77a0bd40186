/*
 * Checks that both activities relay lifecycle, focus, capture, activity-result and
 * permission-result events to listeners registered through IActivityEventsBridge, and that they
 * stop once the listeners are unregistered. A Recorder turns each event into a string, so a test
 * can compare the exact order against one list. Request listeners are keyed by request code, so
 * results for an unregistered code are never delivered. sendResults stands in for the system by
 * calling the result callbacks directly.
 */
package com.obtefen.main;

import android.app.Activity;
import android.content.Intent;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventsBridgeTest {
    /** Records every event it is handed. */
    static class Recorder implements IActivityEventsListener, IActivityRequestEventsListener {
        /**
         * Events in arrival order, so the asserts check sequence as well as presence.
         */
        final List<String> events = new ArrayList<>();

        @Override public void onResume() { events.add("resume"); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onStop() { events.add("stop"); }
        @Override public void onDestroy() { events.add("destroy"); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { events.add("focus " + hasFocus); }
        @Override public void onPointerCaptureChanged(boolean hasCapture) { events.add("capture " + hasCapture); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode + " " + resultCode); }
        /**
         * Only the first permission name is recorded, which is enough because sendResults always
         * sends exactly one.
         */
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { events.add("permissions " + requestCode + " " + permissions[0]); }
    }

    /** Registers a recorder for events and for request code 42, checking the register answers. */
    private static <T extends Activity & IActivityEventsBridge> Recorder register(T activity) {
        Recorder recorder = new Recorder();
        // Each register answer is asserted: the first request registration for a code answers
        // false, and a second one for the same code answers true.
        assertTrue(activity.registerListener(recorder));
        assertFalse(activity.registerRequestListener(42, recorder));
        assertTrue(activity.registerRequestListener(42, recorder));
        return recorder;
    }

    @Test
    public void customMainUnityActivityRelaysEveryEventUntilUnregistered() {
        ActivityController<CustomMainUnityActivity> controller = Robolectric.buildActivity(CustomMainUnityActivity.class).create();
        CustomMainUnityActivity activity = controller.get();
        Recorder recorder = register(activity);

        // Robolectric drives the lifecycle; start has no slot in the listener interface, so only
        // resume and pause are expected from this chain.
        controller.start().resume().pause();
        activity.onWindowFocusChanged(true);
        activity.onPointerCaptureChanged(false);
        sendResults(activity, 42);
        sendResults(activity, 43);
        // RESULT_OK is -1; the results sent for code 43 are absent because only code 42 has a
        // listener.
        assertEquals(Arrays.asList("resume", "pause", "focus true", "capture false", "result 42 -1", "permissions 42 p"), recorder.events);

        recorder.events.clear();
        assertTrue(activity.unregisterListener(recorder));
        assertTrue(activity.unregisterRequestListener(42));
        // A second unregister for the same code answers false because nothing is left to remove.
        assertFalse(activity.unregisterRequestListener(42));
        // With the listeners gone, neither lifecycle events nor results should reach the recorder.
        controller.resume().pause().stop();
        sendResults(activity, 42);
        assertEquals(Arrays.asList(), recorder.events);

        Recorder last = register(activity);
        // Destroy is checked with a freshly registered recorder because the first one has already
        // been unregistered.
        controller.destroy();
        assertEquals(Arrays.asList("destroy"), last.events);
    }

    @Test
    public void firstActivityRelaysResumeStopAndResults() {
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).create();
        FirstActivity activity = controller.get();
        Recorder recorder = register(activity);

        controller.start().resume().pause().stop();
        sendResults(activity, 42);
        // FirstActivity passes on resume and stop but not pause, which is why pause is missing
        // from its expected list.
        assertEquals(Arrays.asList("resume", "stop", "result 42 -1", "permissions 42 p"), recorder.events);

        recorder.events.clear();
        assertTrue(activity.unregisterListener(recorder));
        assertTrue(activity.unregisterRequestListener(42));
        // Restarting the activity after stop confirms that unregistering holds through a second
        // resume.
        controller.start().resume();
        sendResults(activity, 42);
        assertEquals(Arrays.asList(), recorder.events);
    }

    /** Plays the system: an activity result and a permission result for the request code. */
    private static void sendResults(Activity activity, int requestCode) {
        // Each activity type is cast to its own class so that its own overrides of the result
        // callbacks receive the call.
        if (activity instanceof FirstActivity) {
            ((FirstActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, null);
            ((FirstActivity) activity).onRequestPermissionsResult(requestCode, new String[]{"p"}, new int[]{0});
        } else {
            ((CustomMainUnityActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, null);
            ((CustomMainUnityActivity) activity).onRequestPermissionsResult(requestCode, new String[]{"p"}, new int[]{0});
        }
    }
}
