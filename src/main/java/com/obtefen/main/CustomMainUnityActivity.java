/*
 * Hosts the Unity player activity, builds the native helpers that callers reach through getters
 * typed as Object, and fans Android callbacks out to registered listeners. In onCreate each helper
 * is constructed with this activity, and three of them also get it as a second argument. Build
 * options are then read, and the process is ended if no public key can be decrypted. Lifecycle,
 * focus and pointer-capture events go to every listener in a static list, while activity and
 * permission results are routed by request code through a static map. Both collections are static,
 * so they are shared by all instances until onDestroy clears them.
 */
package com.obtefen.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;
import com.obtefen.assetDelivery.AssetDeliveryController;
import com.obtefen.customUtils.CustomUtils;
import com.obtefen.effects.VibrationController;
import com.obtefen.firebaseRemoteNotifications.FirebaseMessagingUnityActivity;
import com.obtefen.googleBillingSystem.GoogleBillingController;
import com.obtefen.localnotifications.LocalNotificationsManager;
import com.obtefen.nativeui.NativeUIManager;
import com.obtefen.packagesmanager.PackagesManager;
import com.obtefen.permissionsmanager.PermissionsManager;
import com.obtefen.systemcursor.SystemCursorController;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomMainUnityActivity extends FirebaseMessagingUnityActivity implements IActivityEventsBridge
{
    private LocalNotificationsManager _nManager = null;
    private PermissionsManager _permissionsManager = null;
    private NativeUIManager _nativeUIManager = null;
    private VibrationController _vibrationCtrl = null;
    private CustomUtils _customUtils = null;
    private PackagesManager _packagesManager = null;
    private SystemCursorController _systemCursorCtrl = null;
    private GoogleBillingController _googleBillingController = null;
    private AssetDeliveryController _assetDeliveryController = null;
    /**
     * One listener per request code, so registering the same code again replaces the earlier
     * listener. Being static, it outlives any single activity instance until onDestroy clears it.
     */
    private static final Map<Integer, IActivityRequestEventsListener> _activityRequestEventsListeners = new HashMap<>();
    /**
     * Called in registration order. Duplicates are allowed, so a listener added twice is called
     * twice for each event.
     */
    private static final List<IActivityEventsListener> _activityEventsListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(NativeUIManager.LOG_TAG, "[CustomMainUnityActivity.onCreate]");

        // The list is static, so entries left by an earlier instance are dropped here. Because
        // this runs before the helpers are constructed, anything they add below survives. The
        // request-code map is not cleared here.
        _activityEventsListeners.clear();
        _nManager = new LocalNotificationsManager(this, CustomMainUnityActivity.class);
        _permissionsManager = new PermissionsManager(this, this);
        _nativeUIManager = new NativeUIManager(this);
        _vibrationCtrl = new VibrationController(this);
        _customUtils = new CustomUtils(this);
        _packagesManager = new PackagesManager(this);
        _googleBillingController = new GoogleBillingController(this, this);
        _assetDeliveryController = new AssetDeliveryController(this);
        _systemCursorCtrl = new SystemCursorController(this, this);

        // Initialised before the key is read from the same singleton just below.
        UnityBuildOptionsReader.getInstance().init(this);

        // The app can't run without a usable public key, so it is closed.
        final String decryptedPublicKey = UnityBuildOptionsReader.getInstance().getDecryptedPublicKey();
        if (decryptedPublicKey == null || decryptedPublicKey.isEmpty()) {
            Log.e(NativeUIManager.LOG_TAG, "[CustomMainUnityActivity.onCreate] decryptedPublicKey is null or empty! EncryptedPublicKey=" + UnityBuildOptionsReader.getInstance().getEncryptedPublicKey());
            closeApp();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(NativeUIManager.LOG_TAG, "[CustomMainUnityActivity.onResume]");
        // size() is re-read on each pass, so a listener added during this loop is also called in
        // the same pass.
        for(int i = 0; i < _activityEventsListeners.size(); i++) {
            _activityEventsListeners.get(i).onResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.i(NativeUIManager.LOG_TAG, "[CustomMainUnityActivity.onPause]");
        for(int i = 0; i < _activityEventsListeners.size(); i++) {
            _activityEventsListeners.get(i).onPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.i(NativeUIManager.LOG_TAG, "[CustomMainUnityActivity.onStop]");
        for(int i = 0; i < _activityEventsListeners.size(); i++) {
            _activityEventsListeners.get(i).onStop();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i(NativeUIManager.LOG_TAG, "[CustomMainUnityActivity.onDestroy]");
        // Listeners get onDestroy before both collections are emptied, so none of them stays
        // registered for a later instance.
        for(int i = 0; i < _activityEventsListeners.size(); i++) {
            _activityEventsListeners.get(i).onDestroy();
        }
        _activityRequestEventsListeners.clear();
        _activityEventsListeners.clear();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(NativeUIManager.LOG_TAG, "[CustomMainUnityActivity.onWindowFocusChanged]");
        for(int i = 0; i < _activityEventsListeners.size(); i++) {
            _activityEventsListeners.get(i).onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Returns null until onCreate has run, like the other getters below.
     */
    public Object getLocalNotificationsManager() {
        return _nManager;
    }

    public Object getPermissionsManager() {
        return _permissionsManager;
    }

    public Object getNativeUIManager() {
        return _nativeUIManager;
    }

    public Object getVibrationController() { return  _vibrationCtrl; }

    public Object getCustomUtils() { return _customUtils; }

    public Object getPackagesManager() { return _packagesManager; }

    public Object getSystemCursorController() { return _systemCursorCtrl; }

    public Object getGoogleBillingController() { return _googleBillingController; }

    public Object getAssetDeliveryController() { return _assetDeliveryController; }

    /**
     * Moves the whole task to the background, then ends the current process by its own pid and
     * through System.exit.
     */
    private void closeApp()
    {
        Log.i(NativeUIManager.LOG_TAG, "[CustomMainUnityActivity.closeApp]");
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public boolean registerRequestListener(int requestCode, IActivityRequestEventsListener listener) {
        // HashMap.put returns the previous value, so the result is true only when a listener
        // already held this code and was replaced. Registering code 7 once gives false;
        // registering it again gives true.
        return _activityRequestEventsListeners.put(requestCode, listener) != null;
    }

    @Override
    public boolean unregisterRequestListener(int requestCode) {
        // True only when some listener was registered for this code; an unknown code gives false.
        return _activityRequestEventsListeners.remove(requestCode) != null;
    }

    @Override
    public boolean registerListener(IActivityEventsListener listener) {
        // ArrayList.add always returns true, so duplicates are never reported.
        return _activityEventsListeners.add(listener);
    }

    @Override
    public boolean unregisterListener(IActivityEventsListener listener) { return _activityEventsListeners.remove(listener); }

    /**
     * A code registered with a null listener passes the containsKey check but still yields null,
     * which both callers treat the same as a missing code.
     */
    private IActivityRequestEventsListener getActivityRequestEventsListener(final int requestCode) {
        if (_activityRequestEventsListeners.containsKey(requestCode)) {
            return _activityRequestEventsListeners.get(requestCode);
        }
        Log.e(NativeUIManager.LOG_TAG, String.format("[CustomMainUnityActivity.getActivityEventsListener] Can't find IActivityEventsListener for requestCode=%s!", requestCode));
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so the base activity sees every result. The result then reaches only
        // the listener stored under this exact code. A result for code 5 goes to the listener
        // registered with 5, and an unmatched code is only logged.
        super.onActivityResult(requestCode, resultCode, data);

        final IActivityRequestEventsListener activityEventsListener = getActivityRequestEventsListener(requestCode);
        if (activityEventsListener != null) { activityEventsListener.onActivityResult(requestCode, resultCode, data); }
        else {
            Log.e(NativeUIManager.LOG_TAG, String.format("[CustomMainUnityActivity.onActivityResult] IActivityRequestEventsListener for requestCode=%s is null!", requestCode));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(NativeUIManager.LOG_TAG, String.format("[CustomMainUnityActivity.onRequestPermissionsResult] requestCode=%s", requestCode));

        // Routed the same way as onActivityResult. A permission result with no listener for its
        // code is only logged and is dropped.
        final IActivityRequestEventsListener activityEventsListener = getActivityRequestEventsListener(requestCode);
        if (activityEventsListener != null) { activityEventsListener.onRequestPermissionsResult(requestCode, permissions, grantResults); }
        else {
            Log.e(NativeUIManager.LOG_TAG, String.format("[CustomMainUnityActivity.onRequestPermissionsResult] IActivityRequestEventsListener for requestCode=%s is null!", requestCode));
        }
    }

    /**
     * Forwarded to every lifecycle listener, in the same order as the other events.
     */
    @Override public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
        for(int i = 0; i < _activityEventsListeners.size(); i++) {
            _activityEventsListeners.get(i).onPointerCaptureChanged(hasCapture);
        }
    }
}
