package com.google.android.gms.drive;

import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Google Drive Android API (shut down, not served), a small working replacement:
 * the drive is the folder "drive" on the external storage, and an id ("DriveId:" and a name, as
 * DrivePickerActivity answers) names a file in it.
 */
public final class DriveId {
    private final File file;

    private DriveId(File file) {
        this.file = file;
    }

    public static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "drive");
    }

    public static DriveId decodeFromString(String encoded) {
        return new DriveId(new File(folder(), encoded.substring(encoded.indexOf(':') + 1)));
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }
}
