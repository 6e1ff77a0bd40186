// Stand-in for the Unity engine's player view (the host engine is not rebuilt here): a plain
// focusable view that records the activity it runs in.
package com.unity3d.player;

import android.app.Activity;
import android.view.View;

public class UnityPlayer extends View {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Stops the engine; the stand-in only detaches itself from its activity. */
    public void quit() {
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}
