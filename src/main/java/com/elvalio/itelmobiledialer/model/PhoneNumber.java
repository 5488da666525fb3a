/*
 * Pairs a phone number string with a coarse type derived from the ContactsContract phone-type
 * constant. Equality, hashing and the text form all use both the number and the type.
 */
package com.elvalio.itelmobiledialer.model;

import android.provider.ContactsContract.CommonDataKinds.Phone;

public final class PhoneNumber {

    public static enum PhoneNumberType {
        Mobile, Work, Home, Main, Other
    }
    private String number;
    private PhoneNumberType numberType;

    /**
     * number must be non-null, because equals and hashCode call methods on it.
     */
    public PhoneNumber(String number, int phonetype) {
        this.number = number;
        // Four platform types map to their own constant. Any other value, such as
        // Phone.TYPE_FAX_WORK or Phone.TYPE_OTHER, becomes Other.
        switch (phonetype) {
            case Phone.TYPE_HOME:
                numberType = PhoneNumberType.Home;
                break;
            case Phone.TYPE_MOBILE:
                numberType = PhoneNumberType.Mobile;
                break;
            case Phone.TYPE_WORK:
                numberType = PhoneNumberType.Work;
                break;
            case Phone.TYPE_MAIN:
                numberType = PhoneNumberType.Main;
                break;
            default:
                numberType = PhoneNumberType.Other;
        }
    }

    public final String getNumber() {
        return number;
    }
    public final String getTypeName() {
        // Returns the enum constant's name, for example "Mobile".
        return numberType.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof PhoneNumber) {
            PhoneNumber other = (PhoneNumber) obj;
            boolean numberEquals = number.equals(other.number);
            boolean numberTypeEquals = numberType.equals(other.numberType);
            if (numberEquals && numberTypeEquals) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Ordinals run Mobile 0, Work 1, Home 2, Main 3, Other 4, so the same number stored as
        // Mobile and as Home gives hashes that differ by 2.
        return 31 * number.hashCode() + numberType.ordinal();
    }

    @Override
    public final String toString() {
        return "no : " + number + ", type : " + getTypeName();
    }
}
