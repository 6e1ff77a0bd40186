/*
 * Callback contract for passing an activity's lifecycle, window focus and pointer capture changes
 * to listeners.
 */
package com.obtefen.activityeventsbridge;

public interface IActivityEventsListener {
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onWindowFocusChanged(boolean hasFocus);
    void onPointerCaptureChanged(boolean hasCapture);
}
