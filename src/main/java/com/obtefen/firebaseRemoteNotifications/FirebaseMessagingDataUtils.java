/*
 * Turns Firebase message data into the JSON strings passed to the app. Both remote-notification
 * converters add fmck_unixTimestamp, the current time in milliseconds as a string. The Bundle
 * version, used for intents that reach the activity, keeps only string extras whose keys start
 * with "fmck_". The Map version, used by the messaging service, serializes every entry of the map
 * it is given. Each method logs and returns null on any exception, and the Bundle version also
 * returns null for a null Bundle.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingDataUtils {
    public static final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Marks the custom data keys that are copied out of intent extras.
     */
    private static final String FirebaseMessageDataCustomKeyPrefix = "fmck_";


    public static String convertIntentExtrasToRemoteNotificationDataJSONStr(Bundle extras) {
        if(extras!=null)
        {
            try
            {
                Gson gson = new Gson();
                Map<String, String> map = new HashMap<>();

                String value;
                for (String key : extras.keySet())
                {
                    if (key.startsWith(FirebaseMessageDataCustomKeyPrefix))
                    {
                        // Bundle.getString returns null for a missing or non-string value, so such
                        // extras are skipped.
                        value = extras.getString(key);
                        if (value != null) {
                            map.put(key, value);
                        }
                    }
                }

                // Example: extras {fmck_id="7", from="x"} give
                // {"fmck_id":"7","fmck_unixTimestamp":"<current millis>"}; a sent
                // fmck_unixTimestamp value is overwritten.
                map.put("fmck_unixTimestamp", String.valueOf(System.currentTimeMillis()));

                return gson.toJson(map);
            }
            catch(Exception ex)
            {
                Log.e(LOG_TAG, String.format("[FirebaseMessagingDataUtils.convertIntentExtrasToRemoteNotificationDataJSONStr] Exception! %s, message=%s",
                        ex.getClass().getName(), ex.getMessage()));
                ex.printStackTrace();
            }
        }

        return null;
    }

    public static String convertMapToRemoteNotificationDataJSONStr(Map<String, String> map)
    {
        try
        {
            String value;
            for (String key : map.keySet())
            {
                if (key.startsWith(FirebaseMessageDataCustomKeyPrefix))
                {
                    value = map.get(key);
                    if (value != null) {
                        map.put(key, value);
                    }
                }
            }

            // This writes into the caller's map, so the caller sees the timestamp key after the
            // call; any sent value under this key is overwritten.
            map.put("fmck_unixTimestamp", String.valueOf(System.currentTimeMillis()));

            return new Gson().toJson(map);
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, String.format("[FirebaseMessagingDataUtils.convertMapToRemoteNotificationDataJSONStr] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));
            ex.printStackTrace();
        }

        return null;
    }

    public static String convertMapToJSONStr(Map<String, String> map)
    {
        try
        {
            // Plain serialization, with no filtering and no timestamp.
            return new Gson().toJson(map);
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, String.format("[FirebaseMessagingDataUtils.convertMapToJSONStr] Exception! %s, message=%s",
                    ex.getClass().getName(), ex.getMessage()));
            ex.printStackTrace();
        }

        return null;
    }
}
