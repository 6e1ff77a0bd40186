/*
 * Value object for one local notification that crosses process boundaries inside an alarm intent.
 * The package-local constructor builds it from the caller's values. writeToParcel and the private
 * Parcel constructor must handle the same fields in the same order, and CREATOR joins the two so a
 * Bundle can rebuild the object. Getters expose the fields to the package. Three helpers derive
 * values from them: the first fire time, whether the notification repeats, and whether it has a
 * large picture.
 */
package com.obtefen.localnotifications;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One local notification as the manager, Scheduler, StoredData and the receiver pass it around.
 * It is Parcelable because Scheduler puts it in a Bundle inside the alarm's intent, and the
 * receiver reads it back from there when the alarm fires.
 * <p>
 * Times: delaySec and repeatAfterSec are in seconds, scheduleTimeMillis is a wall-clock time in
 * milliseconds (System.currentTimeMillis), so the first fire time is
 * scheduleTimeMillis + delaySec * 1000.
 * <p>
 * The class is public (its members stay package local) because Parcel looks CREATOR up by
 * reflection from android.os, which fails with IllegalAccessException on a non-public class.
 */
public class NotificationData implements Parcelable
{
    private final int _id;
    private final String _title;
    private final String _desc;
    private final String _channelID;
    private final long _delaySec;
    /**
     * 0 (or less) means a one-shot notification.
     */
    private final long _repeatAfterSec;
    /**
     * The only mutable field: the boot handler shifts it to keep a repeating notification's phase.
     */
    private long _scheduleTimeMillis;
    /**
     * Name of a drawable shipped in the app's package. Empty (or null) means no large picture.
     */
    private final String _largePicDrawableResName;

    /* package local */ NotificationData(final int id, final String title, final String desc, final String channelID, final long delaySec, final long repeatAfterSec, final long scheduleTimeMillis, final String largePicDrawableResName)
    {
        // Stores the values as given, with no checks. Null strings and negative times pass through
        // unchanged and are parcelled as they are.
        this._id = id;
        this._title = title;
        this._desc = desc;
        this._channelID = channelID;
        this._delaySec = delaySec;
        this._repeatAfterSec = repeatAfterSec;
        this._scheduleTimeMillis = scheduleTimeMillis;
        this._largePicDrawableResName = largePicDrawableResName;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    private NotificationData(Parcel in)
    {
        this._id = in.readInt();
        this._title = in.readString();
        this._desc = in.readString();
        this._channelID = in.readString();
        this._delaySec = in.readLong();
        this._repeatAfterSec = in.readLong();
        this._scheduleTimeMillis = in.readLong();
        this._largePicDrawableResName = in.readString();
    }

    /**
     * Parcel looks up this field by the exact name CREATOR when it rebuilds the Bundle extra. It
     * must stay public, static and final under that name, or the receiver cannot read the
     * notification back.
     */
    public static final Parcelable.Creator<NotificationData> CREATOR = new Parcelable.Creator<NotificationData>()
    {
        @Override
        public NotificationData createFromParcel(Parcel in)
        {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size)
        {
            // Used when Parcel reads arrays of this type. It only allocates, and every element
            // starts as null.
            return new NotificationData[size];
        }
    };

    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order is the wire format that the private constructor reads back. Inserting or
        // reordering a field here without the same change there makes every later field read the
        // wrong bytes.
        dest.writeInt(this._id);
        dest.writeString(this._title);
        dest.writeString(this._desc);
        dest.writeString(this._channelID);
        dest.writeLong(this._delaySec);
        dest.writeLong(this._repeatAfterSec);
        dest.writeLong(this._scheduleTimeMillis);
        dest.writeString(this._largePicDrawableResName);
    }


    /**
     * Also the notification's ID for NotificationManager and the request code of its PendingIntents.
     */
    int getID()
    {
        return this._id;
    }

    String getTitle()
    {
        return this._title;
    }

    String getDesc()
    {
        return this._desc;
    }

    String getChannelID()
    {
        return this._channelID;
    }

    long getDelaySec()
    {
        return this._delaySec;
    }

    long getRepeatAfterSec()
    {
        return this._repeatAfterSec;
    }

    long getScheduleTimeMillis()
    {
        return this._scheduleTimeMillis;
    }

    void setScheduleTimeMillis(long scheduleTimeMillis)
    {
        // Also moves the value returned by getFirstFireTimeMillis, because that time is derived
        // from this field.
        this._scheduleTimeMillis = scheduleTimeMillis;
    }

    /**
     * The drawable name given for the big picture (stored by StoredData under the large-pic key).
     */
    String getLargePicDrawableResName()
    {
        return this._largePicDrawableResName;
    }

    /**
     * Wall-clock time in milliseconds of the first delivery: schedule time plus the delay.
     */
    long getFirstFireTimeMillis()
    {
        // Example: a schedule time of 1,000,000 ms and a delay of 30 s give 1,000,000 + 30,000 =
        // 1,030,000 ms. A negative delay gives a time before the schedule time, because nothing
        // here clamps it.
        return this._scheduleTimeMillis + this._delaySec * 1000L;
    }

    boolean hasRepetition()
    {
        // Example: a repeatAfterSec of 3600 returns true, while 0 or -5 return false.
        return this._repeatAfterSec > 0;
    }

    boolean hasLargePicture()
    {
        // The null check comes first, so isEmpty is never called on null. A name made only of
        // spaces still counts as a picture.
        return this._largePicDrawableResName != null && !this._largePicDrawableResName.isEmpty();
    }
}
