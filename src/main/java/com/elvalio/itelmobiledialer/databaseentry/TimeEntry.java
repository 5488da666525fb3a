/*
 * Parcelable record of one call time: date, duration and call type. writeToParcel and the
 * CREATOR's reader use the same order (a long, then two ints), because a Parcel stores values
 * positionally. It is the element type of the logs list in CallLogList's entries.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeEntry implements Parcelable {
    public long date;
    public int duration;
    public int callType;

    public static final Creator<TimeEntry> CREATOR = new Creator<TimeEntry>() {
        // Reads the date as a long, then the duration and call type as ints, in exactly the order
        // writeToParcel wrote them.
        private static TimeEntry readFromParcel(Parcel in) {
            TimeEntry entry = new TimeEntry();
            entry.date = in.readLong();
            entry.duration = in.readInt();
            entry.callType = in.readInt();

            return entry;
        }

        @Override
        public final TimeEntry createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public final TimeEntry[] newArray(int size) {
            return newEntryArray(size);
        }

        private static TimeEntry[] newEntryArray(int size) {
            return new TimeEntry[size];
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // Must keep the date, duration, callType order that readFromParcel reads back.
        dest.writeLong(date);
        dest.writeInt(duration);
        dest.writeInt(callType);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
