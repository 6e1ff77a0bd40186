// Plain stand-in for the APK expansion downloader library (not served by any registry): only what
// the plugin calls. Its licence server stand-in always refuses, so no download ever starts.
package com.obtefen.obbmanager.downloader_library;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Client side: starts the download service when the main expansion file is missing, and creates
 * the stub whose messenger turns the service's messages into IDownloaderClient calls.
 */
public class DownloaderClientMarshaller {
    private static final String LOG_TAG = "DownloaderLibrary";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * Extra of the service's start intent: the PendingIntent that reopens the client activity.
     */
    public static final String EXTRA_PENDING_INTENT = "com.obtefen.obbmanager.downloader_library.PENDING_INTENT";

    /**
     * Message codes the stub's messenger handles, and their Bundle keys.
     */
    public static final int MSG_ON_SERVICE_CONNECTED = 10;
    public static final int MSG_ON_DOWNLOAD_STATE_CHANGED = 11;
    public static final int MSG_ON_DOWNLOAD_PROGRESS = 12;
    public static final String PARAM_MESSENGER = "messenger";
    public static final String PARAM_NEW_STATE = "newState";
    public static final String PARAM_PROGRESS = "progress";

    /**
     * Returns NO_DOWNLOAD_REQUIRED when the main file for the app's version code is in the OBB
     * folder. Otherwise starts the service, with the pending intent as an extra, and returns
     * DOWNLOAD_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context,
            PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionCode;
        String fileName = Helpers.getExpansionAPKFileName(context, true,
                versionCode);
        // Only the main file is looked for, at any size (0). The expansion downloader library
        // instead consults its download database and licence check, and can also return
        // LVL_CHECK_REQUIRED.
        if (Helpers.doesFileExist(context, fileName, 0, false)) {
            return NO_DOWNLOAD_REQUIRED;
        }

        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient client,
            Class<?> serviceClass) {
        return new Stub(client, serviceClass);
    }

    /**
     * Binds the service on connect. The service's binder is passed on through the stub's own
     * messenger, so every client call comes from one handler on the main thread.
     */
    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Class<?> mServiceClass;
        private final Messenger mMessenger;
        private boolean mBound = false;

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection without a binder carries no service messenger.
                if (service == null) {
                    Log.e(LOG_TAG, "[Stub.onServiceConnected] No binder from " + name);
                    return;
                }
                Message msg = Message.obtain(null, MSG_ON_SERVICE_CONNECTED);
                msg.getData().putParcelable(PARAM_MESSENGER, new Messenger(service));
                try {
                    Stub.this.mMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            this.mClient = client;
            this.mServiceClass = serviceClass;
            this.mMessenger = new Messenger(new Handler(Looper.getMainLooper(),
                    this::handleMessage));
        }

        private boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            data.setClassLoader(DownloadProgressInfo.class.getClassLoader());
            switch (msg.what) {
                case MSG_ON_SERVICE_CONNECTED :
                    this.mClient.onServiceConnected(
                            (Messenger) data.getParcelable(PARAM_MESSENGER));
                    return true;
                case MSG_ON_DOWNLOAD_STATE_CHANGED :
                    this.mClient.onDownloadStateChanged(data.getInt(PARAM_NEW_STATE));
                    return true;
                case MSG_ON_DOWNLOAD_PROGRESS :
                    this.mClient.onDownloadProgress(
                            (DownloadProgressInfo) data.getParcelable(PARAM_PROGRESS));
                    return true;
                default :
                    return false;
            }
        }

        @Override
        public void connect(Context c) {
            if (!this.mBound) {
                this.mBound = c.bindService(new Intent(c, this.mServiceClass),
                        this.mConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void disconnect(Context c) {
            if (this.mBound) {
                c.unbindService(this.mConnection);
                this.mBound = false;
            }
        }

        @Override
        public Messenger getMessenger() {
            return this.mMessenger;
        }
    }
}
