/*
 * An activity that keeps a FirebaseRemoteNotificationsManager up to date with notification data
 * from two sources: intents that launch or reach the activity, and the static LiveData fed by
 * CustomFirebaseMessagingService. onCreate creates the manager, registers lifecycle-bound
 * observers and stores the launch intent's fmck_ extras as the last intent JSON, all before
 * calling super.onCreate. onNewIntent does the same for later intents. When the extras carry both
 * a sender and a message id, it also passes the intent to FirebaseMessagingService as a RECEIVE
 * action. Callers reach the manager through getFirebaseRemoteNotificationsManager.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseMessagingUnityActivity extends LifecycleOwnerUnityActivity {
    private static final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Created lazily by onCreate or onNewIntent, so the getter returns null before either has run.
     */
    private FirebaseRemoteNotificationsManager _firebaseRemoteNotificationsMngr = null;

    /**
     * The message id is looked up under "google.message_id" first and under "message_id" only when
     * that is absent.
     */
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_FROM = "from";

    private void createFirebaseRemoteNotificationsManagerIfNeeded(){
        if(_firebaseRemoteNotificationsMngr== null) {
            // The manager's last JSON is stored in this prefs file, so it outlives the activity
            // and the process.
            SharedPreferences sharedPrefs = getSharedPreferences(FirebaseRemoteNotificationsManager.LastIntentExtrasJSONStringPrefsName, Context.MODE_PRIVATE);
            _firebaseRemoteNotificationsMngr = new FirebaseRemoteNotificationsManager(sharedPrefs);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any player left in the inherited mUnityPlayer field is quit and cleared before the base
        // onCreate runs.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        try {
            createFirebaseRemoteNotificationsManagerIfNeeded();

            // Observers stop with this activity's lifecycle. A value posted while the activity was
            // inactive arrives once it is active, latest value only. A handled value is cleared, so
            // a recreated activity does not receive it again.
            CustomFirebaseMessagingService.RemoteNotificationDataJSONStrLiveData.observe(this, json -> {
                // The observer's own reset below posts null back to it, which must be ignored.
                if (json == null)
                    return;
                // Stored before dispatch, so getLastIntentExtrasJSONString returns it even when no
                // handler is set.
                _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(json);

                _firebaseRemoteNotificationsMngr.onFirebaseMessagingServiceRemoteNotificationReceived(json);
                CustomFirebaseMessagingService.RemoteNotificationDataJSONStrLiveData.setValue(null);
            });

            // Tokens are never cleared, so a recreated activity receives the last token again when
            // it becomes active.
            CustomFirebaseMessagingService.TokenLiveData.observe(this, token -> {
                _firebaseRemoteNotificationsMngr.onFirebaseMessagingServiceTokenUpdate(token);
            });

            Intent intent = this.getIntent();
            if(intent != null) {
                Bundle extras = intent.getExtras();
                 if(extras!=null) {
                     // Any extras, even without fmck_ keys, give at least
                     // {"fmck_unixTimestamp":...}; a null result only clears the cached value.
                     String str = FirebaseMessagingDataUtils.convertIntentExtrasToRemoteNotificationDataJSONStr(extras);
                     _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(str);
                }
                else {
                    // Null clears only the in-memory copy; the saved prefs value stays and is
                    // returned by the next getLastIntentExtrasJSONString.
                    _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);
                    Log.i(LOG_TAG, "[FirebaseMessagingUnityActivity.onCreate] extras is null!");
                }
            }
            else {
                _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);
                Log.i(LOG_TAG, "[FirebaseMessagingUnityActivity.onCreate] Has no intent to process!");
            }

        } catch (Exception ex) {
            _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);
            Log.e(LOG_TAG, String.format("[FirebaseMessagingUnityActivity.onCreate] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));
            ex.printStackTrace();
        }

        // The base onCreate runs last, so the manager and observers already exist when it starts.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            createFirebaseRemoteNotificationsManagerIfNeeded();

            Bundle extras = intent.getExtras();
            if (extras != null) {

                // Forward the message to FirebaseMessagingService.
                String from = extras.getString(EXTRA_FROM);
                String messageId = extras.getString(EXTRA_MESSAGE_ID_KEY);
                if(messageId == null)
                    messageId = extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);

                // Example: from="123" with only message_id="m1" is forwarded; a missing sender or
                // id skips forwarding but still records the extras below.
                if(from != null && messageId != null){
                    Intent messagingServiceIntent = new Intent(this, FirebaseMessagingService.class);
                    messagingServiceIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                    // putExtras(Intent) copies every extra of the incoming intent into the service
                    // intent.
                    messagingServiceIntent.putExtras(intent);
                    messagingServiceIntent.setData(intent.getData());
                    startService(messagingServiceIntent);
                }

                // Later getIntent calls return this intent instead of the launch one.
                setIntent(intent);

                String str = FirebaseMessagingDataUtils.convertIntentExtrasToRemoteNotificationDataJSONStr(extras);
                _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(str);
            }
            else {
                _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);
                Log.i(LOG_TAG, "[FirebaseMessagingUnityActivity.onNewIntent] extras is null!");
            }
        } catch(Exception ex) {
            _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);
            Log.e(LOG_TAG, String.format("[FirebaseMessagingUnityActivity.onNewIntent] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));
            ex.printStackTrace();
        }
    }

    /**
     * Typed as Object, so callers must cast to FirebaseRemoteNotificationsManager.
     */
    public Object getFirebaseRemoteNotificationsManager()
    {
        return _firebaseRemoteNotificationsMngr;
    }
}
