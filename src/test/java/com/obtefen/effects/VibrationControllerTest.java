/*
 * Plays each kind of vibration the controller offers and, after each one, checks that the vibrator
 * received the same effect the platform factory methods build. Effects are compared segment by
 * segment through a reflective read of ShadowVibrator's state.
 */
package com.obtefen.effects;

import android.os.VibrationEffect;

import com.obtefen.main.CustomMainUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VibrationControllerTest {
    /** On sdk 35 ShadowVibrator keeps the last effect only as segments (getEffectId stays 0). */
    private static void assertPlayed(VibrationEffect expected) throws Exception {
        // The field is private and static, hence setAccessible and get(null). A
        // NoSuchFieldException here means the shadow no longer has this field.
        Field played = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        played.setAccessible(true);
        // The cast expects the factory to return a Composed effect, as it does on the configured
        // sdk. The segment lists are compared with equals.
        assertEquals(((VibrationEffect.Composed) expected).getSegments(), played.get(null));
    }

    @Test
    public void eachKindReachesTheVibrator() throws Exception {
        CustomMainUnityActivity activity = Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get();
        VibrationController vibration = (VibrationController) activity.getVibrationController();

        vibration.vibrateLikeTick();
        assertPlayed(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
        vibration.vibrateLikeClick();
        assertPlayed(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
        vibration.vibrateLikeDoubleClick();
        assertPlayed(VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK));
        vibration.vibrateLikeHeavyClick();
        assertPlayed(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
        // One argument gives a one-shot of that many milliseconds at default amplitude. The
        // two-argument form also sets the amplitude, here 200 in the 1 to 255 range.
        vibration.vibrate(120);
        assertPlayed(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE));
        vibration.vibrate(80, 200);
        assertPlayed(VibrationEffect.createOneShot(80, 200));
    }
}
