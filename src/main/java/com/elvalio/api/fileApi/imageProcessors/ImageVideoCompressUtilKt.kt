/*
 * Compresses a file before upload and hands the file to use to a single callback. compressFile
 * picks a branch from the detected mime type. Images are decoded on the IO dispatcher, turned
 * upright from their EXIF orientation, scaled down to maxImageWidth and re-encoded as JPEG into
 * tempFileDirectory. Videos go to VideoCompressor, which writes a same-named file into
 * tempFileDirectory. Other types, and image or video runs that fail, are cancelled or need no
 * shrinking, get the original file back. The companion settings are shared mutable state read on
 * each call, and image and video results arrive after compressFile has returned.
 */
package com.elvalio.api.fileApi.imageProcessors

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.VideoQuality
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only its companion is used, and it holds the settings shared by every call.
 */
class ImageVideoCompressUtilKt {
    companion object {
        /**
         * Target width in pixels: narrower images are returned untouched, and images at least this
         * wide are scaled to exactly this width.
         */
        var maxImageWidth = 720

        /**
         * JPEG quality from 0 to 100 passed to Bitmap.compress; at 100 the file gets smaller
         * mainly through downscaling.
         */
        var imageQuality = 100
        /**
         * Preset handed to VideoCompressor.start for every video.
         */
        var videoQuality = VideoQuality.MEDIUM

        /**
         * For images and videos this only starts background work and returns, so callers must wait
         * for the listener rather than the return.
         */
        fun compressFile(
            applicationContext: Context,
            uploadingFile: File,
            tempFileDirectory: File,
            compressionCompleteListener: CompressionCompleteListener
        ) {
            when (MimeTypeDetector.detect(uploadingFile.absolutePath)) {
                MimeType.Image -> {
                    // GlobalScope ties the work to no lifecycle, so it runs until it finishes even
                    // if the caller goes away.
                    GlobalScope.launch {
                        withContext(Dispatchers.IO) {
                            try {
                                //compress sent image
                                var imagePath = uploadingFile.absolutePath

                                // Strip the "[{#" marker that may appear in the path
                                if (imagePath.contains("[{#"))
                                    // Only the read path is stripped; the output name and fallback
                                    // result still come from uploadingFile.
                                    imagePath = imagePath.replace("[{#", "")
                                // decodeFile yields null for unreadable data, which leads to the
                                // null branch further down.
                                var bitmap = BitmapFactory.decodeFile(imagePath)
                                val ei = ExifInterface(imagePath)
                                // A missing tag reads as ORIENTATION_NORMAL, so the angle stays 0.
                                val orientation = ei.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL
                                )
                                var rotationAngle = 0f
                                // Only the three pure rotations are mapped; any other value,
                                // flipped ones included, keeps the bitmap as decoded.
                                when (orientation) {
                                    ExifInterface.ORIENTATION_ROTATE_90 -> rotationAngle = 90f
                                    ExifInterface.ORIENTATION_ROTATE_180 -> rotationAngle = 180f
                                    ExifInterface.ORIENTATION_ROTATE_270 -> rotationAngle = 270f
                                }
                                if (rotationAngle != 0f) {
                                    val matrix = Matrix()
                                    matrix.postRotate(rotationAngle)
                                    // For 90 or 270 degrees width and height swap, e.g. 4000x3000
                                    // becomes 3000x4000, so size checks below use the rotated
                                    // bitmap.
                                    bitmap = Bitmap.createBitmap(
                                        bitmap,
                                        0,
                                        0,
                                        bitmap.width,
                                        bitmap.height,
                                        matrix,
                                        true
                                    )
                                }

                                Log.d(
                                    "ImageVideoCompress",
                                    "rotation angle $rotationAngle"
                                )

                                bitmap?.let {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "${it.height} ${it.width}"
                                    )

                                    // Height-to-width ratio keeps the aspect when scaling, e.g.
                                    // 3000x4000 gives 1.333 and a 720x960 result.
                                    val s = it.height.toFloat() / it.width
                                    // A width of exactly maxImageWidth still goes through
                                    // re-encoding; only strictly narrower images skip it.
                                    if (it.width < maxImageWidth) {
                                        compressionCompleteListener.onCompressionCompleted(
                                            uploadingFile
                                        )
                                    } else {
                                        //todo dont compress png ???
                                        val padded = Bitmap.createScaledBitmap(
                                            it,
                                            maxImageWidth,
                                            (maxImageWidth * s).toInt(),
                                            false
                                        )

                                        // The extension text in the name is swapped for jpg, e.g.
                                        // photo.png becomes photo.jpg, and any file of that name
                                        // already in the directory is overwritten.
                                        val compressedFile = File(
                                            tempFileDirectory.absolutePath,
                                            uploadingFile.name.replace(
                                                uploadingFile.extension,
                                                "jpg"
                                            )
                                        )

                                        // use closes the stream before the listener is told, so
                                        // the file is fully written when handed over.
                                        FileOutputStream(compressedFile).use { bytes ->
                                            padded.compress(
                                                Bitmap.CompressFormat.JPEG,
                                                imageQuality,
                                                bytes
                                            )
                                        }

                                        compressionCompleteListener.onCompressionCompleted(
                                            compressedFile
                                        )
                                    }

                                } ?: run {
                                    // A null bitmap means nothing could be decoded, so the upload
                                    // proceeds with the original.
                                    compressionCompleteListener.onCompressionCompleted(uploadingFile)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Any exception, such as an unreadable EXIF block or a write
                                // error, falls back to the original so the caller can still
                                // continue.
                                compressionCompleteListener.onCompressionCompleted(uploadingFile)
                            }
                        }
                    }
                }

                MimeType.Video -> {
                    var videoPath = uploadingFile.absolutePath

                    // Strip the "[{#" marker that may appear in the path
                    if (videoPath.contains("[{#"))
                        // As with images, the input is read from the stripped path while the
                        // output name keeps uploadingFile.name.
                        videoPath = videoPath.replace("[{#", "")

                    val videoFile = File(videoPath)

                    Log.d(
                        "ImageVideoCompress",
                        "Compressing video : ${videoFile.absoluteFile}"
                    )

                    // The output keeps the input's name and extension, placed in the temp
                    // directory.
                    val compressedVideoFile = File(tempFileDirectory.absolutePath, uploadingFile.name)

                    // The launched coroutine only starts the compressor; the outcome arrives later
                    // through the listener below.
                    GlobalScope.launch {
                        VideoCompressor.start(
                            applicationContext,
                            Uri.fromFile(videoFile),
                            videoPath,
                            compressedVideoFile.absolutePath,
                            object : CompressionListener {
                                override fun onCancelled() {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress cancelled video : ${videoFile.absoluteFile}"
                                    )
                                    // A cancelled run falls back to the original file.
                                    compressionCompleteListener.onCompressionCompleted(
                                        uploadingFile
                                    )
                                }

                                override fun onFailure(failureMessage: String) {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress failed $failureMessage video : ${videoFile.absoluteFile}"
                                    )
                                    // On failure the message is only logged and the original file
                                    // is returned.
                                    compressionCompleteListener.onCompressionCompleted(
                                        uploadingFile
                                    )
                                }

                                // Progress is only logged and never forwarded to
                                // compressionCompleteListener.
                                override fun onProgress(percent: Float) {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress progress $percent video : ${videoFile.absoluteFile}"
                                    )
                                }

                                override fun onStart() {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress stated video : ${videoFile.absoluteFile}"
                                    )
                                }

                                override fun onSuccess() {
                                    Log.d(
                                        "ImageVideoCompress",
                                        "Compress completed video : ${videoFile.absoluteFile}"
                                    )
                                    // Only success hands over the compressed output.
                                    compressionCompleteListener.onCompressionCompleted(
                                        compressedVideoFile
                                    )
                                }

                            },
                            videoQuality
                        )
                    }
                }
                else -> {
                    // Any other type is passed through at once on the calling thread, before
                    // compressFile returns.
                    compressionCompleteListener.onCompressionCompleted(uploadingFile)
                }
            }
        }
    }
}
