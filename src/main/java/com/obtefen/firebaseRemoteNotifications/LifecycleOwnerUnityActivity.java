/*
 * Exposes the Unity player activity as an AndroidX LifecycleOwner, so lifecycle-aware components
 * can observe it. Each activity callback copies its stage into one LifecycleRegistry. Any
 * exception from a state change is logged and swallowed, so the Unity callback chain always
 * continues. It also offers tryRestartActivity, which relaunches the app through the package
 * launch intent and then kills the current process.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class LifecycleOwnerUnityActivity extends UnityPlayerActivity implements LifecycleOwner {
    /**
     * Public log tag, used both by this class and by anything else that wants the same tag.
     */
    public static final String LOG_TAG = "EdkonNativePlugin";
    /**
     * The registry is built in the field initializer with this activity as its owner, so it
     * already exists when onCreate runs.
     */
    private final LifecycleRegistry _lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the other callbacks, the state is set before the superclass call here, so the
        // owner is CREATED before super.onCreate runs.
        try {
            _lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        } catch (Exception e) {
            // The exception is logged with its class and message and not rethrown, so
            // super.onCreate below still runs.
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onCreate] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            _lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onStart] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            _lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onResume] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pausing drops the state from RESUMED back to STARTED; onStop below drops it further
            // to CREATED.
            _lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onPause] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            _lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onStop] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // DESTROYED is set only after super.onDestroy has finished.
            _lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onDestroy] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        // Callers get the live registry itself, and observers added to it follow the states set in
        // the callbacks above.
        return _lifecycleRegistry;
    }

    /**
     * Returns false when there is no launch intent or any step throws. On success the process is
     * killed right away, so the caller may never see the true result.
     */
    public boolean tryRestartActivity()
    {
        Log.i(LOG_TAG, "[LifecycleOwnerUnityActivity.tryRestartActivity]");

        try {
            // The package manager and startActivity come from UnityPlayer.currentActivity, while
            // the package name comes from this instance.
            final Activity currentActivity = UnityPlayer.currentActivity;
            final PackageManager packageManager = currentActivity.getPackageManager();
            final String bundleID = getPackageName();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(bundleID);
            if (launchIntent != null) {
                // relaunch the app in a fresh task, then kill the current process
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // NEW_TASK together with CLEAR_TASK starts the launcher activity in a fresh task
                // and clears the old one before the current activity is finished.
                currentActivity.startActivity(launchIntent);
                currentActivity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            } else {
                Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.tryRestartActivity] getLaunchIntentForPackage returned null! bundleID=%s, currentActivity=%s", bundleID, currentActivity));
            }
        }catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.tryRestartActivity] EXCEPTION! %s. Msg=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
        return false;
    }
}
