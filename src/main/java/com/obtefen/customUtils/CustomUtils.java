/*
 * Reads every entry of the app's player-preferences SharedPreferences file, named from the package
 * name plus ".v2.playerprefs", and returns the String, Integer and Float entries as one JSON
 * object built with Gson. Keys starting with "CRCD" or "LOC_CRC" are dropped, and so are values of
 * any other type; each dropped key gets an info log line.
 */
package com.obtefen.customUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class CustomUtils {
    public static final String LOG_TAG = "EdkonNativePlugin";

    private final Context _context;

    public CustomUtils(Context context) {
        _context = context;
    }

    public String getAllPlayerPrefs() {
        Context appContext = _context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        Map<String, ?> allPlayerPrefs = prefs.getAll();
        Map<String, Object> supportedEntries = new HashMap<>();

        for (Map.Entry<String, ?> entry : allPlayerPrefs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();


            // The prefix check comes before the type check, so a skipped key is dropped whatever
            // its value type.
            if(key.startsWith("CRCD") || key.startsWith("LOC_CRC")) {
                Log.i(LOG_TAG, String.format("[CustomUtils.getAllPlayerPrefs] key %s is skipped!", key));
                continue;
            }


            // Boolean, Long and string-set values fall to the else branch and never reach the
            // JSON.
            if (value instanceof String || value instanceof Integer || value instanceof Float) {
                supportedEntries.put(key, value);
            } else {
               Log.i(LOG_TAG, String.format("[CustomUtils.getAllPlayerPrefs] key %s is wrong type! typeName=%s",key, value.getClass().getName()));
            }

        }

        // An empty or fully filtered file yields "{}"; HashMap gives no fixed key order in the
        // output.
        return new Gson().toJson(supportedEntries);
    }
}
