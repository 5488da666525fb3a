/*
 * Parcelable result of a phone lookup, holding an id, name, number and label. The class has no
 * setters, so its fields are filled only by the CREATOR when a parcel is read, and getters expose
 * the id, label and name. writeToParcel and readFromParcel must use the same field order, because
 * a Parcel is read back sequentially with no field names.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneLookupResult implements Parcelable {
    private String name;
    private String label;
    private String number;
    private long id;

    public final long getId() {
        return id;
    }

    public final String getLabel() {
        return label;
    }

    public final String getName() {
        return name;
    }

    public static final Creator<PhoneLookupResult> CREATOR = new Creator<PhoneLookupResult>() {
        // Reads the fields in the order id, name, number, label; this mirrors writeToParcel, and
        // reordering either side would put values into the wrong fields.
        private static PhoneLookupResult readFromParcel(Parcel in) {
            PhoneLookupResult look = new PhoneLookupResult();
            look.id = in.readLong();
            look.name = in.readString();
            look.number = in.readString();
            look.label = in.readString();
            return look;
        }

        @Override
        public final PhoneLookupResult createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public final PhoneLookupResult[] newArray(int size) {
            return newResultArray(size);
        }

        private static PhoneLookupResult[] newResultArray(int size) {
            return new PhoneLookupResult[size];
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // Writes the long first and then the three strings, in the order the CREATOR expects.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(label);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
