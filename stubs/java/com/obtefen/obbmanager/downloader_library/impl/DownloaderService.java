// Plain stand-in for the APK expansion downloader library (not served by any registry): only what
// the plugin calls. Its licence server stand-in always refuses, so no download ever starts.
package com.obtefen.obbmanager.downloader_library.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;
import com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller;
import com.obtefen.obbmanager.downloader_library.IDownloaderClient;

/**
 * The download service. Every start and every continue request first asks the licence server;
 * the stand-in licence server always refuses, so the state becomes STATE_FAILED_UNLICENSED and
 * is sent to the client (at once if one is known, else when the client announces itself).
 */
public abstract class DownloaderService extends Service {
    private static final String LOG_TAG = "DownloaderLibrary";

    /**
     * Receives the proxy's messages (see DownloaderServiceMarshaller); its binder is what
     * onBind returns.
     */
    private final Messenger mServiceMessenger = new Messenger(new Handler(
            Looper.getMainLooper(), this::handleMessage));
    /**
     * The client's messenger, from its last client-updated message.
     */
    private Messenger mClientMessenger;
    /**
     * The last download state (an IDownloaderClient.STATE_* value), 0 before the first start.
     */
    private int mState = 0;
    /**
     * The flags from setDownloadFlags (IDownloaderService.FLAGS_*).
     */
    private int mFlags = 0;

    /**
     * The app's licensing public key. The stand-in licence server refuses whatever the key.
     */
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    /**
     * The BroadcastReceiver that restarts this service when its alarm fires.
     */
    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startDownload();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mServiceMessenger.getBinder();
    }

    private boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE :
                this.mClientMessenger = (Messenger) data
                        .getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                if (this.mState != 0) {
                    this.sendStateToClient();
                }
                return true;
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS :
                // The flags are only stored and logged, and nothing in this stub reads them; the
                // library's service checks the cellular flag before it downloads over a mobile
                // network.
                this.mFlags = data.getInt(DownloaderServiceMarshaller.PARAM_FLAGS);
                Log.i(LOG_TAG, "[DownloaderService] flags=" + this.mFlags);
                return true;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD :
                this.startDownload();
                return true;
            default :
                return false;
        }
    }

    /**
     * Asks the licence server before any download.
     */
    private void startDownload() {
        if (!this.askLicenceServer()) {
            Log.e(LOG_TAG, "[DownloaderService] The licence server refused: unlicensed.");
            this.setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    /**
     * Stand-in for the licence server: it always refuses.
     */
    private boolean askLicenceServer() {
        return false;
    }

    private void setState(int state) {
        this.mState = state;
        if (this.mClientMessenger != null) {
            this.sendStateToClient();
        }
    }

    private void sendStateToClient() {
        Message msg = Message.obtain(null,
                DownloaderClientMarshaller.MSG_ON_DOWNLOAD_STATE_CHANGED);
        msg.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, this.mState);
        try {
            this.mClientMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
