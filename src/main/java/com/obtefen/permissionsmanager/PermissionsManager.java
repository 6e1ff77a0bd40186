/*
 * Checks and requests Android runtime permissions for one activity. requestPermission registers
 * this object with the activity events bridge and then asks the system. The bridge later calls
 * onRequestPermissionsResult, which unregisters this object and passes the name at index 0 and
 * whether index 0 was granted to the handler. requestPostNotificationsPermissionIfNeeded uses
 * these steps for POST_NOTIFICATIONS and requests it only on API 33 and above when it is not yet
 * granted. Set the handler before requesting, because a result that arrives with no handler is
 * only logged.
 */
package com.obtefen.permissionsmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtefen.activityeventsbridge.ActivityEventsBridgeRequestCodes;
import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;

/**
 * Requests runtime permissions and reports only the first result to the handler. Results come back
 * through the activity events bridge under PERMISSIONS_REQUEST_CODE.
 */
public class PermissionsManager implements IActivityRequestEventsListener
{
    public final String LOG_TAG = "EdkonNativePlugin";
    private final Activity _activity;
    private final IActivityEventsBridge _activityEventsBridge;

    /**
     * Nothing is registered with the bridge here; registration happens on each request.
     */
    public PermissionsManager(Activity activity, IActivityEventsBridge activityEventsBridge)
    {
        _activity = activity;
        _activityEventsBridge = activityEventsBridge;
    }

    //================================
    private IPermissionRequestHandler _handler;

    //================================
    public void setPermissionRequestHandler(IPermissionRequestHandler handler)
    {
        _handler = handler;
    }

    //================================
    public boolean isPermissionGranted(String permission)
    {
        // Compares against PERMISSION_GRANTED, so a denied permission returns false.
        return ContextCompat.checkSelfPermission(_activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //================================
    public boolean shouldShowRequestPermissionRationale(String permission)
    {
        // As the platform defines it: true after the user has denied once without blocking further
        // prompts, and false on a first request and after a permanent denial.
        return ActivityCompat.shouldShowRequestPermissionRationale(_activity, permission);
    }

    //================================
    public void requestPermission(String permission)
    {
        // A second request before the first result arrives reuses the same registration.
        // Registering before the request means the result always has a listener.
        // onRequestPermissionsResult removes it again.
        _activityEventsBridge.registerRequestListener(ActivityEventsBridgeRequestCodes.PERMISSIONS_REQUEST_CODE, this);

        // Asynchronous: the answer arrives later through the bridge, not as a return value, and
        // each call sends a single permission.
        ActivityCompat.requestPermissions(_activity, new String[]{permission}, ActivityEventsBridgeRequestCodes.PERMISSIONS_REQUEST_CODE);
    }

    //================================
    // Returns true if permission must be requested
    public boolean requestPostNotificationsPermissionIfNeeded()
    {
        // True means a system prompt was started and its answer will reach the handler; false
        // means nothing is pending.
        boolean mustBeRequested;

        try
        {
            // TIRAMISU is API 33; before it, POST_NOTIFICATIONS is not a runtime permission, so
            // there is nothing to ask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                if (isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS))
                {
                    Log.i(LOG_TAG, "[PermissionsManager.requestPostNotificationsPermissionIfNeeded] POST_NOTIFICATIONS permission is granted!");
                    mustBeRequested = false;
                }
                else
                {
                    // Both branches below make the same request, and the rationale check only
                    // changes the log line.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                    {
                        Log.i(LOG_TAG, "[PermissionsManager.requestPostNotificationsPermissionIfNeeded] POST_NOTIFICATIONS permission isn't granted! Will be requested.");
                        // No rationale dialog is shown; the permission is requested directly
                        requestPermission(Manifest.permission.POST_NOTIFICATIONS);
                        mustBeRequested = true;
                    }
                    else
                    {
                        Log.i(LOG_TAG, "[PermissionsManager.requestPostNotificationsPermissionIfNeeded] POST_NOTIFICATIONS permission isn't granted! Will be directly.");
                        requestPermission(Manifest.permission.POST_NOTIFICATIONS);
                        mustBeRequested = true;
                    }
                }
            }
            else
            {
                Log.i(LOG_TAG, "[PermissionsManager.requestPostNotificationsPermissionIfNeeded] POST_NOTIFICATIONS permission isn't granted, but it is Android below 33, so old permission system will work.");
                mustBeRequested = false;
            }
        }
        catch (Exception e)
        {
            // Any exception counts as nothing pending, so a caller waiting on the handler is not
            // left waiting.
            Log.e(LOG_TAG, String.format("[PermissionsManager.requestPostNotificationsPermissionIfNeeded] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();

            mustBeRequested = false;
        }

        return mustBeRequested;
    }

    //================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for other request codes are ignored and leave the registration in place.
        if (requestCode == ActivityEventsBridgeRequestCodes.PERMISSIONS_REQUEST_CODE)
        {
            // Unregistering comes before the null checks, so the listener is removed even when the
            // arrays are missing.
            _activityEventsBridge.unregisterRequestListener(requestCode);

            if (permissions != null)
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    Log.i(LOG_TAG, String.format("[PermissionsManager.onRequestPermissionsResult] permissions[%s]=%s", i, permissions[i]));
                }

                if (grantResults != null)
                {
                    for (int i = 0; i < grantResults.length; i++)
                    {
                        Log.i(LOG_TAG, String.format("[PermissionsManager.onRequestPermissionsResult] grantResults[%s]=%s", i, grantResults[i]));
                    }

                    // Only index 0 decides the outcome, and an empty grantResults array, which the
                    // platform sends when the request is interrupted, counts as denied. For
                    // example, grantResults [-1] (PERMISSION_DENIED) reports false.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        if (_handler != null)
                        {
                            // An empty permissions array reports an empty name instead of failing
                            // on index 0.
                            _handler.onPermissionRequestResponseReceived(permissions.length > 0 ? permissions[0] : "", true);
                        }
                    }
                    else
                    {
                        if (_handler != null)
                        {
                            _handler.onPermissionRequestResponseReceived(permissions.length > 0 ? permissions[0] : "", false);
                        }
                    }
                }
                else
                {
                    // With either array null, the handler gets no call at all.
                    Log.e(LOG_TAG, "[PermissionsManager.onRequestPermissionsResult] grantResults array is null!");
                }
            }
            else
            {
                Log.e(LOG_TAG, "[PermissionsManager.onRequestPermissionsResult] permissions array is null!");
            }
        }
    }

    /**
     * Required by the listener interface; this class makes no use of activity results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
