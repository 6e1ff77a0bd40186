// Plain stand-in for Play Asset Delivery (the Play Store's asset pack service).
package com.google.android.play.core.assetpacks;

import android.content.Context;

/**
 * One AssetPackManager per app files folder: every context of the app (activity, application, a
 * package context) gets the same manager; a new app data folder (e.g. a new Robolectric test) a new one.
 */
public final class AssetPackManagerFactory {
    private static AssetPackManager instance;
    private static String instanceFilesDir;

    private AssetPackManagerFactory() {
    }

    public static synchronized AssetPackManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String filesDir = app.getFilesDir().getAbsolutePath();
        if (instance == null || !filesDir.equals(instanceFilesDir)) {
            instance = new AssetPackManager(app);
            instanceFilesDir = filesDir;
        }
        return instance;
    }
}
