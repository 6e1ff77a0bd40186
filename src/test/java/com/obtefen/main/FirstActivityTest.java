/*
 * Robolectric tests of FirstActivity's start-up decisions, steered by overwriting private fields
 * of the UnityBuildOptionsReader singleton through reflection. Because the reader is a singleton,
 * it is forgotten before and after every test, so changed fields never leak into the next test.
 * ExitGuard turns an attempt to close the app into an ExitCalled exception that carries the
 * status, and it is removed after every test. The tests cover the normal launch, a missing key,
 * the expansion-file check, and the local broadcast that finishes the activity.
 */
package com.obtefen.main;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtefen.ExitGuard;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReaderTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    @Before
    @After
    public void resetReader() throws Exception {
        // Runs both before and after each test, so the reader starts clean even when an earlier
        // test class left it set.
        UnityBuildOptionsReaderTest.forgetReader();
    }

    @After
    public void removeGuard() {
        ExitGuard.remove();
    }

    /**
     * The reader is initialised first so that the reflected field write is not overwritten by a
     * later init.
     */
    private static void setReaderField(String name, Object value) throws Exception {
        UnityBuildOptionsReader reader = UnityBuildOptionsReader.getInstance();
        reader.init(RuntimeEnvironment.getApplication());
        Field field = UnityBuildOptionsReader.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(reader, value);
    }

    @Test
    public void launchStartsTheGameWithEveryController() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obtefen.main");
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
        // The start of the game activity is posted, so the looper must be idled before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(CustomMainUnityActivity.class.getName(), started.getComponent().getClassName());

        CustomMainUnityActivity game = Robolectric.buildActivity(CustomMainUnityActivity.class, started).setup().get();
        // Every controller getter must return an object once the game activity has been through
        // setup.
        for (Object controller : new Object[]{game.getLocalNotificationsManager(), game.getPermissionsManager(),
                game.getNativeUIManager(), game.getVibrationController(), game.getCustomUtils(),
                game.getPackagesManager(), game.getSystemCursorController(), game.getGoogleBillingController(),
                game.getAssetDeliveryController(), game.getFirebaseRemoteNotificationsManager()}) {
            assertNotNull(controller);
        }
        // The UnityPlayer view must end up with input focus.
        assertTrue(game.getWindow().getDecorView().findFocus() instanceof com.unity3d.player.UnityPlayer);
    }

    @Test
    public void missingKeyClosesTheApp() throws Exception {
        // A null key must close the app; ExitGuard reports the exit as an exception whose status
        // is checked to be 0.
        setReaderField("_base64EncryptedPublicKey", null);
        ExitGuard.install();
        try {
            Robolectric.buildActivity(FirstActivity.class).create();
            fail("the app was not closed");
        } catch (ExitGuard.ExitCalled e) {
            assertEquals(0, e.status);
        }
    }

    @Test
    public void huaweiBuildSkipsTheObbCheck() throws Exception {
        // With expansion files and no OBB, a store build asks for storage access first.
        setReaderField("_wasAPKExpansionFilesUsed", true);
        // With expansion files used and no OBB present, nothing is started and a dialog is shown
        // first.
        FirstActivity store = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertNull(shadowOf(store).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog());

        // Expansion files are still on from above, because the reader is only reset between tests;
        // the Huawei flag alone causes the game to be started directly.
        setReaderField("_isBuildMadeForHuawei", true);
        FirstActivity huawei = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals(CustomMainUnityActivity.class.getName(),
                shadowOf(huawei).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishBroadcastFinishesTheActivity() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // LocalBroadcastManager delivers through the main looper, so each send is followed by
        // idle; a broadcast with any other action must leave the activity running.
        LocalBroadcastManager.getInstance(first).sendBroadcast(new Intent("OtherEvent"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isFinishing());
        LocalBroadcastManager.getInstance(first).sendBroadcast(new Intent(FirstActivity.LOCAL_BROADCAST_EVENT_NAME));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
    }
}
