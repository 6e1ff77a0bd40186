/*
 * Receives both the boot-completed broadcast and the alarm broadcasts armed by Scheduler, and
 * turns them into notifications. Each call first rebuilds a LocalNotificationsManager from the
 * activity class name kept in StoredData. On boot it reloads every stored reminder: future and
 * repeating ones are re-armed, and overdue one-shot ones are posted at once. For any other
 * broadcast it unpacks the NotificationData from the intent extras and hands it to the manager
 * with zero delay, so it is posted immediately. Exceptions are logged, not rethrown.
 */
package com.obtefen.localnotifications;

import static com.obtefen.localnotifications.LocalNotificationsManager.LOG_TAG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class LocalNotificationsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            StoredData storedData = new StoredData(context);
            String activityClassName = storedData.getActivityClassName();

            LocalNotificationsManager manager = null;
            try
            {
                // Loads the activity class by the name saved when a manager was constructed. If
                // loading fails, manager stays null and the following steps rely on their own
                // exception handling.
                Class<?> activityClass = Class.forName(activityClassName);
                manager = new LocalNotificationsManager(context, activityClass);
            }
            catch (ClassNotFoundException cEx)
            {
                Log.e(LOG_TAG, String.format("[LocalNotificationsReceiver.onReceive] Error! Activity class has not been found=%s. Stacktrace is below...", activityClassName));
                cEx.printStackTrace();
            }

            // Returns true only for a boot broadcast, so alarm broadcasts fall through to the
            // intent parsing below.
            if (this.restoreNotificationsAfterReboot(context, intent, manager))
                return;

            this.parseIntentNotificationAndPushIt(intent, manager);
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG, String.format("[LocalNotificationsReceiver.onReceive] Exception! msg=%s", rEx.getMessage()));
        }
    }


    /**
     * Returns true when the intent is ACTION_BOOT_COMPLETED, after trying every stored ID even if
     * some fail. Returns false for any other action, or when an exception occurs outside the
     * per-ID loop.
     */
    private boolean restoreNotificationsAfterReboot(Context context, Intent intent, LocalNotificationsManager manager)
    {
        try
        {
            // restore notifications after reboot
            if (intent.getAction() != null &&
                    context != null &&
                    intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
            {
                StoredData storedData = new StoredData(context);
                int[] IDs = storedData.getIDs();

                if (IDs != null)
                {
                    for (int id : IDs)
                    {
                        try
                        {
                            // Alarms do not survive a reboot, so each reminder is rebuilt field by
                            // field from preferences. Missing fields come back as StoredData's
                            // default values.
                            NotificationData pushData = new NotificationData(id,
                                    storedData.getTitle(id),
                                    storedData.getDescription(id),
                                    storedData.getChannelID(id),
                                    storedData.getDelaySec(id),
                                    storedData.getRepeatAfterSec(id),
                                    storedData.getScheduleTime(id),
                                    storedData.getLargePicDrawableResName(id));

                            long rightNow = System.currentTimeMillis();
                            boolean isTimeExpired = pushData.getFirstFireTimeMillis() < rightNow;

                            if (isTimeExpired)
                            {
                                if (pushData.hasRepetition())
                                {
                                    // Moves the start to the last repeat slot before now, so the
                                    // repeating alarm keeps its original phase instead of
                                    // restarting from boot time.
                                    long fixedScheduleTime = this.getClosestScheduleTime(pushData.getScheduleTimeMillis(), pushData.getRepeatAfterSec()*1000L, rightNow);
                                    pushData.setScheduleTimeMillis(fixedScheduleTime);

                                    Scheduler.setReminder(context, pushData);
                                }
                                else
                                {
                                    if (pushData.hasLargePicture())
                                    {
                                        // An overdue one-shot reminder is posted at once. Delay 0
                                        // sends it down the manager's immediate path, which shows
                                        // it instead of arming another alarm.
                                        manager.scheduleNotificationWithLargeImage(pushData.getID(),
                                                pushData.getTitle(),
                                                pushData.getDesc(),
                                                pushData.getChannelID(),
                                                0, // delaySec
                                                0, // repeatAfterSec
                                                pushData.getFirstFireTimeMillis(),
                                                pushData.getLargePicDrawableResName()
                                        );
                                    }
                                    else
                                    {
                                        manager.scheduleSimpleNotification(pushData.getID(),
                                                pushData.getTitle(),
                                                pushData.getDesc(),
                                                pushData.getChannelID(),
                                                0, // delaySec
                                                0, // repeatAfterSec
                                                pushData.getFirstFireTimeMillis()
                                        );
                                    }
                                }
                            }
                            else
                            {
                                // A reminder not yet due is armed again with its stored schedule
                                // unchanged.
                                Scheduler.setReminder(context, pushData);
                            }
                        }
                        catch (Exception rEx)
                        {
                            // One notification that fails to restore does not keep the others
                            // from being restored.
                            Log.e(LOG_TAG, String.format("[LocalNotificationsReceiver.restoreNotificationsAfterReboot] Exception! id=%s, msg=%s", id, rEx.getMessage()));
                        }
                    }
                }
                return true;
            }
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG, String.format("[LocalNotificationsReceiver.restoreNotificationsAfterReboot] Exception! msg=%s", rEx.getMessage()));
        }

        return false;
    }

    /**
     * Returns the latest time of the form originalScheduleTime + k * repeatIntervalMillis that
     * lies strictly before currentTimeMillis. Example: original 1000, interval 300 and now 1700
     * give ceil(700 / 300) = 3, then 3 * 300 = 900, then 1000 + 900 - 300 = 1600. With now at 1600
     * the ratio is exactly 2, giving 1300.
     */
    private long getClosestScheduleTime(long originalScheduleTime, long repeatIntervalMillis, long currentTimeMillis)
    {
        double closestCall = (currentTimeMillis - originalScheduleTime) / (double) repeatIntervalMillis;
        closestCall = Math.ceil(closestCall);
        closestCall *= repeatIntervalMillis;

        return (long) (originalScheduleTime + closestCall - repeatIntervalMillis);
    }


    /**
     * Unpacks the NotificationData that Scheduler.setReminder put into the alarm intent and posts
     * it through the manager. A missing bundle, missing data or failed read ends the call after
     * logging.
     */
    private void parseIntentNotificationAndPushIt(Intent intent, LocalNotificationsManager manager)
    {
        NotificationData intentPushData = null;

        try
        {
            Bundle bundle = intent.getBundleExtra(Scheduler.INTENT_EXTRA_BUNDLE_NAME);
            if (bundle == null)
            {
                Log.e(LOG_TAG, "[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Bundle is null");
                return;
            }

            // Android 13 added the class-typed getParcelable and deprecated the untyped one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                intentPushData = bundle.getParcelable(Scheduler.INTENT_EXTRA_DATA_NAME);
            else
                intentPushData = bundle.getParcelable(Scheduler.INTENT_EXTRA_DATA_NAME, NotificationData.class);

            if (intentPushData == null)
            {
                Log.e(LOG_TAG, "[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] NotificationData is null");
                return;
            }
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG, "[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Exception. NotificationData is null");
            return;
        }

        try
        {
            // Delay 0 forces the immediate post. The repeat interval is passed through so the
            // rebuilt data still carries it when scheduleNotification decides whether to keep the
            // stored record.
            if (intentPushData.hasLargePicture())
            {
                manager.scheduleNotificationWithLargeImage(intentPushData.getID(),
                        intentPushData.getTitle(),
                        intentPushData.getDesc(),
                        intentPushData.getChannelID(),
                        0,
                        intentPushData.getRepeatAfterSec(),
                        intentPushData.getFirstFireTimeMillis(),
                        intentPushData.getLargePicDrawableResName()
                );
            }
            else
            {
                manager.scheduleSimpleNotification(intentPushData.getID(),
                        intentPushData.getTitle(),
                        intentPushData.getDesc(),
                        intentPushData.getChannelID(),
                        0,
                        intentPushData.getRepeatAfterSec(),
                        intentPushData.getFirstFireTimeMillis()
                );
            }
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG, String.format("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Exception! msg=%s", rEx.getMessage()));
        }
    }

}
