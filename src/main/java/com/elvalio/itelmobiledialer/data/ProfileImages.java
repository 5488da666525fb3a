/*
 * Finds a number's stored profile picture through ProfilePictureManager and returns either its
 * file path or a decoded bitmap.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;

import java.io.File;

public final class ProfileImages {
    public static String getProfileImagePath(final Context context, final String actualNumber) {
        // An empty or null number skips the lookup and gives null.
        if (TextUtils.isEmpty(actualNumber)) {
            return null;
        }

        if (ProfilePictureManager.hasProfilePicture(context, actualNumber)) {
            final File profilePictureFile = ProfilePictureManager.getProfilePictureFile(context, actualNumber);
            return profilePictureFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    public static Bitmap loadProfileBitmap(final Context context, final String actualNumber) {
        final String profileImagePath = getProfileImagePath(context, actualNumber);
        if (profileImagePath == null) {
            return null;
        }
        // decodeFile returns null if the file can't be decoded, so callers must handle null both
        // here and when no picture exists.
        return BitmapFactory.decodeFile(profileImagePath);
    }
}
