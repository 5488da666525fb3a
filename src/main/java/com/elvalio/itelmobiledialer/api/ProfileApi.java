/*
 * Talks to the profile picture handler endpoint for three actions: updating profile fields,
 * uploading the user's picture and downloading another user's picture. Every request also carries
 * a map from buildCommonParams holding the session username. That map is built fresh on each call,
 * so a change of login is picked up. updateProfile and downloadProfileImage pass the caller's
 * callback straight through. uploadProfileImage handles its own result: on success it shows the
 * local image and calls the done listener.
 */
package com.elvalio.itelmobiledialer.api;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvalio.api.fileApi.FileApiClient;
import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.FileApiManager;
import com.elvalio.api.fileApi.callback.DownloadCallback;
import com.elvalio.api.fileApi.callback.ResultCallback;
import com.elvalio.api.fileApi.callback.UploadCallback;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import app.logging.AppLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile-related API calls: update profile info, upload/download profile picture.
 */
public final class ProfileApi {

    /**
     * Captured once at class initialisation; later changes to profilePictureHandlerPath are not
     * seen.
     */
    private static final String PROFILE_URL = ProfilePictureManager.profilePictureHandlerPath;

    // -------------------------------------------------------------------------
    // Update Profile Info
    // -------------------------------------------------------------------------

    /**
     * Updates profile info (name, email, nationality, date of birth); null values are not sent.
     */
    public static void updateProfile(String name, String email, String nationality,
                                     String dob, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The request map and the common map both set requesttype to getNonce, so the two agree
        // for this call.
        params.put("requesttype", "getNonce");
        params.put("updateData", "1");

        if (name != null) params.put("name", name);
        if (email != null) params.put("emailID", email);
        if (nationality != null) params.put("nationality", nationality);
        if (dob != null) params.put("dateOfBirth", dob);

        // The fields travel in the first map and the username in the second; the caller's callback
        // receives the raw result.
        FileApiClient.getInstance()
                .sendRequest(PROFILE_URL, params, buildCommonParams(), callback);
    }

    // -------------------------------------------------------------------------
    // Upload Profile Image
    // -------------------------------------------------------------------------

    /**
     * Uploads a profile picture.
     */
    public static void uploadProfileImage(
            final String filePath,
            final ImageView imageView,
            final ProfilePictureManager.OnDoneListener doneListener) {

        File imageFile = new File(filePath);
        Map<String, String> textParams = new HashMap<>();
        // Here requesttype is uploadImage in the form fields, while the common map still says
        // getNonce, so the two maps differ on this key.
        textParams.put("requesttype", "uploadImage");

        Map<String, File> fileParams = new HashMap<>();
        fileParams.put("imageFile", imageFile);

        FileApiManager.Uploader.uploadWithFormData(
                PROFILE_URL,
                textParams,
                fileParams,
                buildCommonParams(),
                new UploadCallback() {
                    @Override
                    public void onProgress(int i) {
                        // Progress is only logged; callers receive no progress events.
                        AppLogger.info("Progress = " + i);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Status 0 is success; any other status, or unparseable JSON, is only
                            // logged, and doneListener is not called.
                            if (json.getInt("status") == 0) {
                                if (imageView != null) {
                                    // The view shows the local file that was just uploaded, not a
                                    // fresh copy from the server; Glide is given the root view's
                                    // context.
                                    Glide.with(imageView.getRootView().getContext())
                                            .load(new File(filePath))
                                            .into(imageView);
                                }
                                if (doneListener != null) {
                                    doneListener.onDone();
                                }
                            } else {
                                AppLogger.info("Error :" + response);
                            }
                        } catch (JSONException e) {
                            AppLogger.logError(e, "Error :");
                        }
                    }

                    @Override
                    public void onError(FileApiError apiError) {
                        // Upload errors are only logged, so a caller waiting on doneListener is
                        // never told of them.
                        AppLogger.logError(apiError, "Error :");
                    }
                }
        );
    }

    // -------------------------------------------------------------------------
    // Download Profile Image
    // -------------------------------------------------------------------------

    /**
     * Downloads a profile picture.
     */
    public static void downloadProfileImage(
            Context context,
            String userId,
            DownloadCallback listener) {

        File destinationFile = ProfilePictureManager.getProfilePictureFile(context, userId);

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("requesttype", "downloadImage");
        // The picture is chosen by targetUsername, while the common map adds the session's own
        // username.
        queryParams.put("targetUsername", userId);

        // Progress, success and error all go straight to the caller's listener.
        FileApiManager.Downloader.download(
                PROFILE_URL,
                destinationFile,
                queryParams,
                buildCommonParams(),
                listener
        );
    }

    // -------------------------------------------------------------------------
    // Common params helper
    // -------------------------------------------------------------------------

    private static HashMap<String, String> buildCommonParams() {
        // A new map on each call, so it holds the session username at request time and no two
        // requests share one instance.
        HashMap<String, String> common = new HashMap<>();
        common.put("username", UserSession.getUserName());
        common.put("requesttype", "getNonce");
        return common;
    }
}
