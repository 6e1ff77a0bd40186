// Plain stand-in for the APK expansion downloader library (not served by any registry): only what
// the plugin calls. Its licence server stand-in always refuses, so no download ever starts.
package com.obtefen.obbmanager.downloader_library;

import android.content.Context;

import java.io.File;

/**
 * Names and checks expansion files in the app's OBB folder (Context.getObbDir()).
 */
public class Helpers {

    /**
     * Returns "main." or "patch." + version + "." + package name + ".obb".
     */
    public static String getExpansionAPKFileName(Context c, boolean mainFile,
            int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "."
                + c.getPackageName() + ".obb";
    }

    /**
     * Tells whether the file is in the app's OBB folder with the given size. A size of 0 accepts
     * any size. On a size mismatch the file is deleted when deleteFileOnMismatch is set. Without an
     * OBB folder (shared storage unavailable) there is no file.
     */
    public static boolean doesFileExist(Context c, String fileName,
            long fileSize, boolean deleteFileOnMismatch) {
        File obbDir = c.getObbDir();
        if (obbDir == null) {
            return false;
        }
        File file = new File(obbDir, fileName);
        if (!file.isFile()) {
            return false;
        }
        if (fileSize == 0 || file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }
}
