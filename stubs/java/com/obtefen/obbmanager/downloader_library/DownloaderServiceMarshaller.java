// Plain stand-in for the APK expansion downloader library (not served by any registry): only what
// the plugin calls. Its licence server stand-in always refuses, so no download ever starts.
package com.obtefen.obbmanager.downloader_library;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Service side: the proxy a client uses to send requests to the service's messenger.
 */
public class DownloaderServiceMarshaller {
    /**
     * Message codes the service's messenger handles, and their Bundle keys.
     */
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 1;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 2;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 3;
    public static final String PARAM_FLAGS = "flags";
    public static final String PARAM_MESSENGER = "messenger";

    public static IDownloaderService CreateProxy(Messenger msg) {
        return new Proxy(msg);
    }

    /**
     * Only three requests are sent. The library's proxy also sends abort, pause and
     * download-status requests.
     */
    private static class Proxy implements IDownloaderService {
        private final Messenger mServiceMessenger;

        Proxy(Messenger serviceMessenger) {
            this.mServiceMessenger = serviceMessenger;
        }

        private void send(int what, Bundle params) {
            Message msg = Message.obtain(null, what);
            msg.setData(params);
            try {
                this.mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setDownloadFlags(int flags) {
            Bundle params = new Bundle();
            params.putInt(PARAM_FLAGS, flags);
            this.send(MSG_SET_DOWNLOAD_FLAGS, params);
        }

        @Override
        public void requestContinueDownload() {
            this.send(MSG_REQUEST_CONTINUE_DOWNLOAD, new Bundle());
        }

        @Override
        public void onClientUpdated(Messenger clientMessenger) {
            Bundle params = new Bundle();
            params.putParcelable(PARAM_MESSENGER, clientMessenger);
            this.send(MSG_REQUEST_CLIENT_UPDATE, params);
        }
    }
}
