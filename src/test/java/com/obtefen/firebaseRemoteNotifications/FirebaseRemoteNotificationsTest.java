/*
 * Tests the path a remote notification takes. CustomFirebaseMessagingService publishes payloads
 * and tokens through static LiveData. The game activity's FirebaseRemoteNotificationsManager
 * observes them, stores the payload as JSON in shared preferences and passes it to the handler set
 * on it. Tapped-notification extras travel from FirstActivity into the game activity. Because the
 * LiveData are static they outlive each test, so @Before resets them by reflection. Every handler
 * call is appended to events.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.FirstActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteNotificationsTest {
    private final List<String> events = new ArrayList<>();

    /**
     * A fresh process: the service's static LiveData hold no value and no observer (a game activity
     * an earlier test left running) from an earlier test.
     */
    @Before
    public void freshLiveData() throws Exception {
        // NOT_SET is LiveData's private marker for having no value. Writing it back together with
        // version -1 restores the state of a fresh LiveData, so a new observer receives no stale
        // value.
        Object notSet = field("NOT_SET").get(null);
        for (LiveData<String> d : List.of(CustomFirebaseMessagingService.RemoteNotificationDataJSONStrLiveData,
                CustomFirebaseMessagingService.TokenLiveData)) {
            List<Observer<? super String>> observers = new ArrayList<>();
            // Observers are collected first and removed afterwards, outside the loop over the map.
            for (Map.Entry<Observer<? super String>, ?> e : (Iterable<Map.Entry<Observer<? super String>, ?>>) field("mObservers").get(d)) {
                observers.add(e.getKey());
            }
            observers.forEach(d::removeObserver);
            field("mData").set(d, notSet);
            // mPendingData holds a postValue that has not been delivered yet. Resetting it drops a
            // value posted by an earlier test.
            field("mPendingData").set(d, notSet);
            field("mVersion").set(d, -1);
        }
    }

    private static Field field(String name) throws Exception {
        // Reads private fields of androidx LiveData, so these names must match the library on the
        // classpath.
        Field f = LiveData.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private FirebaseRemoteNotificationsManager managerWithHandler(CustomMainUnityActivity game) {
        FirebaseRemoteNotificationsManager m = (FirebaseRemoteNotificationsManager) game.getFirebaseRemoteNotificationsManager();
        m.setUpdateFromFirebaseMessagingServiceHandler(new IUpdateFromFirebaseMessagingServiceHandler() {
            public void OnTokenReceived(String token) { events.add("token " + token); }
            // Checks that the manager stored the payload before notifying. The handler logs the
            // JSON only if it already equals getLastIntentExtrasJSONString; otherwise it logs "not
            // stored first", which fails the test.
            public void OnRemoteNotificationReceived(String json) { events.add(json.equals(m.getLastIntentExtrasJSONString()) ? json : "not stored first"); }
        });
        return m;
    }

    private static String stored() {
        // Reads the payload straight from the preferences the manager writes, so the tests check
        // what persists and not only the in-memory copy.
        return RuntimeEnvironment.getApplication().getSharedPreferences(FirebaseRemoteNotificationsManager.LastIntentExtrasJSONStringPrefsName,
                Context.MODE_PRIVATE).getString(FirebaseRemoteNotificationsManager.LastIntentExtrasJSONStringPrefsKey, null);
    }

    @Test
    public void dataMessageReachesTheActivityHandlerAndIsStored() throws Exception {
        ActivityController<CustomMainUnityActivity> game = Robolectric.buildActivity(CustomMainUnityActivity.class).setup();
        FirebaseRemoteNotificationsManager m = managerWithHandler(game.get());
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();

        // A message without data produces no handler call. Idling first makes sure no call was
        // merely still queued.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);

        // Only fmck_reward is sent. The stored JSON also gains fmck_unixTimestamp, the receive
        // time in milliseconds, which must fall within a minute of now.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("fmck_reward", "gems").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        String json = events.get(0);
        JSONObject o = new JSONObject(json);
        assertEquals("gems", o.getString("fmck_reward"));
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(o.getString("fmck_unixTimestamp"))) < 60_000);
        assertEquals(json, stored());

        // A handled message is not handed again to a later game activity, where it would replace
        // the payload of the notification that launched it.
        game.pause().stop().destroy();
        // This launch carries only fmck_tap. If the earlier message were handed over again, it
        // would overwrite the stored payload and fmck_tap would be missing.
        Robolectric.buildActivity(CustomMainUnityActivity.class, new Intent().putExtra("fmck_tap", "1")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", new JSONObject(stored()).getString("fmck_tap"));
    }

    @Test
    public void newTokenReachesTheHandler() {
        managerWithHandler(Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get());
        // create() runs the service's onCreate, and the test then calls onNewToken directly.
        Robolectric.buildService(CustomFirebaseMessagingService.class).create().get().onNewToken("tok-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("token tok-1"), events);
    }

    @Test
    public void tappedNotificationExtrasPassThroughFirstActivityAndAreStoredUntilCleaned() throws Exception {
        // fmck_a, the int fmck_n and the unprefixed other are all sent, but the stored JSON ends
        // up with only fmck_a plus the timestamp, two keys in all.
        Intent tap = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obtefen.main")
                .putExtra("fmck_a", "1").putExtra("fmck_n", 5).putExtra("other", "x");
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // FirstActivity starts the game activity with the tap's extras, and the test reads that
        // started intent.
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals("1", started.getStringExtra("fmck_a"));
        // a tap while the game runs reaches the running game activity through onNewIntent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, first.getPackageManager().getActivityInfo(started.getComponent(), 0).launchMode);
        // Starting the game activity with the forwarded intent stores its payload.
        ActivityController<CustomMainUnityActivity> c = Robolectric.buildActivity(CustomMainUnityActivity.class, started).setup();
        JSONObject o = new JSONObject(stored());
        assertEquals("1", o.getString("fmck_a"));
        assertTrue(o.has("fmck_unixTimestamp"));
        assertEquals(2, o.length());

        // newIntent replaces the stored payload entirely, so fmck_a from the first launch is gone.
        c.newIntent(new Intent().putExtra("fmck_b", "2"));
        FirebaseRemoteNotificationsManager m = (FirebaseRemoteNotificationsManager) c.get().getFirebaseRemoteNotificationsManager();
        o = new JSONObject(m.getLastIntentExtrasJSONString());
        assertEquals("2", o.getString("fmck_b"));
        assertFalse(o.has("fmck_a"));

        // A later launch without extras keeps the stored payload for its new manager.
        CustomMainUnityActivity later = Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get();
        // A new manager on a launch without extras reads back the payload that is already stored.
        FirebaseRemoteNotificationsManager m2 = (FirebaseRemoteNotificationsManager) later.getFirebaseRemoteNotificationsManager();
        assertEquals(m.getLastIntentExtrasJSONString(), m2.getLastIntentExtrasJSONString());
        // Cleaning empties the in-memory string and removes the preference key, so stored()
        // returns null.
        m2.cleanLastIntentExtrasJSONString();
        assertEquals("", m2.getLastIntentExtrasJSONString());
        assertEquals(null, stored());
    }

    @Test
    public void tokenAndTopicRequestsAnswerEachHandlerOnce() {
        CustomMainUnityActivity game = Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get();
        FirebaseRemoteNotificationsManager m = (FirebaseRemoteNotificationsManager) game.getFirebaseRemoteNotificationsManager();
        // No google-services config: no FirebaseApp, so FirebaseMessaging.getInstance() throws.
        assertTrue(FirebaseApp.getApps(game).isEmpty());
        // Each request still answers its callback exactly once, with a null token and false for
        // both topic calls.
        m.retrieveToken(t -> events.add("token " + t));
        m.subscribeToTopic("news", (t, ok) -> events.add("sub " + t + " " + ok));
        m.unsubscribeFromTopic("news", (t, ok) -> events.add("unsub " + t + " " + ok));
        shadowOf(Looper.getMainLooper()).idle();
        // The answers arrive through the main looper, in the order of the requests.
        assertEquals(List.of("token null", "sub news false", "unsub news false"), events);
    }

    @Test
    public void tryRestartActivityRelaunchesTheAppInANewTask() {
        CustomMainUnityActivity game = Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get();
        // Returns true, starts FirstActivity with exactly NEW_TASK and CLEAR_TASK, finishes this
        // activity and kills the process. ShadowProcess only records the kill.
        assertTrue(game.tryRestartActivity());
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags());
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
