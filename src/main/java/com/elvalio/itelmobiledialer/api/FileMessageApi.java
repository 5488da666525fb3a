/*
 * Sends message attachments to a single endpoint and fetches them from it, choosing the action
 * through the requestType parameter. Both calls report through the ProfilePictureManager listeners
 * passed in, and they key every event by msgId so the caller can match it to a message. Upload
 * progress goes to the result listener and the upload outcome to the info listener. Download
 * progress goes to the download listener and the download outcome to the image listener.
 */
package com.elvalio.itelmobiledialer.api;

import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.FileApiManager;
import com.elvalio.api.fileApi.callback.DownloadCallback;
import com.elvalio.api.fileApi.callback.UploadCallback;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File upload and download calls for messages.
 */
public final class FileMessageApi {

    /**
     * Captured once when the class is initialised, so a later change to uploadDownloadPath is not
     * seen here.
     */
    private static final String FILE_URL = ProfilePictureManager.uploadDownloadPath;

    // -------------------------------------------------------------------------
    // Upload File
    // -------------------------------------------------------------------------

    /**
     * Uploads a file for a user or a group and reports the stored file name.
     */
    public static void uploadFile(
            final String toUser,
            final String toGroup,
            final String filePath,
            final String caption,
            final String msgId,
            final ProfilePictureManager.OnInfoUpdateListener infoListener,
            final ProfilePictureManager.OnResultListener resultListener) {

        File uploadFile = new File(filePath);
        Map<String, String> textParams = new HashMap<>();
        textParams.put("requestType", "upload");
        textParams.put("toUser", toUser);
        textParams.put("toGroup", toGroup);

        Map<String, File> fileParams = new HashMap<>();
        fileParams.put("newFile", uploadFile);

        FileApiManager.Uploader.upload(FILE_URL, textParams, fileParams, new UploadCallback() {
            @Override
            public void onProgress(int i) {
                // Progress becomes a percent string for the message; for example, 42 turns into
                // "42%".
                resultListener.onResult(msgId, i + "%");
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Status 0 marks success, and the stored name comes from filename; a missing
                    // key throws JSONException and lands in the failure branch below.
                    if (json.getInt("status") == 0) {
                        String filename = json.getString("filename");
                        // The original arguments are echoed back together with the server's file
                        // name, so the listener has everything it needs about the message in one
                        // call.
                        infoListener.onInfoUpdated(toUser, toGroup, filename, filePath, caption, msgId, true);
                    } else {
                        infoListener.onInfoUpdated(toUser, toGroup, "", filePath, caption, msgId, false);
                    }
                } catch (JSONException e) {
                    // An unparseable response is reported the same way as a non-zero status: an
                    // empty filename and false.
                    infoListener.onInfoUpdated(toUser, toGroup, "", filePath, caption, msgId, false);
                }
            }

            @Override
            public void onError(FileApiError apiError) {
                // The error detail is dropped; the listener only receives the failure flag.
                infoListener.onInfoUpdated(toUser, toGroup, "", filePath, caption, msgId, false);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Download File
    // -------------------------------------------------------------------------

    /**
     * Downloads a file from the server.
     */
    public static void downloadFile(
            String fileName,
            File destinationFile,
            final String msgId,
            final boolean isThumbnail,
            final ProfilePictureManager.OnImageDownloadListener imageListener,
            final ProfilePictureManager.OnDownloadListener downloadListener) {

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("requestType", "download");
        // fileName is the only key sent besides requestType.
        queryParams.put("filename", fileName);

        // The extra-parameter map is null here, so this call supplies only the two query
        // parameters above.
        FileApiManager.Downloader.download(FILE_URL, destinationFile, queryParams, null, new DownloadCallback() {
            @Override
            public void onProgress(int i) {
                downloadListener.onDownloadStatusChanged(msgId, i + "%");
            }

            @Override
            public void onSuccess() {
                // isThumbnail is passed back unchanged, so one listener can tell thumbnail
                // downloads from full ones.
                imageListener.onImageDownloaded(msgId, true, isThumbnail);
            }

            @Override
            public void onError(FileApiError apiError) {
                imageListener.onImageDownloaded(msgId, false, isThumbnail);
            }
        });
    }
}
