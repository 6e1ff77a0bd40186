/*
 * Robolectric tests that take the notifications manager from a fully set-up game activity and
 * check what it leaves in the shadowed NotificationManager and AlarmManager and in the StoredData
 * records. A delay of 0 posts at once with no alarm, while a delay arms an RTC_WAKEUP alarm and
 * stores the notification's data until a one-shot is posted. The fire helper plays the system by
 * handing an alarm's saved intent to LocalNotificationsReceiver. The boot test first cancels every
 * alarm and then sends BOOT_COMPLETED, so anything armed afterwards comes from the receiver's
 * stored data alone.
 */
package com.obtefen.localnotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obtefen.main.CustomMainUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private Context app;
    private LocalNotificationsManager manager;
    /**
     * Shadows of the system services, read back to see what the manager posted and which alarms it
     * armed.
     */
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager comes from an activity that has been through setup, so it is built the way
        // the game builds it.
        manager = (LocalNotificationsManager) Robolectric.buildActivity(CustomMainUnityActivity.class)
                .setup().get().getLocalNotificationsManager();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Sorted so the asserts do not depend on storage order; null when nothing was ever stored, an
     * empty array once every record has been removed.
     */
    private int[] storedIDs() {
        int[] ids = new StoredData(app).getIDs();
        if (ids != null) Arrays.sort(ids);
        return ids;
    }

    /** Delivers the alarm's saved intent to the receiver, as the system does when it fires. */
    private void fire(ScheduledAlarm alarm) {
        new LocalNotificationsReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    }

    /**
     * Finds an alarm by its PendingIntent request code, which these tests expect to equal the
     * notification id; -1 means no alarm is armed for that id.
     */
    private long triggerOf(int id) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == id) return a.triggerAtTime;
        return -1;
    }

    @Test
    public void createsChannel() {
        manager.createChannel("ch", "Rewards", "Daily rewards");
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("ch");
        assertEquals("Rewards", channel.getName());
        assertEquals("Daily rewards", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void postsAtOnceSimpleAndWithLargePicture() {
        // The last three arguments are the delay in seconds, the repeat interval in seconds and
        // the base time in milliseconds; with a delay of 0 both notifications are posted at once.
        manager.scheduleSimpleNotification(1, "Title", "Text", "ch", 0, 0, 0);
        manager.scheduleNotificationWithLargeImage(2, "Big", "Pic", "ch", 0, 0, 0, "large_notification_icon");

        Notification simple = notifications.getNotification(1);
        assertEquals("Title", simple.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", simple.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(simple.contentIntent);
        Notification big = notifications.getNotification(2);
        assertEquals(Notification.BigPictureStyle.class.getName(), big.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(big.extras.get(Notification.EXTRA_PICTURE));
        // Immediate posts leave no alarm behind.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void delayedOneShotArmsAlarmAndReceiverPostsIt() {
        long now = System.currentTimeMillis();
        manager.scheduleSimpleNotification(3, "Later", "Soon", "ch", 60, 0, now);

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A 60 s delay from the base time gives now + 60,000 ms.
        assertEquals(now + 60_000, alarm.triggerAtTime);
        assertArrayEquals(new int[]{3}, storedIDs());
        assertNull(notifications.getNotification(3));

        fire(alarm);
        Notification posted = notifications.getNotification(3);
        assertEquals("Later", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(now + 60_000, posted.when); // shown time is the scheduled fire time, as on the boot path
        assertArrayEquals(new int[0], storedIDs()); // a one-shot's stored data is dropped once posted
    }

    @Test
    public void repeatingKeepsStoredDataWhenPosted() {
        manager.scheduleNotificationWithLargeImage(4, "Again", "Every hour", "ch", 60, 3600, 0, "large_notification_icon");

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // A 3600 s repeat interval reaches the AlarmManager as 3,600,000 ms.
        assertEquals(3_600_000, alarm.interval);
        fire(alarm);
        assertNotNull(notifications.getNotification(4).extras.get(Notification.EXTRA_PICTURE));
        // Unlike the one-shot case, the repeating record is still stored after the post.
        assertArrayEquals(new int[]{4}, storedIDs());
        assertEquals("Again", new StoredData(app).getTitle(4));
    }

    @Test
    public void cancelOneThenAll() {
        manager.scheduleSimpleNotification(5, "A", "a", "ch", 60, 0, 0);
        manager.scheduleSimpleNotification(6, "B", "b", "ch", 60, 0, 0);
        manager.scheduleSimpleNotification(7, "C", "c", "ch", 60, 600, 0);
        // Id 8 is posted at once, so it is never stored and has no alarm, but it does show.
        manager.scheduleSimpleNotification(8, "Now", "n", "ch", 0, 0, 0);

        manager.cancelNotification(5);
        assertEquals(-1, triggerOf(5));
        // Only the alarms for 6 and 7 are left, and their records are still stored.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertArrayEquals(new int[]{6, 7}, storedIDs());

        // cancelAll answers 2, the count of pending ids 6 and 7; it also clears the notification
        // already shown for 8, as the size check below proves.
        assertEquals(2, manager.cancelAll());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertArrayEquals(new int[0], storedIDs());
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootRearmsFuturePostsMissedOneShotAndShiftsMissedRepeating() {
        // Worked numbers: id 10 is due at t0+7200 s, still ahead. Id 11 was due at t0+60 s, so it
        // is missed. Id 12 has slots at 0, 600, 1200, 1800 and 2400 s after t0.
        long t0 = System.currentTimeMillis() - 2_430_000; // scheduled 2430 s before the reboot
        manager.scheduleSimpleNotification(10, "Future", "f", "ch", 7200, 0, t0);
        manager.scheduleSimpleNotification(11, "Missed", "m", "ch", 60, 0, t0);
        manager.scheduleSimpleNotification(12, "Repeat", "r", "ch", 60, 600, t0); // schedule slots t0, t0+600, ... t0+2400

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) am.cancel(a.operation); // alarms do not survive a reboot
        new LocalNotificationsReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The future alarm is armed again at its original time.
        assertEquals(t0 + 7_200_000, triggerOf(10));
        // The missed one-shot is posted during boot handling and is neither armed again nor kept.
        assertEquals("Missed", notifications.getNotification(11).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(-1, triggerOf(11));
        // The last slot before now is t0+2400 s; adding the 60 s delay gives t0+2460 s, which is
        // 2,460,000 ms and still 30 s ahead.
        assertEquals(t0 + 2_460_000, triggerOf(12)); // its last schedule slot before now, plus the delay
        assertArrayEquals(new int[]{10, 12}, storedIDs());
    }

    @Test
    public void nullTitleOrDescriptionIsDropped() {
        manager.scheduleSimpleNotification(20, null, "d", "ch", 0, 0, 0);
        manager.scheduleNotificationWithLargeImage(21, "t", null, "ch", 60, 0, 0, "large_notification_icon");
        assertEquals(0, notifications.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A missing title or text leaves nothing at all: no post, no alarm and not even an empty
        // id list.
        assertNull(new StoredData(app).getIDs());
    }
}
