package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the LightCompressor library (not served). It has no video encoder, so every
 * compression is reported as failed and the caller keeps the original file.
 */
public final class VideoCompressor {

    public static void start(Context context, Uri srcUri, String srcPath, String destPath,
                             CompressionListener listener, VideoQuality quality) {
        listener.onStart();
        listener.onFailure("Video compression is not available");
    }
}
