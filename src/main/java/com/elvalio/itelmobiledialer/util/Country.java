/*
 * Holds one dialable country in final fields and implements Parcelable, so it can travel between
 * screens as an Intent extra.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country the user can dial: its flag, name and calling code, and its place in the country
 * list.
 */
public class Country implements Parcelable {
    public final int flagResId;
    public final String name;
    public final String dialCode;
    /**
     * Position in CountryCodeMap.countries, taken from the list's size when the entry is added.
     */
    public final int index;

    public Country(int flagResId, String name, String dialCode, int index) {
        this.flagResId = flagResId;
        this.name = name;
        this.dialCode = dialCode;
        this.index = index;
    }

    public String getDialingCode() {
        return dialCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel: flag, name, code,
        // index.
        out.writeInt(flagResId);
        out.writeString(name);
        out.writeString(dialCode);
        out.writeInt(index);
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order of
            // writeToParcel.
            return new Country(in.readInt(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public String toString() {
        // The country list's ArrayAdapter shows this text; for example, name "France" and code
        // "33" give "France (+33)".
        return name + " (+" + dialCode + ")";
    }
}
