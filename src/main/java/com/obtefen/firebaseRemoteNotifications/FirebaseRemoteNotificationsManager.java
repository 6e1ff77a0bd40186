/*
 * Holds the app side of Firebase Cloud Messaging: the last notification JSON, forwarding of
 * service callbacks, and token and topic requests. The last JSON is cached in a field and, when
 * non-empty, written to SharedPreferences under LastIntentExtrasJSONStringPrefsKey. Reads fall
 * back to prefs when the cache is null or empty, and cleanLastIntentExtrasJSONString clears both
 * copies. Message and token updates go to one optional handler; while none is set, they are logged
 * and dropped. retrieveToken, subscribeToTopic and unsubscribeFromTopic start FirebaseMessaging
 * tasks and report each result to the given handler, either from the completion listener or at
 * once if starting the task throws.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseRemoteNotificationsManager {
    private static final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Name of the prefs file that the activity opens and passes to the constructor.
     */
    public static final String LastIntentExtrasJSONStringPrefsName= "LastIntentExtrasJSONStringPrefsName";
    public static final String LastIntentExtrasJSONStringPrefsKey = "LastIntentExtrasJSONStringPrefsKey";

    /**
     * Null or empty means not loaded or cleared; the getter then reloads from prefs.
     */
    private String _lastIntentExtrasJSONString = null;

    private final SharedPreferences _sharedPrefs;

    /**
     * Only one handler is kept; setting another replaces it, and null turns forwarding off.
     */
    private IUpdateFromFirebaseMessagingServiceHandler _updateFromFirebaseMessagingServiceHandler = null;

    public FirebaseRemoteNotificationsManager(SharedPreferences sharedPrefs){
        _sharedPrefs = sharedPrefs;
    }

    public void setUpdateFromFirebaseMessagingServiceHandler(IUpdateFromFirebaseMessagingServiceHandler handler) {
        _updateFromFirebaseMessagingServiceHandler = handler;
    }

    /**
     * Called by the activity's LiveData observer on the main thread, after the JSON has already
     * been stored.
     */
    public void onFirebaseMessagingServiceRemoteNotificationReceived(String jsonStr)
    {
        if (_updateFromFirebaseMessagingServiceHandler != null) {
            _updateFromFirebaseMessagingServiceHandler.OnRemoteNotificationReceived(jsonStr);
        } else {
            Log.e(LOG_TAG, "[FirebaseRemoteNotificationsManager.onFirebaseMessagingServiceRemoteNotificationReceived RemoteNotificationDataJSONStrLiveData.onChanged] _updateFromFirebaseMessagingServiceHandler is null!");
        }
    }

    public void onFirebaseMessagingServiceTokenUpdate(String token)
    {
        if (_updateFromFirebaseMessagingServiceHandler != null) {
            _updateFromFirebaseMessagingServiceHandler.OnTokenReceived(token);
        } else {
            Log.e(LOG_TAG, "[FirebaseRemoteNotificationsManager.onFirebaseMessagingServiceTokenUpdate TokenLiveData.onChanged] _updateFromFirebaseMessagingServiceHandler is null!");
        }
    }

    /**
     * The handler gets the token, or null on any failure; the listener runs on the main thread.
     */
    public void retrieveToken(IGetTokenHandler getTokenHandler) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Exception ex = task.getException();
                                if(ex != null) {
                                    Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.retrieveToken OnCompleteListener] Failed to get token! Exception=%s, Msg=%s",
                                            ex.getClass().getName(), ex.getMessage()));
                                }
                                else {
                                    Log.e(LOG_TAG, "[FirebaseRemoteNotificationsManager.retrieveToken OnCompleteListener] Failed to get token!");
                                }

                                // Null is the only failure signal, so callers must treat null as
                                // no token.
                                getTokenHandler.OnTokenRequestCompleted(null);

                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            Log.i(LOG_TAG, "[FirebaseRemoteNotificationsManager.retrieveToken OnCompleteListener] token received");
                            getTokenHandler.OnTokenRequestCompleted(token);
                        }
                    });
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.retrieveToken] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));

            ex.printStackTrace();

            getTokenHandler.OnTokenRequestCompleted(null);
        }
    }

    /**
     * The handler gets the same topic string back with true on success, or false when the task
     * fails or cannot be started.
     */
    public void subscribeToTopic(String topic, @NonNull ISubscribeToTopicHandler subscribeToTopicHandler) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                Exception ex = task.getException();
                                if(ex != null) {
                                    Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.subscribeToTopic OnCompleteListener] Failed to subscribe to topic '%s'! Exception=%s, Msg=%s",
                                            topic, ex.getClass().getName(), ex.getMessage()));
                                }
                                else {
                                    Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.subscribeToTopic OnCompleteListener] Failed to subscribe to topic '%s'!",
                                            topic));
                                }

                                // Failure is reported whether or not the task carries an
                                // exception.
                                subscribeToTopicHandler.OnSubscribeRequestCompleted(topic, false);

                                return;
                            }

                            Log.i(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.subscribeToTopic OnCompleteListener] Subscribed to topic '%s'!", topic));
                            subscribeToTopicHandler.OnSubscribeRequestCompleted(topic, true);
                        }
                    });
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.subscribeToTopic] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));

            ex.printStackTrace();

            subscribeToTopicHandler.OnSubscribeRequestCompleted(topic, false);
        }
    }

    /**
     * Mirrors subscribeToTopic: the handler gets the topic with true on success, and false on task
     * failure or when starting throws.
     */
    public void unsubscribeFromTopic(String topic, @NonNull IUnsubscribeFromTopicHandler unsubscribeFromTopicHandler) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                Exception ex = task.getException();
                                if(ex != null) {
                                    Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.unsubscribeFromTopic OnCompleteListener] Failed to unsubscribe from topic '%s'! Exception=%s, Msg=%s",
                                            topic, ex.getClass().getName(), ex.getMessage()));
                                }
                                else {
                                    Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.unsubscribeFromTopic OnCompleteListener] Failed to unsubscribe from topic '%s'!",
                                            topic));
                                }

                                unsubscribeFromTopicHandler.OnUnsubscribeRequestCompleted(topic, false);

                                return;
                            }

                            Log.i(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.unsubscribeFromTopic OnCompleteListener] Unsubscribed from topic '%s'!", topic));
                            unsubscribeFromTopicHandler.OnUnsubscribeRequestCompleted(topic, true);
                        }
                    });
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.unsubscribeFromTopic] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));

            ex.printStackTrace();

            unsubscribeFromTopicHandler.OnUnsubscribeRequestCompleted(topic, false);
        }
    }

    /**
     * Clears both copies. apply writes to disk later, but the prefs object reflects the removal at
     * once, so a following get returns "", not null.
     */
    public void cleanLastIntentExtrasJSONString() {
        try {
            _lastIntentExtrasJSONString = null;

            SharedPreferences.Editor editor = _sharedPrefs.edit();
            editor.remove(LastIntentExtrasJSONStringPrefsKey);
            editor.apply();

            Log.i(LOG_TAG, "[FirebaseRemoteNotificationsManager.cleanLastIntentExtrasJSONString]");
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.cleanLastIntentExtrasJSONString] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));

            ex.printStackTrace();
        }
    }

    /**
     * Returns the cache when it is non-empty. Otherwise it reads prefs, using "" when the key is
     * absent, and caches that value, so an empty cache is re-read on every call. Null is returned
     * only after an exception. Example: after onCreate stores null for a launch without extras,
     * this returns the JSON saved by an earlier notification.
     */
    public String getLastIntentExtrasJSONString() {
        try {
            if(_lastIntentExtrasJSONString == null || _lastIntentExtrasJSONString.isEmpty()) {
                _lastIntentExtrasJSONString = _sharedPrefs.getString(LastIntentExtrasJSONStringPrefsKey, "");

                Log.i(LOG_TAG, "[FirebaseRemoteNotificationsManager.getLastIntentExtrasJSONString] Has been taken from prefs. lastIntentExtrasJSONString=\n" +_lastIntentExtrasJSONString);
            }

            return _lastIntentExtrasJSONString;
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.getLastIntentExtrasJSONString] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));

            ex.printStackTrace();
        }

        return null;
    }


    /**
     * A null or empty value replaces only the cache and leaves the older JSON in prefs, which the
     * next get then returns. A non-empty value is saved with apply.
     */
    public void setLastIntentExtrasJSONString(String value) {
        try {
            _lastIntentExtrasJSONString = value;

            Log.i(LOG_TAG, "[FirebaseRemoteNotificationsManager.setLastIntentExtrasJSONString] lastIntentExtrasJSONString=\n" +_lastIntentExtrasJSONString);

            if(_lastIntentExtrasJSONString != null && !_lastIntentExtrasJSONString.isEmpty()) {
                SharedPreferences.Editor editor = _sharedPrefs.edit();
                editor.putString(LastIntentExtrasJSONStringPrefsKey, _lastIntentExtrasJSONString);
                editor.apply();

                Log.i(LOG_TAG, "[FirebaseRemoteNotificationsManager.setLastIntentExtrasJSONString] lastIntentExtrasJSONString has been saved to prefs");
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.setLastIntentExtrasJSONString] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));

            ex.printStackTrace();
        }
    }
}
