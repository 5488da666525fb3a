package com.google.android.gms.drive;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the Google Drive Android API (shut down, not served): the service is gone, so no file comes back. */
public final class DriveApi {

    public static final class DriveContentsResult {

        public DriveContents getDriveContents() {
            return new DriveContents();
        }
    }

    public static final class DriveContents {

        public InputStream getInputStream() throws IOException {
            throw new IOException("Google Drive is not available");
        }
    }
}
