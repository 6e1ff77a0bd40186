/*
 * Robolectric tests for the activity's permissions manager: reading grant state and rationale from
 * the shadowed package manager and application, and requesting permissions. The test class itself
 * is the IPermissionRequestHandler, so every answer comes back through
 * onPermissionRequestResponseReceived and is kept in results as permission=granted, in call order.
 * A request opens the system's permission screen as an activity started for result; answer plays
 * that screen by handing a result back to the activity, which then reaches the manager.
 */
package com.obtefen.permissionsmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obtefen.main.CustomMainUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest implements IPermissionRequestHandler {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
    private final List<String> results = new ArrayList<>();
    private CustomMainUnityActivity activity;
    private PermissionsManager permissions;

    @Override
    public void onPermissionRequestResponseReceived(String permission, boolean isGranted) {
        results.add(permission + "=" + isGranted);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get();
        permissions = (PermissionsManager) activity.getPermissionsManager();
        // Registering the test instance keeps results to this test's own answers.
        permissions.setPermissionRequestHandler(this);
    }

    /** Plays the system's permission screen the request opened: answers it (no grants: it was interrupted). */
    private void answer(int... grants) {
        // Takes the screen the preceding request started; if that call started none, this is null
        // and the test stops with an exception.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The names are copied from the request so that names and grant results line up by index.
        Intent data = grants.length == 0 ? null : new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, screen.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, data);
    }

    @Test
    public void stateAndRationaleAreRead() {
        assertFalse(permissions.isPermissionGranted(STORAGE));
        assertFalse(permissions.shouldShowRequestPermissionRationale(STORAGE));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(permissions.shouldShowRequestPermissionRationale(STORAGE));
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertTrue(permissions.isPermissionGranted(STORAGE));
    }

    @Test
    public void requestResultReachesTheHandlerThroughTheBridge() {
        permissions.requestPermission(STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        // This direct call comes after the first answer was already delivered; since results gains
        // no entry from it, only answers to a request the manager started reach the handler.
        activity.onRequestPermissionsResult(7, new String[]{STORAGE}, new int[]{0});   // one result per request
        permissions.requestPermission(STORAGE);
        answer(PackageManager.PERMISSION_DENIED);
        permissions.requestPermission(STORAGE);
        answer();
        // The interrupted request is reported with an empty permission name and false, as the
        // third entry shows.
        assertEquals(Arrays.asList(STORAGE + "=true", STORAGE + "=false", "=false"), results);
    }

    @Test
    public void postNotificationsIsRequestedOnlyWhenNeeded() {
        // True means a request was started: first with nothing granted, again after a denial once
        // the rationale flag is set; once the permission is granted it returns false and starts no
        // screen.
        assertTrue(permissions.requestPostNotificationsPermissionIfNeeded());
        answer(PackageManager.PERMISSION_DENIED);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
        assertTrue(permissions.requestPostNotificationsPermissionIfNeeded());
        answer(PackageManager.PERMISSION_GRANTED);
        shadowOf(activity.getApplication()).grantPermissions(NOTIFY);
        assertFalse(permissions.requestPostNotificationsPermissionIfNeeded());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList(NOTIFY + "=false", NOTIFY + "=true"), results);
    }
}
