// Stand-in for the Unity engine's activity (the host engine is not rebuilt here): it creates the
// player view, shows it focused, and quits it on destroy.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Unlike Unity's activity, this one forwards no pause, resume or input events to the player.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    // A device's activity answers the window's focused view; Robolectric's only what a test set.
    @Override
    public View getCurrentFocus() {
        return getWindow().getDecorView().findFocus();
    }

    @Override
    protected void onDestroy() {
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
        }
        super.onDestroy();
    }
}
