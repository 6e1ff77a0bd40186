/*
 * Robolectric tests that drive the system cursor controller through the real view path. startGame
 * launches FirstActivity from the app's launch intent, then builds the game activity from the
 * intent FirstActivity started, and uses that activity's focused view. Pointer capture is
 * requested from the window and confirmed by calling the view root's dispatch, as the system
 * would. Captured mouse events are dispatched to the focused view. The handler records each
 * callback as text in calls, so tests compare the exact order.
 */
package com.obtefen.systemcursor;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.FirstActivity;
import com.obtefen.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemCursorControllerTest {
    private CustomMainUnityActivity activity;
    private View unityView;
    private SystemCursorController cursor;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startGame() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obtefen.main");
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
        // Idling runs whatever FirstActivity posted during setup before the intent it started is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(CustomMainUnityActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        // The focused view stands for the game's view: capture requests, cursor icons and captured
        // events all go through it.
        unityView = activity.getWindow().getDecorView().findFocus();
        cursor = (SystemCursorController) activity.getSystemCursorController();
        cursor.setCallbacksHandler(new ISystemCursorCallbacksHandler() {
            public void onLeftBtnPressed(boolean pressed) { calls.add("left " + pressed); }
            public void onMiddleBtnPressed(boolean pressed) { calls.add("middle " + pressed); }
            public void onRightBtnPressed(boolean pressed) { calls.add("right " + pressed); }
            public void onPointerCaptureChanged(boolean hasCapture) { calls.add("capture " + hasCapture); }
            public void onWindowFocusChanged(boolean hasFocus) { calls.add("focus " + hasFocus); }
        });
    }

    /** The system's answer to a capture request, through the window as on a device. */
    private void systemSetsCapture(boolean on) {
        // The method is hidden, so it is called by reflection; the window delivers the change from
        // a message on the main looper, so idling is what makes it reach the view and the handler.
        ReflectionHelpers.callInstanceMethod(unityView.getViewRootImpl(), "dispatchPointerCaptureChanged", ClassParameter.from(boolean.class, on));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric resets ShadowLog for each test, so the count starts at 0 and each lock or unlock
     * adds one.
     */
    private long captureRequests() {
        // without an input channel the window logs each request instead of passing it to the system
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("No input channel to request Pointer Capture")).count();
    }

    @Test
    public void pointerLocksAndUnlocks() {
        cursor.lockPointer();
        // Locking only sends a request; isPointerLocked is checked after the system's answer has
        // been delivered.
        assertEquals(1, captureRequests());
        systemSetsCapture(true);
        assertTrue(cursor.isPointerLocked());

        cursor.unlockPointer();
        assertEquals(2, captureRequests());
        systemSetsCapture(false);
        assertFalse(cursor.isPointerLocked());
        // Only the system's answers fire callbacks; the requests themselves add nothing to calls.
        assertEquals(List.of("capture true", "capture false"), calls);
    }

    @Test
    public void focusChangesReachTheHandler() {
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        assertEquals(List.of("focus false", "focus true"), calls);
    }

    /** A captured mouse event as the system delivers it. */
    private static MotionEvent mouse(int action, float x, float y, float hScroll, float vScroll) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, hScroll);
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vScroll);
        // One mouse pointer from the relative (captured) mouse source, whose x and y carry
        // relative motion; both scroll axes are set so one helper serves moves, scrolls and
        // buttons.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, new MotionEvent.PointerProperties[] {pointer},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE_RELATIVE, 0);
    }

    @Test
    public void capturedMouseEventsUpdateValuesAndCallbacks() {
        cursor.lockPointer();
        systemSetsCapture(true);
        // Capture is granted first and its callback dropped, so calls later holds only the button
        // callbacks.
        calls.clear();

        // The event is consumed and its values are read back exactly: 3 and -2 stay 3 and -2.
        assertTrue(unityView.dispatchCapturedPointerEvent(mouse(MotionEvent.ACTION_MOVE, 3f, -2f, 0f, 0f)));
        assertEquals(3f, cursor.getMousePosX(), 0f);
        assertEquals(-2f, cursor.getMousePosY(), 0f);
        // The time is compared with elapsedRealtime read afterwards; Robolectric's clock does not
        // advance between the dispatch and this read.
        assertEquals(SystemClock.elapsedRealtime(), cursor.getLastTimeInputUpdated());

        // A scroll event sets the scroll values, 1 and -1 here, and is also consumed.
        assertTrue(unityView.dispatchCapturedPointerEvent(mouse(MotionEvent.ACTION_SCROLL, 3f, -2f, 1f, -1f)));
        assertEquals(1f, cursor.getMouseScrollX(), 0f);
        assertEquals(-1f, cursor.getMouseScrollY(), 0f);

        // an event from another source clears the values and is left unconsumed
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0);
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        assertFalse(unityView.dispatchCapturedPointerEvent(touch));
        assertArrayEquals(new float[4], new float[] {cursor.getMousePosX(), cursor.getMousePosY(), cursor.getMouseScrollX(), cursor.getMouseScrollY()}, 0f);

        // Each button is pressed in this order, then released in the same order; the expected list
        // checks that PRIMARY maps to left, TERTIARY to middle and SECONDARY to right.
        int[] buttons = {MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_TERTIARY, MotionEvent.BUTTON_SECONDARY};
        for (int action : new int[] {MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.ACTION_BUTTON_RELEASE}) {
            for (int button : buttons) {
                MotionEvent event = mouse(action, 0f, 0f, 0f, 0f);
                event.setActionButton(button);
                // The return value is not checked here, only the callbacks.
                unityView.dispatchCapturedPointerEvent(event);
            }
        }
        assertEquals(List.of("left true", "middle true", "right true", "left false", "middle false", "right false"), calls);
    }

    @Test
    public void withoutAFocusedViewNothingIsCapturedAndNothingThrows() {
        // Built with no intent, FirstActivity ends setup with no focused view, as the next line
        // checks; it is passed for both constructor arguments.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals(null, first.getCurrentFocus());
        SystemCursorController noFocus = new SystemCursorController(first, first);
        noFocus.lockPointer();
        noFocus.updateCursorIcon();
        assertFalse(noFocus.isPointerLocked());
        noFocus.unlockPointer();
        // Every call returned normally and no capture request was logged, so with no focused view
        // the controller does nothing rather than failing.
        assertEquals(0, captureRequests());
    }

    @Test
    public void cursorIconIsSetOnTheFocusedView() {
        cursor.updateCursorIcon();
        PointerIcon icon = unityView.getPointerIcon();
        assertEquals(PointerIcon.TYPE_CUSTOM, icon.getType());
        // The icon must be a custom bitmap icon equal pixel for pixel to the default_cursor
        // drawable decoded the same way.
        assertTrue(icon.getBitmap().sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_cursor)));
    }
}
