package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/** Stand-in for the Google Drive Android API (shut down, not served): the service is gone, so no file comes back. */
public final class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {

        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    /** Metadata with no file name: the file cannot be had. */
    public PendingResult<DriveResource.MetadataResult> getMetadata(GoogleApiClient client) {
        return new PendingResult<>(new DriveResource.MetadataResult());
    }

    /** Contents that can't be read. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        return new PendingResult<>(new DriveApi.DriveContentsResult());
    }
}
