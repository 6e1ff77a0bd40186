/*
 * Launch activity that loads a native library, runs security setup, reads build options and a
 * decrypted public key, and then either hands off to an expansion-file manager or starts the game
 * activity directly. It also serves as a bridge: other components register listeners in two static
 * collections, and this activity forwards its resume and stop callbacks, activity results and
 * permission results to them, the last two by request code. A local broadcast named by
 * LOCAL_BROADCAST_EVENT_NAME finishes it without a transition, and onDestroy unregisters the
 * receiver, clears both collections and disposes the manager.
 */
package com.obtefen.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.SecurityGuard;
import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;
import com.obtefen.obbmanager.IGameStartCloseController;
import com.obtefen.obbmanager.ObbManager;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lRlJEYFKCJZJNWgDqyaChMsAdaKwfdkedonHvT.NDnhwqjm.sUCWF.SecurityInitializer;

public class FirstActivity extends Activity implements IActivityEventsBridge, IGameStartCloseController {
    public static final String LOG_TAG = "GameNativePlugin";
    public static final String LOCAL_BROADCAST_EVENT_NAME = "FinishFirstActivity";
    //static variables
    private static final Map<Integer, IActivityRequestEventsListener> _activityRequestEventsListeners = new HashMap<>();
    /**
     * Lifecycle listeners kept in registration order; an ArrayList permits the same listener
     * twice, and it then gets each callback twice.
     */
    private static final List<IActivityEventsListener> _activityEventsListeners = new ArrayList<>();

    /**
     * Stays null when the build skips OBB processing, hence the null check in onDestroy.
     */
    private ObbManager _obbManager;

    // Loads the native library and runs its initialization
    public boolean Start() {
        // Must run before mimiminit, whose native implementation comes from this library; a load
        // failure throws an error rather than making Start return false.
        System.loadLibrary("gvradio");
        mimiminit();
        return true;
    }

    private native void mimiminit();

