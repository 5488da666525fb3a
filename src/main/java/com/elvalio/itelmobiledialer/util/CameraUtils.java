/*
 * Builds a timestamped path for a new image or video in a fixed subfolder of the public DCIM
 * directory and hands it out as a file Uri. createMediaFile() first logs diagnostics about the
 * folder (whether it can be created, written and read, and whether the write-storage permission is
 * granted). It then makes sure the folder exists and names the file from the current time. Only
 * the folder is created; the returned path names a file that does not exist on disk yet. Null
 * comes back when the folder cannot be created.
 */
package com.elvalio.itelmobiledialer.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import app.logging.AppLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CameraUtils {
    public enum MediaFileType {
        IMAGE,
        VIDEO,
    }

    /**
     * Returns null when createMediaFile() returns null, so callers must check the result before
     * handing it to a camera intent.
     */
    public static Uri getMediaUri(MediaFileType type, Context context) {
        File mediaFile = createMediaFile(type, context);
        if (mediaFile == null) {
            return null;
        }
        return Uri.fromFile(mediaFile);
    }

    private static File createMediaFile(MediaFileType type, Context context) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AirtelTalk");

        AppLogger.debug(">> Let's debug why this directory isn't being created: "  );
        // This mkdirs() call is made for its logged result, but it also creates the folder. It
        // returns false if the folder already existed, so the exists() check below usually finds
        // the folder present.
        AppLogger.debug("Is it working?: " + mediaStorageDir.mkdirs());
        AppLogger.debug("Does it exist?: " + mediaStorageDir.exists());
        AppLogger.debug("What is the full URI?: " + mediaStorageDir.toURI());
        AppLogger.debug("--"  );
        AppLogger.debug("Can we write to this file?: " + mediaStorageDir.canWrite());
        if(!mediaStorageDir.canWrite()) {
            AppLogger.debug(">> We can't write! Do we have WRITE_EXTERNAL_STORAGE permission?");
            // Checks whether either the calling process or this app holds the permission; the
            // result is only logged and does not change the outcome.
            int hasStoragePerm = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(hasStoragePerm == PackageManager.PERMISSION_DENIED) {
                AppLogger.debug(">> We don't have permission to write - please add it.");
            } else {
                AppLogger.debug("We do have permission - the problem lies elsewhere.");
            }
        }
        AppLogger.debug("Are we even allowed to read this file?: " + mediaStorageDir.canRead());
        AppLogger.debug("--"  );
        AppLogger.debug(">> End of debugging.");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // If the folder still cannot be created, the method gives up with null, and
            // getMediaUri passes that null on.
            if (!mediaStorageDir.mkdirs()) {
                AppLogger.debug("Oops! Failed create AirtelTalk directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        File mediaFile;
        if (type == MediaFileType.IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MediaFileType.VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            // Both enum values are handled above, so this branch is reached only for a null type.
            return null;
        }

        return mediaFile;
    }


}
