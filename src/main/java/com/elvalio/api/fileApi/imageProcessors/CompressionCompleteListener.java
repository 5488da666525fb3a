/*
 * Notified with the compressed file once an image compression finishes.
 */
package com.elvalio.api.fileApi.imageProcessors;

import java.io.File;

public interface CompressionCompleteListener {

    void onCompressionCompleted(File compressedFile);
}
