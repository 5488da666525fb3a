/*
 * Holds one contact's name, phone number, photo URI and lookup key, filled either from the current
 * row of a cursor, read according to a ContactType, or from a bare phone number. Two contacts are
 * equal when they share a non-null lookup key and also a non-null phone number. The number check
 * is skipped when either side is a CONTACTS_CONTACTS_CONTACT. hashCode keys on the lookup key
 * alone, which keeps it consistent with that rule.
 */
package com.elvalio.itelmobiledialer.model;

import app.logging.AppLogger;

import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.Serializable;

public class Contact implements Serializable {


    public enum ContactType {
        CONTACTS_CONTACTS_CONTACT, DATABASE_CONTACT_APP, DATABASE_CONTACT_NON_APP, ONLY_NUMBER

    }

    public String name;
    public String lookUpKey = null;
    public String imageUri;
    public String phoneNumber;
    /**
     * Stays null for contacts built from a number or from a null cursor, so equals then always
     * compares phone numbers.
     */
    private ContactType contactType;

    /**
     * Reads the cursor's current row without moving it. A null cursor leaves every field null.
     * DATABASE_CONTACT_NON_APP and ONLY_NUMBER set only the type.
     */
    public Contact(ContactType contactType, Cursor cursor) {

        if (cursor == null) {
            return;
        }
        this.contactType = contactType;
        if (contactType == ContactType.DATABASE_CONTACT_APP) {
            // Only SQLException is caught; fields read before a failure keep their values and the
            // rest stay null.
            try {
                phoneNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                // An empty or null name falls back to a name looked up from the processed number.
                if (TextUtils.isEmpty(name)) {
                    name = NumberFormatter.getContactName(phoneNumber);
                }
                imageUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                lookUpKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            } catch (SQLException e) {
                AppLogger.error(e);

            }
        } else if (contactType == ContactType.CONTACTS_CONTACTS_CONTACT) {
            name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            // The number is set to an empty string here; equals ignores numbers whenever either
            // side has this type.
            phoneNumber = "";
            imageUri = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
            lookUpKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
        }
    }

    public Contact(String phoneNumber) {
        // phoneNumber must be non-null, since equals is called on it; the user's own number is
        // named "Myself" instead of being looked up.
        if (phoneNumber.equals(UserSession.getOwnNumber())) {
            name = "Myself";
        } else {
            name = NumberFormatter.getContactName(phoneNumber);
        }
        this.phoneNumber = phoneNumber;

        imageUri = null;
        lookUpKey = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Contact) {

            Contact contact = (Contact) obj;

            boolean areLookUpKeysEqual = false;
            boolean arePhoneNumbersEqual = false;
            boolean areContactsIdentical = false;

            // Example: a has key "k", number "1" and type DATABASE_CONTACT_APP, and b has key "k",
            // number "2" and type CONTACTS_CONTACTS_CONTACT; they are equal because the numbers
            // are skipped. A contact with a null lookup key equals no contact, itself included.
            if (lookUpKey != null && contact.lookUpKey != null && lookUpKey.equals(contact.lookUpKey)) {
                // both lookup keys are valid and equal
                areLookUpKeysEqual = true;
            }

            if (phoneNumber != null && contact.phoneNumber != null && phoneNumber.equals(contact.phoneNumber)) {
                arePhoneNumbersEqual = true;
            }

            if (contactType == ContactType.CONTACTS_CONTACTS_CONTACT
                    || contact.contactType == ContactType.CONTACTS_CONTACTS_CONTACT) {
                // if either one of them is a CONTACTS_CONTACTS_CONTACT, only
                // the lookup keys are considered
                arePhoneNumbersEqual = true;
            }

            if (areLookUpKeysEqual && arePhoneNumbersEqual) {
                areContactsIdentical = true;
            }
            return areContactsIdentical;

        } else {
            return false;
        }
    }

    /**
     * Equal contacts always share the same non-null lookup key, so only that key is hashed.
     */
    @Override
    public int hashCode() {
        return lookUpKey != null ? lookUpKey.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Four labelled lines; null fields print as "null".
        String infoString = "";
        infoString += ("Name : " + name);
        infoString += "\nPhone No : " + phoneNumber;
        infoString += "\nLook Up Key : " + lookUpKey;
        infoString += "\nImage Uri : " + imageUri;
        return infoString;
    }

}
