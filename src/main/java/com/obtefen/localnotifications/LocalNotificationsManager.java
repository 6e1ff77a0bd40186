/*
 * Builds local notifications for an app activity and either posts them at once or hands them to
 * Scheduler for a later alarm. The public schedule calls validate input in prepareNotificationData
 * and build a Notification.Builder with icons, title, text and timestamp. scheduleNotification
 * then either posts the notification through NotificationManager or arms an alarm. When that alarm
 * fires, LocalNotificationsReceiver turns it back into a zero-delay call on a new instance.
 * Pending reminders are tracked by ID in StoredData, which cancelNotification and cancelAll use to
 * undo them. The scheduling, channel and cancelling methods log exceptions and swallow them rather
 * than throwing.
 */
package com.obtefen.localnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

public class LocalNotificationsManager
{
    /**
     * Shared log tag. The receiver and StoredData import it statically, so the whole package logs
     * under one tag.
     */
    public static final String LOG_TAG = "EdkonNativePlugin";

    private final Context _context;
    /**
     * Activity opened when an immediately posted notification is tapped.
     */
    private final Class<?> _activityClass;

    /**
     * Persistent record of scheduled reminders. Scheduler also writes to it through its own
     * StoredData instances on the same preferences file.
     */
    private final StoredData _storedData;
    private final NotificationManager _nManager;

    public LocalNotificationsManager(final Context context, Class<?> activityClass)
    {
        _context = context;
        _storedData = new StoredData(_context);
        _activityClass = activityClass;

        // Cached for posting and cancelling. createChannel checks it for null, but the other
        // methods use it directly.
        _nManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Persisting the class name lets LocalNotificationsReceiver, which only gets a Context,
        // rebuild a manager with the same activity through Class.forName. Because the receiver
        // itself calls this constructor, the name is rewritten on every broadcast too.
        _storedData.storeActivityClassName(activityClass);
    }


