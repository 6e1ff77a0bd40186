/*
 * Tracks a mouse captured by the view that had focus when this object was built. It stores the
 * last movement and scroll values for callers to poll and forwards button, capture and window
 * focus changes to a handler. The constructor registers this object with the activity events
 * bridge, as the IActivityEventsListener whose focus and capture callbacks it forwards, and sets
 * it as the view's captured pointer listener. onCapturedPointer sees events only after lockPointer
 * has obtained capture. The cursor icon is loaded from the drawable named default_cursor and
 * applied by updateCursorIcon.
 */
package com.obtefen.systemcursor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;

public class SystemCursorController implements IActivityEventsListener, View.OnCapturedPointerListener
{
    public static final String LOG_TAG = "EdkonNativePlugin";
    private final Activity _activity;
    private final IActivityEventsBridge _activityEventsBridge;

    /**
     * The hotspot sits at the bitmap centre, so the icon is centred on the pointer rather than
     * hanging from its top-left corner.
     */
    private final PointerIcon _cursorPointerIcon;
    private final Bitmap _cursorBitmap;
    /**
     * Taken once in the constructor and never updated; if no view had focus then, the icon and
     * capture calls do nothing and isPointerLocked stays false.
     */
    private final View _focusedView;

    // Fields
    private float _mousePosX;
    /**
     * For SOURCE_MOUSE_RELATIVE events the platform reports X and Y as movement since the previous
     * event, so these fields hold the last delta, not a screen position.
     */
    private float _mousePosY;
    /**
     * Scroll values stay until the next scroll event or until a non-relative event clears them.
     */
    private float _mouseScrollX;
    private float _mouseScrollY;

    /**
     * Milliseconds from elapsedRealtime; set only for actions other than button press, release and
     * scroll, since those return before this update.
     */
    private long _lastTimeInputUpdated;

    private ISystemCursorCallbacksHandler _callbacksHandler;

    //================================
    public SystemCursorController(Activity activity, IActivityEventsBridge activityEventsBridge)
    {
        Log.i(LOG_TAG, "[SystemCursorController.ctor]");
        _activity = activity;
        _activityEventsBridge = activityEventsBridge;
        // Registers so the bridge can deliver window focus and capture changes to this object.
        activityEventsBridge.registerListener(this);

        _focusedView = activity.getCurrentFocus();
        if (_focusedView != null)
        {
            _focusedView.setOnCapturedPointerListener(this);
        }

        // The drawable is looked up by name in the app's own package at runtime, not through a
        // compiled resource reference.
        final int defaultCursorIcon = activity.getResources().getIdentifier("default_cursor", "drawable", activity.getPackageName());
        Log.i(LOG_TAG, String.format("[SystemCursorController.ctor] packageName=%s, defaultCursorIcon=%s", activity.getPackageName(), defaultCursorIcon));
        _cursorBitmap = BitmapFactory.decodeResource(activity.getResources(), defaultCursorIcon);
        // Example: a 32 by 32 bitmap gets its hotspot at (16, 16).
        _cursorPointerIcon = PointerIcon.create(_cursorBitmap, _cursorBitmap.getWidth() * 0.5f, _cursorBitmap.getHeight() * 0.5f);

        Log.i(LOG_TAG, String.format("[SystemCursorController.ctor] hasWindowFocus()=%s, focusedView=%s", activity.hasWindowFocus(), _focusedView));
    }

    //================================
    public void setCallbacksHandler(ISystemCursorCallbacksHandler handler)
    {
        _callbacksHandler = handler;
    }

    //================================
    @Override
    public void onResume()
    {

    }

    //================================
    @Override
    public void onPause()
    {

    }

    //================================
    @Override
    public void onDestroy()
    {

    }

    //================================
    @Override
    public void onStop()
    {

    }

    //================================
    private boolean processMouseMotionEvent(int source, MotionEvent event)
    {
        // Events from any other source leave every stored value untouched and return false.
        if (event.isFromSource(source))
        {
            // X and Y are stored before the action switch, so button and scroll events update them
            // too.
            _mousePosX = event.getX();
            _mousePosY = event.getY();

            switch (event.getAction())
            {
                case MotionEvent.ACTION_BUTTON_PRESS:
                {
                    onMouseButtonPressed(event);
                    return true;
                }
                case MotionEvent.ACTION_BUTTON_RELEASE:
                {
                    onMouseButtonReleased(event);
                    return true;
                }
                case MotionEvent.ACTION_SCROLL:
                {
                    // AXIS_HSCROLL and AXIS_VSCROLL give this event's scroll amount, and the
                    // values are stored, not added up.
                    _mouseScrollX = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                    _mouseScrollY = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                    return true;
                }
            }

            // Reached for moves and any other action not caught above.
            _lastTimeInputUpdated = SystemClock.elapsedRealtime();

            return true;
        }
        else
        {
            return false;
        }
    }

