package com.obtefen.main;

import android.content.Intent;
import android.os.Looper;

import com.obtefen.ExitGuard;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    @Before
    public void resetReader() throws Exception {
        Field instance = UnityBuildOptionsReader.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void removeGuard() {
        ExitGuard.remove();
    }

    @Test
    public void launchStartsTheGame() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obtefen.main");
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(CustomMainUnityActivity.class.getName(), started.getComponent().getClassName());
        CustomMainUnityActivity game = Robolectric.buildActivity(CustomMainUnityActivity.class, started).setup().get();
        assertNotNull(game.getLocalNotificationsManager());
        assertNotNull(game.getGoogleBillingController());
    }

    @Test
    public void missingKeyClosesTheApp() throws Exception {
        UnityBuildOptionsReader reader = UnityBuildOptionsReader.getInstance();
        reader.init(RuntimeEnvironment.getApplication());
        Field key = UnityBuildOptionsReader.class.getDeclaredField("_base64EncryptedPublicKey");
        key.setAccessible(true);
        key.set(reader, null);
        ExitGuard.install();
        try {
            Robolectric.buildActivity(FirstActivity.class).create();
            fail("the app was not closed");
        } catch (ExitGuard.ExitCalled e) {
            assertEquals(0, e.status);
        }
    }
}
