/*
 * detect lower-cases the path and asks URLConnection for a content type based on its extension. It
 * maps image/ and video/ prefixes, and an unknown or other type gives Other.
 */
package com.elvalio.api.fileApi.imageProcessors;

import java.net.URLConnection;

/**
 * Tells images and videos apart by the file name's extension.
 */
public final class MimeTypeDetector {

    public static MimeType detect(String path) {
        String type = URLConnection.guessContentTypeFromName(path.toLowerCase());
        if (type == null) {
            return MimeType.Other;
        }
        if (type.startsWith("image/")) {
            return MimeType.Image;
        }
        return type.startsWith("video/") ? MimeType.Video : MimeType.Other;
    }
}
