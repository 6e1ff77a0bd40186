/*
 * Plays short haptic effects on the device's default vibrator. The constructor gets the Vibrator
 * through VibratorManager on API 31 and later, and through the older vibrator service below that.
 * Each click-style method plays the platform's predefined effect on API 29 and later and falls
 * back to a timing pattern or a fixed duration on older versions. The two vibrate methods use
 * VibrationEffect.createOneShot, which the platform provides from API 26.
 */
package com.obtefen.effects;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public class VibrationController {

    private final Vibrator _vibrator;
    /**
     * Patterns alternate delay and on-times in milliseconds: {0,15} starts at once and vibrates
     * for 15 ms.
     */
    private final long[] _tickPattern = new long[]{0,15};
    private final long[] _clickPattern = new long[]{0,50};
    /**
     * Buzz 50 ms, pause 50 ms, buzz 50 ms: 150 ms in total.
     */
    private final long[] _doubleClickPattern = new long[]{0,50, 50, 50};

    public VibrationController(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            _vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            VibratorManager vibratorManager =
                    (VibratorManager) context.getSystemService(
                            Context.VIBRATOR_MANAGER_SERVICE);
            _vibrator = vibratorManager.getDefaultVibrator();
        }
    }

    public void vibrateLikeTick() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            _vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
        }
        else {
            // A repeat index of -1 plays the pattern once instead of looping it.
            _vibrator.vibrate(_tickPattern, -1);
        }
    }

    public void vibrateLikeClick() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            _vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
        }
        else {
            _vibrator.vibrate(_clickPattern, -1);
        }
    }

    public void vibrateLikeDoubleClick() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            _vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK));
        }
        else {
            _vibrator.vibrate(_doubleClickPattern, -1);
        }
    }

    public void vibrateLikeHeavyClick() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            _vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
        }
        else {
            // The heavy-click fallback is a plain 200 ms buzz with no pattern.
            _vibrator.vibrate(200);
        }
    }

    public void vibrate(long millis) {
        // DEFAULT_AMPLITUDE leaves the strength to the device.
        vibrate(millis, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /**
     * amplitude must be 1..255, or DEFAULT_AMPLITUDE for the device default, and millis must be
     * positive. Otherwise createOneShot throws.
     */
    public void vibrate(long millis, int amplitude) {
        _vibrator.vibrate(VibrationEffect.createOneShot(millis, amplitude));
    }
}
