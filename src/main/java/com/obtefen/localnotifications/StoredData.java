/*
 * Persists reminder data in one private SharedPreferences file shared by all instances, so the
 * instances created by the manager, Scheduler and the receiver all see the same values. Each
 * reminder field is kept under a key prefix followed by the notification ID. An index of IDs is
 * kept as a string set, and the launch activity's class name has its own key. Each instance writes
 * through a single editor; every write is committed synchronously except the class name, which is
 * applied.
 */
package com.obtefen.localnotifications;

import static com.obtefen.localnotifications.LocalNotificationsManager.LOG_TAG;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/* package local */ class StoredData
{
    private final SharedPreferences _appSharedPrefs;
    /**
     * One editor is reused for every write, so a commit also flushes any edits still pending on
     * it.
     */
    private final SharedPreferences.Editor _prefsEditor;

    /* package local */ StoredData(Context context)
    {
        this._appSharedPrefs = context.getSharedPreferences(StoredData.APP_SHARED_PREFS, Context.MODE_PRIVATE);
        this._prefsEditor = this._appSharedPrefs.edit();
        this._prefsEditor.apply();
    }

    private final static String APP_SHARED_PREFS = "LNotificationsStoredData"; //  Name of the file -.xml

    private static final String ACTIVITY_CLASS_NAME = "StoredData_ACTIVITY_CLASS_NAME";

    void storeActivityClassName(Class<?> activityClass)
    {
        String className = activityClass.getName();
        this._prefsEditor.putString(StoredData.ACTIVITY_CLASS_NAME, className);
        this._prefsEditor.apply();
    }

    String getActivityClassName()
    {
        // Without a stored name this returns a message string rather than a class name, so
        // Class.forName fails on it.
        return this._appSharedPrefs.getString(StoredData.ACTIVITY_CLASS_NAME, "[StoredData] cant find class name in prefs");
    }


    /**
     * Key prefixes to which the notification ID is appended; for example, ID 7 gives the title key
     * n_title_7.
     */
    private static final String TITLE = "n_title_";
    private static final String DESC = "n_desc_";
    private static final String CHANNEL_ID = "n_channel_ID_";
    private static final String DELAY_SEC = "n_delaySec_";
    private static final String REPEAT_AFTER_SEC = "n_repeatAfterSec_";
    private static final String SCHEDULE_TIME_MILLIS = "n_scheduleTimeMillis_";
    private static final String LARGE_PIC_DRAWABLE_RES_NAME = "n_largePicDrawableResName_";


    String getTitle(int id)
    {
        // Each getter returns a fixed marker string, or 0 for the numeric fields, when its key is
        // missing.
        return this._appSharedPrefs.getString(StoredData.TITLE + id, "Error_n_title!");
    }

    String getDescription(int id)
    {
        return this._appSharedPrefs.getString(StoredData.DESC + id, "Error_n_desc!");
    }

    String getChannelID(int id)
    {
        return this._appSharedPrefs.getString(StoredData.CHANNEL_ID + id, "Error_n_channel_id!");
    }

    long getDelaySec(int id)
    {
        return this._appSharedPrefs.getLong(StoredData.DELAY_SEC + id, 0);
    }

    long getRepeatAfterSec(int id)
    {
        return this._appSharedPrefs.getLong(StoredData.REPEAT_AFTER_SEC + id, 0);
    }

    long getScheduleTime(int id)
    {
        return this._appSharedPrefs.getLong(StoredData.SCHEDULE_TIME_MILLIS + id, 0);
    }

    String getLargePicDrawableResName(int id)
    {
        return this._appSharedPrefs.getString(StoredData.LARGE_PIC_DRAWABLE_RES_NAME + id, "Error_n_largePicDrawableResName");
    }



    private static final String IDS = "n_IDS";

    /**
     * Replaces the whole index. The HashSet drops duplicate IDs and keeps no order, and commit
     * writes synchronously.
     */
    void storeIDs(int[] IDs)
    {
        Set<String> set = new HashSet<>();
        for (int ID : IDs)
            set.add(String.valueOf(ID));

        this._prefsEditor.putStringSet(StoredData.IDS, set);
        this._prefsEditor.commit();
    }

    int[] getIDs()
    {
        // Returns null when no index was ever stored, and an empty array after cancelAll stored an
        // empty one.
        Set<String> set = this._appSharedPrefs.getStringSet(StoredData.IDS, null);
        int[] result = null;

        if (set != null)
        {
            String[] resultStrings = set.toArray(new String[0]);

            result = new int[resultStrings.length];
            for (int i = 0; i < resultStrings.length; i++)
            {
                try
                {
                    result[i] = Integer.parseInt(resultStrings[i]);
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, String.format("[StoredData.getIDs()] Exception! msg=%s", e.getMessage()));
                    // An entry that fails to parse keeps its slot as -1, which callers skip.
                    result[i] = -1;
                }
            }
        }

        return result;
    }

    private void storeNewID(int id)
    {
        // Appends id unless it is already present; storeIDs commits the new index right away.
        int[] IDs = this.getIDs();
        if (IDs == null)
        {
            this.storeIDs(new int[]{id});
        }
        else
        {
            for (int i : IDs)
            {
                if (i == id)
                    return;
            }

            int[] newIDs = new int[IDs.length + 1];
            System.arraycopy(IDs, 0, newIDs, 0, IDs.length);

            newIDs[newIDs.length - 1] = id;

            this.storeIDs(newIDs);
        }
    }

    void removeID(int id)
    {
        int[] IDs = this.getIDs();

        if (IDs != null)
        {
            List<Integer> IDsList = new ArrayList<>();
            for (int storedID : IDs)
            {
                if (storedID != id)
                    IDsList.add(storedID);
            }

            // The index is rewritten only when id was actually found in it.
            if (IDsList.size() != IDs.length)
            {
                int[] newIDs = new int[IDsList.size()];
                for (int i = 0; i < newIDs.length; i++)
                {
                    newIDs[i] = IDsList.get(i);
                }

                storeIDs(newIDs);
            }
        }
    }

    void removeData(int notificationID)
    {
        // removeID commits the shorter index on its own, before these key removals are committed.
        this.removeID(notificationID);

        this._prefsEditor.remove(StoredData.TITLE + notificationID);
        this._prefsEditor.remove(StoredData.DESC + notificationID);
        this._prefsEditor.remove(StoredData.CHANNEL_ID + notificationID);
        this._prefsEditor.remove(StoredData.DELAY_SEC + notificationID);
        this._prefsEditor.remove(StoredData.REPEAT_AFTER_SEC + notificationID);
        this._prefsEditor.remove(StoredData.SCHEDULE_TIME_MILLIS + notificationID);
        this._prefsEditor.remove(StoredData.LARGE_PIC_DRAWABLE_RES_NAME + notificationID);

        this._prefsEditor.commit();
    }

    void storeData(NotificationData pushData)
    {
        // The ID index is updated first, then all seven fields are written under the same ID and
        // committed together.
        this.storeNewID(pushData.getID());

        this._prefsEditor.putString(StoredData.TITLE + pushData.getID(), pushData.getTitle());
        this._prefsEditor.putString(StoredData.DESC + pushData.getID(), pushData.getDesc());
        this._prefsEditor.putString(StoredData.CHANNEL_ID + pushData.getID(), pushData.getChannelID());
        this._prefsEditor.putLong(StoredData.DELAY_SEC + pushData.getID(), pushData.getDelaySec());
        this._prefsEditor.putLong(StoredData.REPEAT_AFTER_SEC + pushData.getID(), pushData.getRepeatAfterSec());
        this._prefsEditor.putLong(StoredData.SCHEDULE_TIME_MILLIS + pushData.getID(), pushData.getScheduleTimeMillis());
        this._prefsEditor.putString(StoredData.LARGE_PIC_DRAWABLE_RES_NAME + pushData.getID(), pushData.getLargePicDrawableResName());

        this._prefsEditor.commit();
    }
}
