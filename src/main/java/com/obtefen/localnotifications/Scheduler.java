/*
 * Arms and cancels the AlarmManager broadcasts that deliver reminders to
 * LocalNotificationsReceiver. Each alarm is identified by the notification ID used as the
 * PendingIntent request code. setReminder also records the reminder in StoredData so it can be
 * restored after a reboot.
 */
package com.obtefen.localnotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/* package local */ class Scheduler
{
    /* package local */ static final String INTENT_EXTRA_BUNDLE_NAME = "com.penta_games.localnotifications.INTENT_EXTRA_BUNDLE_NAME";
    /* package local */ static final String INTENT_EXTRA_DATA_NAME = "com.penta_games.localnotifications.INTENT_EXTRA_DATA_NAME";

    /* package local */ static void setReminder(Context context, NotificationData pushData)
    {
        // Cancelling first replaces any alarm already armed under the same ID.
        StoredData storedData = new StoredData(context);
        Scheduler.cancelReminder(context, storedData, pushData.getID(), false);

        setReceiverEnabledSetting(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        Intent intent = new Intent(context, LocalNotificationsReceiver.class);
        Bundle bundle = new Bundle();
        // The data travels inside a nested Bundle, which the receiver reads back with the same two
        // keys.
        bundle.putParcelable(INTENT_EXTRA_DATA_NAME, pushData);
        intent.putExtra(INTENT_EXTRA_BUNDLE_NAME, bundle);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(context, pushData.getID(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getBroadcast(context, pushData.getID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A zero interval arms a single alarm. Otherwise the interval in seconds becomes
        // milliseconds (3600 gives 3,600,000), and the system may shift each repeat.
        if (pushData.getRepeatAfterSec() == 0)
            alarmManager.set(AlarmManager.RTC_WAKEUP, pushData.getFirstFireTimeMillis(), pendingIntent);
        else
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, pushData.getFirstFireTimeMillis(), pushData.getRepeatAfterSec() * 1000L, pendingIntent);

        // Stored after arming so that boot restore and cancelAll can find this ID.
        storedData.storeData(pushData);
    }

    /* package local */ static void cancelReminder(Context context, StoredData storedData, int id, boolean removeStoredData)
    {
        // Extras are ignored when PendingIntents are matched, so the same component and request
        // code refer to the alarm armed by setReminder.
        Intent intent = new Intent(context, LocalNotificationsReceiver.class);
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
        // FLAG_UPDATE_CURRENT above creates a PendingIntent when none existed, so it is cancelled
        // as well.
        pendingIntent.cancel();

        if (removeStoredData)
            storedData.removeID(id);
    }

    private static void setReceiverEnabledSetting(Context context, int enabledSetting)
    {
        ComponentName receiver = new ComponentName(context, LocalNotificationsReceiver.class);
        PackageManager packageManager = context.getPackageManager();

        packageManager.setComponentEnabledSetting(
                receiver,
                enabledSetting,
                PackageManager.DONT_KILL_APP);
    }
}
