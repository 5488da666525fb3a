/*
 * The three kinds of file that MimeTypeDetector.detect tells apart.
 */
package com.elvalio.api.fileApi.imageProcessors;

public enum MimeType {
    Image,
    Video,
    Other
}
