package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

/** Stand-in for the Google Drive Android API (shut down, not served), a small working replacement: see DriveId. */
public final class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    public interface DownloadProgressListener {

        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    public PendingResult<DriveResource.MetadataResult> getMetadata(GoogleApiClient client) {
        return new PendingResult<>(new DriveResource.MetadataResult(new Metadata(file)));
    }

    /** The file's bytes, streamed from the drive's folder. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        return new PendingResult<>(new DriveApi.DriveContentsResult(file));
    }
}
