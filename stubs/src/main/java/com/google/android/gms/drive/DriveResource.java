package com.google.android.gms.drive;

/** Stand-in for the Google Drive Android API (shut down, not served): the service is gone, so no file comes back. */
public final class DriveResource {

    public static final class MetadataResult {

        public Metadata getMetadata() {
            return new Metadata();
        }
    }
}
