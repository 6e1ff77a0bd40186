/*
 * Runs on each alarm broadcast and hands the whole decision to DownloaderClientMarshaller, passing
 * the service class to start. It keeps no state of its own, so repeated alarms simply repeat the
 * check.
 */
package com.obtefen.obbmanager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;

/**
 * Alarm receiver named by CustomDownloaderService: when the alarm fires, it starts the download
 * service again if the expansion file is still missing.
 */
public class CustomAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The pending intent that reopens the client activity travels with the alarm, and may be
        // null.
        PendingIntent pendingIntent = intent
                .getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                    pendingIntent, CustomDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged and printed. The receiver then returns normally and
            // schedules nothing else.
            Log.e(ObbManager.LOG_TAG, String.format(
                    "[CustomAlarmReceiver.onReceive] EXCEPTION! Message=%s",
                    e.getMessage()));
            e.printStackTrace();
        }
    }
}
