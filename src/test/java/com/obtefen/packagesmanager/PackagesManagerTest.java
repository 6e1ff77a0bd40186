/*
 * Robolectric tests that start the main game activity, take its packages manager and check it
 * against Android's shadowed services: free storage from StatFs, system features, the installed
 * package list and which activities resolve view intents. Each test gets a fresh activity from
 * startGame, whose handler records every Play services outcome as a string in outcomes. Results
 * delivered through the main looper are checked only after that looper is idled. Play services
 * answer code 9 (SERVICE_INVALID) here, as playServicesAreInvalidHere asserts, so the Play
 * services tests follow the failure paths.
 */
package com.obtefen.packagesmanager;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.obtefen.main.CustomMainUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackagesManagerTest {
    private CustomMainUnityActivity activity;
    private PackagesManager packages;
    /**
     * Filled in call order by the handler set in startGame; JUnit makes a new test instance per
     * test, so it starts empty each time.
     */
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get();
        packages = (PackagesManager) activity.getPackagesManager();
        // Set once per test, before any call, so every outcome lands in outcomes; the strings are
        // distinct, so comparing the whole list also proves that no other callback fired.
        packages.setRequestsHandler(new IPackagesManagerRequestHandler() {
            public void onCheckGPSWithMakeGPSAvailableSuccess() { outcomes.add("makeAvailable ok"); }
            public void onCheckGPSWithMakeGPSAvailableFailure(String message) { outcomes.add("makeAvailable failed: " + message); }
            public void onCheckGPSDialogCanceled() { outcomes.add("dialog canceled"); }
            public void onCheckGPSDialogFailure() { outcomes.add("dialog failure"); }
            public void onCheckGPSDialogSuccess() { outcomes.add("dialog success"); }
        });
    }

    @Test
    public void freeSpaceIsTheDataPartitionsAvailableBytes() {
        // 1,000,000 free blocks of 4096 bytes: more than an int holds
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_000_000, 1_000_000);
        // 1,000,000 available blocks times 4096 bytes gives 4,096,000,000, above Integer.MAX_VALUE
        // (2,147,483,647), so the expected value holds only if the product is computed in long.
        assertEquals(4_096_000_000L, packages.getFreeSpaceSize());
        // 4,096,000,000 bytes reading as 4.10 GB means decimal units (1 GB = 10^9 bytes) rounded
        // to two places; with 1024-based units it would read 3.81.
        assertEquals("4.10 GB", packages.getFreeSpaceSizeReadable());
    }

    @Test
    public void chromebookIsAnArcOrPcDevice() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        assertFalse(packages.isAppLaunchedOnChromebook());
        pm.setSystemFeature("org.chromium.arc", true);
        assertTrue(packages.isAppLaunchedOnChromebook());
        // Each feature is cleared before the next is set, so each assertTrue proves that one
        // feature alone makes the check true.
        pm.setSystemFeature("org.chromium.arc", false);
        pm.setSystemFeature("org.chromium.arc.device_management", true);
        assertTrue(packages.isAppLaunchedOnChromebook());
        pm.setSystemFeature("org.chromium.arc.device_management", false);
        pm.setSystemFeature(PackageManager.FEATURE_PC, true);
        assertTrue(packages.isAppLaunchedOnChromebook());
    }

    @Test
    public void playServicesAreInvalidHere() {
        assertEquals(9, packages.isGPSAvailable());
        assertEquals("SERVICE_INVALID", packages.getErrorString(9));
    }

    @Test
    public void checkShowsTheResolutionDialogAndReportsItsCancel() {
        // Returns false and has the resolution AlertDialog showing before the looper is idled, so
        // the dialog is opened during the call itself.
        assertFalse(packages.checkGPS());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("not supported by your device"));
        dialog.cancel();
        // The cancel listener runs from a message on the main looper, so the looper is idled
        // before outcomes is read; only the cancel outcome is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("dialog canceled"), outcomes);
    }

    @Test
    public void makeAvailableFailureToastsAndReports() {
        packages.startCheckingGPSWithMakeGPSAvailable();
        // The failure reaches the handler through the main looper; its message joins the code and
        // a text, and a toast asks for an upgrade.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("makeAvailable failed: 9: Error connecting to Google Play services"), outcomes);
        assertEquals("Google Play services upgrade required!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installedAppIsFound() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.app";
        // The package is registered with the shadow package manager, so a lookup by name finds it,
        // while an unknown name is reported absent.
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(packages.isAppInstalled("com.other.app"));
        assertFalse(packages.isAppInstalled("com.absent.app"));
    }

    @Test
    public void storeRedirectsFallBackToTheWeb() throws Exception {
        // as on a device, an intent no activity handles throws ActivityNotFoundException
        shadowOf(activity.getApplication()).checkActivities(true);
        // At first only a browser handles https, so both store calls fall back to their web pages;
        // since nothing throws here, the store intents' failures are caught by the manager.
        handle(new ComponentName("com.browser", "com.browser.Main"), "https");
        packages.redirectToPlayMarket("com.some.game");
        // getNextStartedActivity removes the intent it returns, so each assertion reads the
        // activity started by the call just before it.
        assertEquals("https://play.google.com/store/apps/details?id=com.some.game", shadowOf(activity).getNextStartedActivity().getDataString());
        packages.redirectToHuaweiAppGallery("com.some.game", "C100");
        assertEquals("https://appgallery.huawei.com/#/app/C100", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once an activity handles market and appmarket too, the store schemes resolve and replace
        // the web links; note the AppGallery store link carries the package name while its web
        // link carried the id C100.
        handle(new ComponentName("com.stores", "com.stores.Main"), "market", "appmarket");
        packages.redirectToPlayMarket("com.some.game");
        assertEquals("market://details?id=com.some.game", shadowOf(activity).getNextStartedActivity().getDataString());
        packages.redirectToHuaweiAppGallery("com.some.game", "C100");
        assertEquals("appmarket://details?id=com.some.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers activityName for ACTION_VIEW with the given schemes; the DEFAULT category is added
     * because implicit intents passed to startActivity match only filters that declare it.
     */
    private void handle(ComponentName activityName, String... schemes) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(activityName);
        pm.addIntentFilterForActivity(activityName, filter);
    }
}
