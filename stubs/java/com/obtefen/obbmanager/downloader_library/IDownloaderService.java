// Plain stand-in for the APK expansion downloader library (not served by any registry): only what
// the plugin calls. Its licence server stand-in always refuses, so no download ever starts.
package com.obtefen.obbmanager.downloader_library;

import android.os.Messenger;

/**
 * Requests a client sends to the download service (see DownloaderServiceMarshaller.CreateProxy).
 */
public interface IDownloaderService {
    /**
     * Lets the service download over a cellular network.
     */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);

    void requestContinueDownload();

    /**
     * Gives the service the messenger that reaches the client.
     */
    void onClientUpdated(Messenger clientMessenger);
}