    //================================
    private void onMouseButtonPressed(MotionEvent event)
    {
        // With no handler, button changes are dropped and recorded nowhere.
        if (_callbacksHandler == null)
        {
            return;
        }

        // getActionButton names the one button that changed, so each event reports a single
        // button; buttons other than these three, such as back or forward, are ignored.
        int actionButton = event.getActionButton();

        switch (actionButton)
        {
            case MotionEvent.BUTTON_PRIMARY:
            {
                _callbacksHandler.onLeftBtnPressed(true);
                break;
            }
            case MotionEvent.BUTTON_TERTIARY:
            {
                _callbacksHandler.onMiddleBtnPressed(true);
                break;
            }
            case MotionEvent.BUTTON_SECONDARY:
            {
                _callbacksHandler.onRightBtnPressed(true);
                break;
            }
        }
    }

    //================================
    private void onMouseButtonReleased(MotionEvent event)
    {
        if (_callbacksHandler == null)
        {
            return;
        }

        // Mirrors onMouseButtonPressed with false, so the handler sees matching press and release
        // calls for the three buttons.
        int actionButton = event.getActionButton();

        switch (actionButton)
        {
            case MotionEvent.BUTTON_PRIMARY:
            {
                _callbacksHandler.onLeftBtnPressed(false);
                break;
            }
            case MotionEvent.BUTTON_TERTIARY:
            {
                _callbacksHandler.onMiddleBtnPressed(false);
                break;
            }
            case MotionEvent.BUTTON_SECONDARY:
            {
                _callbacksHandler.onRightBtnPressed(false);
                break;
            }
        }
    }

    //================================
    public void updateCursorIcon()
    {
        Log.i(LOG_TAG, "[SystemCursorController.updateCursorIcon]");
        if (_focusedView != null)
        {
            // The icon shows while the pointer is over this view and not captured, because capture
            // hides the cursor.
            _focusedView.setPointerIcon(_cursorPointerIcon);
        }
    }

    //================================
    public void lockPointer()
    {
        Log.i(LOG_TAG, "[SystemCursorController.lockPointer]");
        // Capture is granted only while the window has focus. The outcome is reported through
        // onPointerCaptureChanged. Without a focused view there is nothing to capture.
        if (_focusedView != null)
        {
            _focusedView.requestPointerCapture();
        }
    }

    //================================
    public void unlockPointer()
    {
        Log.i(LOG_TAG, "[SystemCursorController.unlockPointer]");
        if (_focusedView != null)
        {
            // Dropping capture is reported back through onPointerCaptureChanged with false.
            _focusedView.releasePointerCapture();
        }
    }

    //================================
    @Override
    public void onPointerCaptureChanged(boolean hasCapture)
    {
        // Called for grants and releases alike, including releases nobody asked for, such as when
        // the window loses focus.
        Log.i(LOG_TAG, String.format("[SystemCursorController.onPointerCaptureChanged] hasCapture=%s, focusedView=%s", hasCapture, _focusedView));
        if (_callbacksHandler != null)
        {
            _callbacksHandler.onPointerCaptureChanged(hasCapture);
        }
    }

    //================================
    // OnCapturedPointerListener implementation
    @Override
    public boolean onCapturedPointer(View view, MotionEvent event)
    {
        // Non-relative events zero all four stored values and return false, so the event is not
        // consumed.
        if (!processMouseMotionEvent(InputDevice.SOURCE_MOUSE_RELATIVE, event))
        {
            _mousePosX = 0;
            _mousePosY = 0;
            _mouseScrollX = 0;
            _mouseScrollY = 0;
            return false;
        }
        else
        {
            // True tells the platform the event was consumed.
            return true;
        }
    }

    //================================
    public float getMousePosX()
    {
        // Nothing resets the stored values after they are read, so polling twice between events
        // returns the same delta.
        return _mousePosX;
    }

    //================================
    public float getMousePosY()
    {
        return _mousePosY;
    }

    //================================
    public float getMouseScrollX()
    {
        return _mouseScrollX;
    }

    //================================
    public float getMouseScrollY()
    {
        return _mouseScrollY;
    }

    //================================
    public boolean isPointerLocked()
    {
        // Asks the view directly, so the result also reflects capture lost through focus changes.
        return _focusedView != null && _focusedView.hasPointerCapture();
    }

    //================================
    public long getLastTimeInputUpdated()
    {
        return _lastTimeInputUpdated;
    }

    //================================
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Forwarded unchanged; the platform drops capture when the window loses focus, so after
        // focus returns a handler may need to call lockPointer again.
        if (_callbacksHandler != null)
        {
            _callbacksHandler.onWindowFocusChanged(hasFocus);
        }
    }
}
