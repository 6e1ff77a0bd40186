// Plain stand-in for the APK expansion downloader library (not served by any registry): only what
// the plugin calls. Its licence server stand-in always refuses, so no download ever starts.
package com.obtefen.obbmanager.downloader_library;

import android.content.Context;
import android.os.Messenger;

/**
 * A client's end of the connection to the download service.
 */
public interface IStub {
    /**
     * Binds the download service.
     */
    void connect(Context c);

    /**
     * Unbinds the download service.
     */
    void disconnect(Context c);

    /**
     * The messenger whose messages reach the client.
     */
    Messenger getMessenger();
}
