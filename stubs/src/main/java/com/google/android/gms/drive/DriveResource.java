package com.google.android.gms.drive;

/** Stand-in for the Google Drive Android API (shut down, not served), a small working replacement: see DriveId. */
public final class DriveResource {

    public static final class MetadataResult {
        private final Metadata metadata;

        MetadataResult(Metadata metadata) {
            this.metadata = metadata;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
