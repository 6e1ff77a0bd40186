// Plain stand-in for the APK expansion downloader library (not served by any registry): only what
// the plugin calls. Its licence server stand-in always refuses, so no download ever starts.
package com.obtefen.obbmanager.downloader_library;

import android.os.Messenger;

/**
 * Callbacks a download client receives through its stub (see DownloaderClientMarshaller).
 */
public interface IDownloaderClient {
    /**
     * The library also has idle, fetching, connecting and downloading states, which this stub
     * leaves out.
     */
    int STATE_COMPLETED = 1;

    int STATE_PAUSED_BY_REQUEST = 2;
    int STATE_PAUSED_ROAMING = 3;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 4;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 5;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 6;
    int STATE_PAUSED_NEED_WIFI = 7;
    int STATE_PAUSED_WIFI_DISABLED = 8;
    int STATE_PAUSED_NETWORK_SETUP_FAILURE = 9;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 10;

    int STATE_FAILED = 11;
    int STATE_FAILED_CANCELED = 12;
    int STATE_FAILED_FETCHING_URL = 13;
    int STATE_FAILED_SDCARD_FULL = 14;
    int STATE_FAILED_UNLICENSED = 15;

    /**
     * The stub is bound to the service; m is the service's messenger.
     */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