    /**
     * Schedules a text-only notification: a delaySec of 0 posts it now, and any other value arms
     * an alarm. It passes an empty picture name to the shared preparation step.
     */
    public void scheduleSimpleNotification(final int notificationID, final String title, final String desc, final String channel_ID, final long delaySec, final long repeatAfterSec, final long scheduleTimeMillis)
    {
        try
        {
            NotificationData pushData = this.prepareNotificationData(notificationID,
                    title,
                    desc,
                    channel_ID,
                    delaySec,
                    repeatAfterSec,
                    scheduleTimeMillis,
                    "");

            // Null means title or desc was null, or building the NotificationData threw; the cause
            // is already logged.
            if (pushData == null)
            {
                Log.e(LOG_TAG, String.format("[LocalNotificationsManager.scheduleSimpleNotification] NotificationData is null! id=%s", notificationID));
                return;
            }

            // The builder is made even when an alarm will be armed. In that case
            // scheduleNotification ignores it, and the receiver builds a new one when the alarm
            // fires.
            Notification.Builder notification = this.buildNotification(title, desc, channel_ID, pushData.getFirstFireTimeMillis());

            this.scheduleNotification(pushData, notification);
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG,
                    String.format("[LocalNotificationsManager.scheduleSimpleNotification] Exception! %s, message=%s",
                            rEx.getClass().getName(),
                            rEx.getMessage()));
            rEx.printStackTrace();
        }
    }

    /**
     * Follows the same flow as scheduleSimpleNotification, but adds a BigPictureStyle whose image
     * is the drawable resource named largePicDrawableResName in the app package.
     */
    public void scheduleNotificationWithLargeImage(final int notificationID, final String title, final String desc, final String channel_ID, final long delaySec, final long repeatAfterSec, final long scheduleTimeMillis, final String largePicDrawableResName)
    {
        try
        {
            NotificationData pushData = this.prepareNotificationData(notificationID,
                    title,
                    desc,
                    channel_ID,
                    delaySec,
                    repeatAfterSec,
                    scheduleTimeMillis,
                    largePicDrawableResName);

            if (pushData == null)
            {
                Log.e(LOG_TAG, String.format("[LocalNotificationsManager.scheduleNotificationWithLargeImage] NotificationData is null! id=%s", notificationID));
                return;
            }

            Notification.Builder notification = this.buildNotification(title, desc, channel_ID, pushData.getFirstFireTimeMillis());

            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();

            Resources res = this._context.getResources();
            // getIdentifier looks the drawable up by name at run time and returns 0 when no such
            // resource exists.
            int picID = res.getIdentifier(largePicDrawableResName, "drawable", this._context.getPackageName());
            bigPictureStyle.bigPicture(BitmapFactory.decodeResource(res, picID));
            // A null large icon here hides the large icon while the notification is expanded, so
            // only the big picture shows.
            bigPictureStyle.bigLargeIcon((Bitmap) null);

            notification.setStyle(bigPictureStyle);

            this.scheduleNotification(pushData, notification);
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG,
                    String.format("[LocalNotificationsManager.scheduleNotificationWithLargeImage] Exception! %s, message=%s",
                            rEx.getClass().getName(),
                            rEx.getMessage()));
            rEx.printStackTrace();
        }
    }

    /**
     * Chooses between arming an alarm and posting now, based only on the delay. Alarms fire into
     * LocalNotificationsReceiver, which calls back with delay 0, so the immediate branch is the
     * only place a notification is actually shown.
     */
    private void scheduleNotification(final NotificationData pushData, Notification.Builder notification)
    {
        try
        {
            // Any nonzero delay, negative included, takes the alarm path. Scheduler stores the
            // data so the reminder can be restored after a reboot.
            if (pushData.getDelaySec() != 0)
                Scheduler.setReminder(this._context, pushData);
            else
            {
                // Tapping the posted notification launches the activity class given to the
                // constructor.
                Intent intent = new Intent(this._context, this._activityClass);

                PendingIntent pendingIntent;
                // The notification ID doubles as the request code, so each ID keeps its own
                // PendingIntent and FLAG_UPDATE_CURRENT refreshes it on reposting. Android 12 and
                // later require an explicit mutability flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getActivity(this._context, pushData.getID(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingIntent = PendingIntent.getActivity(this._context, pushData.getID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                notification.setContentIntent(pendingIntent);
                // Posting under an ID already on screen replaces that notification instead of
                // adding a second one.
                _nManager.notify(pushData.getID(), notification.build());

                // A repeating reminder keeps its stored record so it can be restored after a
                // reboot; a one-shot record is dropped once shown.
                if (!pushData.hasRepetition()) // clear stored data
                    this._storedData.removeData(pushData.getID());
            }
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG,
                    String.format("[LocalNotificationsManager.scheduleNotification] Exception! %s, message=%s",
                            rEx.getClass().getName(),
                            rEx.getMessage()));
            rEx.printStackTrace();
        }
    }

    /**
     * Validates the text and normalises the schedule time into a NotificationData. Returns null on
     * a null title or desc, or on any exception.
     */
    private NotificationData prepareNotificationData(final int id, final String title, final String desc, final String channel_ID, final long delaySec, final long repeatAfterSec, final long scheduleTimeMillis, final String largePicDrawableResName)
    {
        try
        {
            if (title == null)
            {
                Log.e(LOG_TAG, "[LocalNotificationsManager.prepareNotificationData] Error! title is null!");
                return null;
            }
            if (desc == null)
            {
                Log.e(LOG_TAG, "[LocalNotificationsManager.prepareNotificationData] Error! desc is null!");
                return null;
            }

            long scheduleTime = scheduleTimeMillis;
            // Example: passing 0 or -5 makes the current wall-clock time the schedule time.
            if (scheduleTimeMillis <= 0)
                scheduleTime = System.currentTimeMillis();

            return new NotificationData(id, title, desc, channel_ID, delaySec, repeatAfterSec, scheduleTime, largePicDrawableResName);
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG,
                    String.format("[LocalNotificationsManager.prepareNotificationData] Exception! %s, message=%s",
                            rEx.getClass().getName(),
                            rEx.getMessage()));
            rEx.printStackTrace();
        }

        return null;
    }

    /**
     * Registers a high-importance channel with lights, vibration, badge and public lock-screen
     * visibility; notifications built with channel_ID belong to it. Calling again with an existing
     * ID updates that channel rather than creating a second one.
     */
    public void createChannel(final String channel_ID, final String name, final String description)
    {
        try
        {
            // Returns without doing anything when the constructor obtained no NotificationManager
            // service.
            if (this._nManager == null)
                return;

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channel_ID, name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(true);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            _nManager.createNotificationChannel(notificationChannel);
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG,
                    String.format("[LocalNotificationsManager.createChannel] Exception! %s, message=%s",
                            rEx.getClass().getName(),
                            rEx.getMessage()));
            rEx.printStackTrace();
        }
    }

    /**
     * Looks up the small and large icons by fixed drawable names in the host app's resources. A
     * failure is logged, and the builder keeps whatever was set before the failure.
     */
    private void setNotificationsIcons(Notification.Builder notification)
    {
        try
        {
            Resources res = _context.getResources();
            // A missing resource yields ID 0, which is passed to setSmallIcon as is.
            int smallIconId = res.getIdentifier("l_notif_small_icon", "drawable", _context.getPackageName());
            notification.setSmallIcon(smallIconId);

            // Accent colour of the small icon.
            notification.setColor(Color.GRAY);

            int largeIconId = res.getIdentifier("large_notification_icon", "drawable", _context.getPackageName());
            notification.setLargeIcon(BitmapFactory.decodeResource(res, largeIconId));
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG,
                    String.format("[LocalNotificationsManager.setNotificationsIcons] Exception! %s, message=%s",
                            rEx.getClass().getName(),
                            rEx.getMessage()));
            rEx.printStackTrace();
        }
    }

    /**
     * Builds the base notification used by both schedule methods. The caller adds any style, and
     * scheduleNotification adds the tap intent.
     */
    private Notification.Builder buildNotification(String title, String desc, String channelID, long firstFireTimeMillis)
    {
        Notification.Builder notification = new Notification.Builder(this._context, channelID);

        this.setNotificationsIcons(notification);

        // Auto-cancel removes the notification from the shade when the user taps it.
        notification.setAutoCancel(true);
        notification.setContentTitle(title);
        notification.setContentText(desc);
        // The displayed timestamp is the planned first fire time, not the moment of posting.
        notification.setWhen(firstFireTimeMillis);

        return notification;
    }


    /**
     * Removes a shown notification and cancels its pending alarm by ID. Passing true drops the ID
     * from the stored ID index.
     */
    public void cancelNotification(int id)
    {
        try
        {
            this._nManager.cancel(id);
            Scheduler.cancelReminder(this._context, this._storedData, id, true);
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG,
                    String.format("[LocalNotificationsManager.cancelNotification] Exception! %s, message=%s",
                            rEx.getClass().getName(),
                            rEx.getMessage()));
            rEx.printStackTrace();
        }
    }

    /**
     * Clears every shown notification and every indexed reminder, and returns how many valid
     * stored IDs were cancelled. Returns 0 when nothing was stored, or the partial count if an
     * exception interrupts the loop.
     */
    public int cancelAll()
    {
        int cancelledRemindersCount = 0;

        try
        {
            this._nManager.cancelAll();

            int[] storedIDs = this._storedData.getIDs();
            if (storedIDs != null)
            {
                for (int id : storedIDs)
                {
                    // -1 marks an entry that StoredData.getIDs could not parse, so there is no
                    // alarm to cancel for it.
                    if (id != -1)
                    {
                        // Passing false avoids rewriting the ID index once per ID, since the whole
                        // index is emptied right after the loop.
                        Scheduler.cancelReminder(this._context, this._storedData, id, false);
                        cancelledRemindersCount++;
                    }
                }
            }

            // An empty set is stored rather than nothing, so later getIDs calls return an empty
            // array instead of null.
            this._storedData.storeIDs(new int[0]);
        }
        catch (Exception rEx)
        {
            Log.e(LOG_TAG,
                    String.format("[LocalNotificationsManager.cancelAll] Exception! %s, message=%s",
                            rEx.getClass().getName(),
                            rEx.getMessage()));
            rEx.printStackTrace();
        }

        return cancelledRemindersCount;
    }

}
