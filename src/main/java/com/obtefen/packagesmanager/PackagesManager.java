/*
 * Answers device and store questions for one activity: free space on the data partition, whether
 * ARC or PC system features are present, Google Play services availability, whether a package is
 * installed, and opening a store page for a package. Play services are checked in three ways.
 * isGPSAvailable returns the raw result code. checkGPS answers at once and may show a resolution
 * dialog. startCheckingGPSWithMakeGPSAvailable answers later through the handler. Set the handler
 * with setRequestsHandler before the last two, because with no handler their outcomes are only
 * returned, logged or toasted.
 */
package com.obtefen.packagesmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PackagesManager
{
    /**
     * Every query uses this activity as its context, and the store redirects start their intents
     * from it.
     */
    private final Activity _activity;
    /**
     * Optional; while null, the callbacks in checkGPS and the asynchronous check are skipped.
     */
    private IPackagesManagerRequestHandler _handler;
    /**
     * Request code passed to getErrorDialog, so the result of the resolution the dialog launches
     * comes back to the activity under this code, not to this class.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    //================================
    public PackagesManager(Activity activity)
    {
        _activity = activity;
    }

    //================================
    public long getFreeSpaceSize()
    {
        // Measures the partition that holds app data, not external storage.
        final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Available blocks exclude blocks reserved for the system, and the long getters keep the
        // product from overflowing int: 4096-byte blocks times 1,000,000 free blocks gives
        // 4,096,000,000 bytes.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    //================================
    public String getFreeSpaceSizeReadable()
    {
        // The same byte count as a locale-aware string, with a unit suffix chosen to fit its size.
        return Formatter.formatFileSize(_activity, getFreeSpaceSize());
    }

    //================================
    public boolean isAppLaunchedOnChromebook()
    {
        boolean isAppLaunchOnChromebook = false;

        PackageManager pm = _activity.getPackageManager();
        // Check if feature flag contains chromebook
        if (pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management"))
        {
            isAppLaunchOnChromebook = true;
        }
        else // If not, check if the device reports the PC feature
        {
            // FEATURE_PC exists only from API 27 (O_MR1), so on older devices only the two
            // org.chromium.arc feature strings can make this true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                if (pm.hasSystemFeature(PackageManager.FEATURE_PC))
                {
                    isAppLaunchOnChromebook = true;
                }
            }
        }

        return isAppLaunchOnChromebook;
    }

    //================================
    public void setRequestsHandler(IPackagesManagerRequestHandler handler)
    {
        _handler = handler;
    }

    //================================
    // Returns connection result
    public int isGPSAvailable()
    {
        // SUCCESS means services are usable; any other code can be passed to getErrorString for a
        // readable name.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(_activity);
    }

    //================================
    public final String getErrorString(int connectionResult)
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.getErrorString(connectionResult);
    }

    //================================
    public void startCheckingGPSWithMakeGPSAvailable()
    {
        // Posts to the main looper so this can be called from any thread; it returns at once, and
        // the outcome reaches the handler later.
        Handler handler = new Handler(_activity.getMainLooper());
        handler.post(this::checkGPSWithMakeGPSAvailable);
    }

    //================================
    private void checkGPSWithMakeGPSAvailable()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // The returned Task may run the platform's update or enable flow, and it succeeds only
        // once services are usable.
        googleAPI.makeGooglePlayServicesAvailable(_activity)
                .addOnSuccessListener(o -> {
                    if (_handler != null)
                    {
                        _handler.onCheckGPSWithMakeGPSAvailableSuccess();
                    }
                })
                .addOnFailureListener(_activity, e -> {
                    e.printStackTrace();
                    // The toast appears on every failure, whether or not a handler is set.
                    Toast.makeText(_activity, "Google Play services upgrade required!", Toast.LENGTH_SHORT).show();
                    if (_handler != null)
                    {
                        _handler.onCheckGPSWithMakeGPSAvailableFailure(e.getMessage());
                    }
                });
    }

    //================================
    // Returns true if google play services available
    public boolean checkGPS()
    {
        boolean isGPSAvailable;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Synchronous: any handler callback below runs on the caller's thread before this method
        // returns.
        int result = googleAPI.isGooglePlayServicesAvailable(_activity);
        if (result != ConnectionResult.SUCCESS)
        {
            // Resolvable codes, such as an outdated services install, get the library's error
            // dialog; its callback fires only if the user cancels, and the method still returns
            // false at once.
            if (googleAPI.isUserResolvableError(result))
            {
                Dialog dialog = googleAPI.getErrorDialog(_activity, result, PLAY_SERVICES_RESOLUTION_REQUEST, dialogInterface -> {
                    if (_handler != null)
                    {
                        _handler.onCheckGPSDialogCanceled();
                    }
                });
                dialog.show();
            }
            else
            {
                // Unresolvable codes go straight to the handler, with no dialog.
                if (_handler != null)
                {
                    _handler.onCheckGPSDialogFailure();
                }
            }

            isGPSAvailable = false;
        }
        else
        {
            if (_handler != null)
            {
                _handler.onCheckGPSDialogSuccess();
            }

            isGPSAvailable = true;
        }

        return isGPSAvailable;
    }

    //================================
    public boolean isAppInstalled(String appPackageName)
    {
        PackageManager manager = _activity.getPackageManager();
        boolean installed;
        try
        {
            // Only the thrown NameNotFoundException matters here; the returned info and the
            // GET_ACTIVITIES flag are not used.
            manager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(LOG_TAG, String.format("[PackagesManager.isAppInstalled(String)] Exception! appPackageName=%s, Message=%s", appPackageName, e.getMessage()));
            installed = false;
        }

        return installed;
    }

    //================================
    public void redirectToPlayMarket(String appPackageName)
    {
        try
        {
            // The market: scheme comes first, and only an installed store app handles it.
            _activity.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(LOG_TAG, String.format("[PackagesManager.redirectToPlayMarket] Exception! appPackageName=%s, Message=%s", appPackageName, e.getMessage()));
            // Falls back to the web page for the same package; this second start is not caught, so
            // if nothing handles it either, the ActivityNotFoundException reaches the caller.
            _activity.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    //================================
    public void redirectToHuaweiAppGallery(String appPackageName, String appID)
    {
        try
        {
            // Same two-step pattern, starting with the appmarket: scheme keyed by package name.
            _activity.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("appmarket://details?id=" + appPackageName)));
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(LOG_TAG, String.format("[PackagesManager.redirectToHuaweiAppGallery] Exception! appPackageName=%s, appID=%s, Message=%s", appPackageName, appID, e.getMessage()));
            // The web fallback is keyed by appID, not by package name, so callers must pass both
            // values.
            _activity.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://appgallery.huawei.com/#/app/" + appID)));
        }
    }

    // Fields
    public final String LOG_TAG = "EdkonNativePlugin";
}