    // Create a broadcast receiver to handle received messages
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LOCAL_BROADCAST_EVENT_NAME)) {
                Log.i(LOG_TAG, "[FirstActivity.mMessageReceiver] Finish FirstActivity!");
                FirstActivity.this.finish();
                // Zero resource ids suppress the exit animation of the finish just requested.
                overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * Returns null and logs when no listener is registered for the code; both callers then log
     * again and drop the event.
     */
    private IActivityRequestEventsListener getActivityRequestEventsListener(int requestCode) {
        if (!_activityRequestEventsListeners.containsKey(requestCode)) {
            Log.e(LOG_TAG, String.format("[FirstActivity.getActivityEventsListener] Can't find IActivityEventsListener for requestCode=%s!", requestCode));
            return null;
        } else {
            return _activityRequestEventsListeners.get(requestCode);
        }
    }

    @Override
    public void closeApp() {
        Log.i(LOG_TAG, "[FirstActivity.closeApp]");
        // Sends the task to the background before the process is killed.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IActivityRequestEventsListener activityRequestEventsListener = getActivityRequestEventsListener(requestCode);
        if (activityRequestEventsListener != null) {
            activityRequestEventsListener.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.e(LOG_TAG, String.format("[FirstActivity.onActivityResult] IActivityRequestEventsListener for requestCode=%s is null!", requestCode));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the native library is loaded ahead of everything else; a
        // false return would kill the process without creating the activity.
        if (!Start()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        SecurityInitializer.initialize(this);
        SecurityGuard.initGuard(this);

        Log.i(LOG_TAG, "[FirstActivity.onCreate]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        UnityBuildOptionsReader.getInstance().init(this);
        // The key is handed to the expansion manager and must be non-empty; a null or empty value
        // logs the encrypted form and closes the whole app, so nothing after the check runs.
        String decryptedPublicKey = UnityBuildOptionsReader.getInstance().getDecryptedPublicKey();

        //Check decryptedPublicKey
        if (decryptedPublicKey==null || decryptedPublicKey.isEmpty()) {
            Log.e(LOG_TAG, "[FirstActivity.onCreate] decryptedPublicKey is null or empty! EncryptedPublicKey=" + UnityBuildOptionsReader.getInstance().getEncryptedPublicKey());
            closeApp();
            return;
        }

        Log.i(LOG_TAG, "[FirstActivity.onCreate] registerReceiver for LOCAL_BROADCAST_EVENT_NAME!");
        // Registered before either branch, so a finish broadcast sent after the game starts
        // reaches this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(LOCAL_BROADCAST_EVENT_NAME));

        // Builds for which this flag is true skip permission checks and expansion download and
        // start the game immediately.
        if (!UnityBuildOptionsReader.getInstance().isBuildMadeForHuawei()) {
            Log.i(LOG_TAG, "[FirstActivity.onCreate] Start OBB processing!");
            // The activity fills three of the constructor's parameters, since it is a context and
            // also implements both the event bridge and the start/close controller.
            _obbManager = new ObbManager(this, this, this, decryptedPublicKey);
            _obbManager.initView(R.id.gameLogo, R.id.obbDownloadingInfo, R.id.obbDownloadingProgressBar);
            // The build-options flag tells the manager whether expansion files were used;
            // permission results return through onRequestPermissionsResult to the listener
            // registered for that request code.
            _obbManager.checkAndRequestNeededPermissions(UnityBuildOptionsReader.getInstance().wasAPKExpansionFilesUsed());
        } else {
            Log.i(LOG_TAG, "[FirstActivity.onCreate] This build is for HUAWEI! Start the game!");
            startGame();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "[FirstActivity.onDestroy]");

        Log.i(LOG_TAG, "[FirstActivity.onDestroy] unregisterReceiver for LOCAL_BROADCAST_EVENT_NAME!");
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // Both collections are static, so clearing them drops listeners registered by any
        // component, not only those tied to this instance.
        _activityRequestEventsListeners.clear();
        _activityEventsListeners.clear();

        if (_obbManager != null) {
            _obbManager.dispose();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "[FirstActivity.onPause]");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.i(LOG_TAG, String.format("[FirstActivity.onRequestPermissionsResult] requestCode=%s", requestCode));
        IActivityRequestEventsListener activityRequestEventsListener = getActivityRequestEventsListener(requestCode);
        if (activityRequestEventsListener != null) {
            activityRequestEventsListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Log.e(LOG_TAG, String.format("[FirstActivity.onRequestPermissionsResult] IActivityRequestEventsListener for requestCode=%s is null!", requestCode));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "[FirstActivity.onResume]");
        // An index loop calls the listeners in registration order.
        for (int i = 0; i < _activityEventsListeners.size(); i++) {
            _activityEventsListeners.get(i).onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "[FirstActivity.onStop]");
        for (int i = 0; i < _activityEventsListeners.size(); i++) {
            _activityEventsListeners.get(i).onStop();
        }
    }

    @Override
    public boolean registerListener(IActivityEventsListener activityEventsListener) {
        // ArrayList.add always returns true, so duplicates are not rejected.
        return _activityEventsListeners.add(activityEventsListener);
    }

    @Override
    public boolean registerRequestListener(int requestCode, IActivityRequestEventsListener activityRequestEventsListener) {
        // Map.put returns the previous value, so this is true only when an existing listener for
        // the code was replaced, and false for a first registration.
        return _activityRequestEventsListeners.put(requestCode, activityRequestEventsListener) != null;
    }

    @Override
    public void startGame() {
        Log.i(LOG_TAG, "[FirstActivity.startGame]");
        Intent intent = new Intent(this, CustomMainUnityActivity.class);
        // This flag and the zero-id transition below both suppress the switch animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // A tapped push notification's data arrives as the launch intent's extras; the game reads them.
        intent.putExtras(getIntent());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean unregisterListener(IActivityEventsListener activityEventsListener) {
        // Removes only the first equal entry; returns false when the listener was not registered.
        return _activityEventsListeners.remove(activityEventsListener);
    }

    @Override
    public boolean unregisterRequestListener(int requestCode) {
        // True only when a listener for the code existed and was removed.
        return _activityRequestEventsListeners.remove(requestCode) != null;
    }
}
