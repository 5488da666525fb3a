package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the Google Drive Android API (shut down, not served), a small working replacement: see DriveId. */
public final class DriveApi {

    public static final class DriveContentsResult {
        private final File file;

        DriveContentsResult(File file) {
            this.file = file;
        }

        public DriveContents getDriveContents() {
            return new DriveContents(file);
        }
    }

    public static final class DriveContents {
        private final File file;

        DriveContents(File file) {
            this.file = file;
        }

        public InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }
    }
}
