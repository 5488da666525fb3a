package com.google.android.gms.drive;

/** Stand-in for the Google Drive Android API (shut down, not served): the service is gone, so no file comes back. */
public final class DriveId {

    public static DriveId decodeFromString(String encoded) {
        return new DriveId();
    }

    public DriveFile asDriveFile() {
        return new DriveFile();
    }
}
