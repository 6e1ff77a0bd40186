/*
 * Receives Firebase Cloud Messaging callbacks and hands their results on through two static
 * LiveData holders. Each incoming message is logged. When the message carries a data payload,
 * FirebaseMessagingDataUtils turns that payload into a JSON string, which is then posted; new
 * registration tokens are posted unchanged. FirebaseMessagingUnityActivity observes both holders.
 * Exceptions are logged and swallowed inside each callback.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    public static final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Static, so the service and the activity share these holders without binding; postValue is
     * used because the messaging callbacks run off the main thread, and several posts before the
     * main thread runs collapse into the last one.
     */
    public static final MutableLiveData<String> RemoteNotificationDataJSONStrLiveData = new MutableLiveData<>();
    public static final MutableLiveData<String> TokenLiveData = new MutableLiveData<>();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Log.i(LOG_TAG, String.format("[CustomFirebaseMessagingService.onMessageReceived] messageId=%s, messageType=%s", message.getMessageId(), message.getMessageType()));
            
            RemoteMessage.Notification notification = message.getNotification();
            if(notification != null) {
                Log.i(LOG_TAG, String.format("[CustomFirebaseMessagingService.onMessageReceived] RemoteMessage.Notification:title=%s, body=%s, clickAction=%s",
                        notification.getTitle(), notification.getBody(), notification.getClickAction()));
            }
            else
            {
                Log.i(LOG_TAG, "[CustomFirebaseMessagingService.onMessageReceived] RemoteMessage.Notification is null!");
            }


            Map<String, String> data = message.getData();
            // Notification-only messages post nothing.
            if(!data.isEmpty())
            {
                Log.i(LOG_TAG, "[CustomFirebaseMessagingService.onMessageReceived] RemoteMessage data: jsonStr=\n" +
                        FirebaseMessagingDataUtils.convertMapToJSONStr(data));

                // This conversion adds fmck_unixTimestamp to this same map, so the log line above
                // shows the data before the timestamp is added; a null result is ignored by the
                // activity's observer.
                String jsonStr = FirebaseMessagingDataUtils.convertMapToRemoteNotificationDataJSONStr(data);

                RemoteNotificationDataJSONStrLiveData.postValue(jsonStr);
            }
            else
            {
                Log.i(LOG_TAG, "[CustomFirebaseMessagingService.onMessageReceived] RemoteMessage data is empty!");
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, String.format("[CustomFirebaseMessagingService.onMessageReceived] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));

            ex.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        try{
            TokenLiveData.postValue(token);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, String.format("[CustomFirebaseMessagingService.onNewToken] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));

            ex.printStackTrace();
        }
    }
}
