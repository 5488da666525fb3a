/*
 * Opens contact photo streams from the system contacts provider by contact id. openDisplayPhoto
 * asks for the full-size photo and uses the thumbnail from openContactPhoto's path when that
 * fails.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

public final class ContactPhotoLoader {
    public static InputStream openContactPhoto(final Context context, final long contactId) {
        final Uri conatctUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId);
        // Gives the thumbnail photo stream, or null when the contact has no photo.
        return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                conatctUri);
    }

    public static InputStream openDisplayPhoto(final Context context, final long contactId) {
        final Uri conatctUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId);
        final Uri photoUri = Uri.withAppendedPath(conatctUri,
                ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        InputStream inputStream;
        try {
            final AssetFileDescriptor assetFileDescriptor = context.getContentResolver()
                    .openAssetFileDescriptor(photoUri, "r");
            inputStream = assetFileDescriptor.createInputStream();
        } catch (final Exception e) {
            inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), conatctUri);
        }

        return inputStream;
    }
}
