/*
 * Probes the device's MediaCodec encoders for H.264 ("video/avc") and H.263 ("video/3gpp") and
 * caches the results in SharedPreferences. startProbe runs ProbeTask off the main thread. The task
 * reads the cached encoder names and calls probeEncoder for both types only when neither name is
 * recorded. probeEncoder stores the first matching encoder's name and then a colour format chosen
 * by a fixed preference order. Device models on blockedModels make the task store the ffmpeg
 * library as the H.264 codec for the next run. The static availability flags are final only once
 * probed has turned true.
 */
package com.elvalio.itelmobiledialer.codec;

import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import app.logging.AppLogger;

public final class CodecProbe {
    /**
     * Set only in onPostExecute, so it stays false until the first task has finished.
     */
    public static boolean probed         = false;
    /**
     * True when the stored encoder name is anything but "not_found"; doInBackground writes it on
     * the worker thread, and onPostExecute writes it again after a fresh probe.
     */
    public static boolean h264Available  = false;
    public static boolean h263Available  = false;
    /**
     * Model names compared case-insensitively with Build.MODEL; the entries come from
     * populateBlockedModels, which probeEncoder calls.
     */
    public static ArrayList<String> blockedModels = new ArrayList<>();

    /**
     * API level 16 is where MediaCodec and MediaCodecList become available.
     */
    public static boolean supportsMediaCodec() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static void startProbe(SharedPreferences prefs) {
        // AsyncTask.execute must be called on the main thread, and each task object can run only
        // once, so every call builds a new task; the "" argument is ignored.
        new ProbeTask(prefs).execute("");
    }

    /**
     * Keys are picked by whether mimeType contains "video/avc" or "video/3gpp"; for any other type
     * the codec list is still scanned but no encoder name is saved.
     */
    public static void probeEncoder(String mimeType, SharedPreferences prefs) {
        populateBlockedModels();
        int n = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The loop ends as soon as codecInfo is set, so when several encoders support the type,
        // the platform's list order decides which one wins.
        for (int i = 0; i < n && codecInfo == null; i++) {
            MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
            AppLogger.debug("name : " + ci.getName() + " isEncoder = " + ci.isEncoder());
            if (!ci.isEncoder()) continue;
            boolean supported = false;
            String[] types = ci.getSupportedTypes();
            for (int j = 0; j < types.length && !supported; j++) {
                // Matching uses contains rather than equals, so any supported type string that
                // includes mimeType counts.
                if (types[j].contains(mimeType)) supported = true;
            }
            if (supported) codecInfo = ci;
        }

        // Without an encoder, only the name key is marked "not_found"; the colour format key keeps
        // whatever value it had.
        if (codecInfo == null) {
            AppLogger.error("codecInfo null");
            if (mimeType.contains("video/avc")) {
                prefs.edit().putString("video_available_mediacodec_h264_encoder_name", "not_found").commit();
                AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : NOT_FOUND");
            } else if (mimeType.contains("video/3gpp")) {
                prefs.edit().putString("video_available_mediacodec_h263_encoder_name", "not_found").commit();
                AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : NOT_FOUND");
            }
            return;
        }

        // The name is saved before the capabilities are read, so it stays stored even if colour
        // probing later fails.
        if (mimeType.contains("video/avc")) {
            prefs.edit().putString("video_available_mediacodec_h264_encoder_name",
                    codecInfo.getName()).commit();
            AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : " + codecInfo.getName());
        } else if (mimeType.contains("video/3gpp")) {
            prefs.edit().putString("video_available_mediacodec_h263_encoder_name",
                    codecInfo.getName()).commit();
            AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : " + codecInfo.getName());
        }

        try {
            MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);

            for (int i = 0; i < caps.colorFormats.length; i++)
                AppLogger.debug("" + caps.colorFormats[i]);

            // Formats are tried in the order 21, 39, 2130706688, 19, 20, and each pass scans the
            // whole array, so the codec's listing order does not matter: a codec listing [19, 21]
            // stores "21". The first pass that hits writes its value and returns.
            for (int i = 0; i < caps.colorFormats.length; i++) {
                if (caps.colorFormats[i] == 21) {
                    AppLogger.debug("COLOR_FormatYUV420SemiPlanar found!");
                    if (mimeType.contains("video/avc")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h264", "21").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                    } else if (mimeType.contains("video/3gpp")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h263", "21").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420SemiPlanar");
                    }
                    return;
                }
            }
            for (int i = 0; i < caps.colorFormats.length; i++) {
                if (caps.colorFormats[i] == 39) {
                    AppLogger.debug("COLOR_FormatYUV420PackedSemiPlanar found!");
                    if (mimeType.contains("video/avc")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h264", "39").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedSemiPlanar");
                    } else if (mimeType.contains("video/3gpp")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h263", "39").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedSemiPlanar");
                    }
                    return;
                }
            }
            for (int i = 0; i < caps.colorFormats.length; i++) {
                if (caps.colorFormats[i] == 2130706688) {
                    AppLogger.debug("COLOR_TI_FormatYUV420PackedSemiPlanar found!");
                    if (mimeType.contains("video/avc")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h264", "2130706688").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                    } else if (mimeType.contains("video/3gpp")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h263", "2130706688").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                    }
                    return;
                }
            }
            for (int i = 0; i < caps.colorFormats.length; i++) {
                if (caps.colorFormats[i] == 19) {
                    AppLogger.debug("COLOR_FormatYUV420SemiPlanar found!");
                    if (mimeType.contains("video/avc")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h264", "19").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                    } else if (mimeType.contains("video/3gpp")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h263", "19").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420Planar");
                    }
                    return;
                }
            }
            for (int i = 0; i < caps.colorFormats.length; i++) {
                if (caps.colorFormats[i] == 20) {
                    AppLogger.debug("COLOR_FormatYUV420PackedPlanar found!");
                    if (mimeType.contains("video/avc")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h264", "20").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedPlanar");
                    } else if (mimeType.contains("video/3gpp")) {
                        prefs.edit().putString("video_available_mediacodec_colorformat_for_h263", "20").commit();
                        AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedPlanar");
                    }
                    return;
                }
            }
        } catch (Exception ex) {
            // Reached when reading the capabilities or scanning them throws; the code then tests
            // colour formats by configuring a real encoder instead.
            AppLogger.logException(ex);
            // Capabilities unreadable: try configuring a test codec with known colour formats
            try {
                // The test encoder is created by type "video/avc", and its results go only to the
                // H.264 key, whatever mimeType was passed.
                MediaCodec testCodec = MediaCodec.createEncoderByType("video/avc");
                // A small 320x240 format at 125000 bps and 15 fps with a key frame every second,
                // used only to see whether configure accepts a colour format.
                MediaFormat testFormat = MediaFormat.createVideoFormat("video/avc",
                        320, 240);
                testFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
                testFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                testFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                testFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
                testFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

                try {
                    // On success, "21" is saved, the codec is released and the method returns. If
                    // configure throws, the same codec is tried with the next format.
                    testFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    testCodec.configure(testFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    prefs.edit().putString("video_available_mediacodec_colorformat_for_h264", "21").commit();
                    testCodec.release();
                    AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                    return;
                } catch (Exception configureEx) {
                    AppLogger.logException(configureEx);
                    AppLogger.error("Exception while trying to configure mediacodec with COLOR_FormatYUV420SemiPlanar");
                }

                try {
                    // Second and last candidate: on success, "19" is saved and the method returns.
                    testFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    testCodec.configure(testFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    prefs.edit().putString("video_available_mediacodec_colorformat_for_h264", "19").commit();
                    testCodec.release();
                    AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                    return;
                } catch (Exception configureEx) {
                    AppLogger.logException(configureEx);
                    AppLogger.error("Exception while trying to configure mediacodec with COLOR_FormatYUV420Planar");
                }
                // Both configure attempts failed, so the codec is released and control falls
                // through to the "not_found" write below.
                testCodec.release();

            } catch (Exception createEx) {
                AppLogger.logException(createEx);
                AppLogger.error("Error while creating the testing mediacodec");
            }
        }

        // Reached when none of the listed formats matched or the fallback failed, so the colour
        // format key always ends up with some value.
        if (mimeType.contains("video/avc")) {
            prefs.edit().putString("video_available_mediacodec_colorformat_for_h264", "not_found").commit();
            AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : NOT_FOUND");
        } else if (mimeType.contains("video/3gpp")) {
            prefs.edit().putString("video_available_mediacodec_colorformat_for_h263", "not_found").commit();
            AppLogger.debug("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : NOT_FOUND");
        }
    }

    /**
     * Appends the fixed model names; nothing in this class clears the list.
     */
    private static void populateBlockedModels() {
        blockedModels.add("SM-G900F");
        blockedModels.add("SM-N915G");
        blockedModels.add("SM-G7102");
        blockedModels.add("SGH-T599N");
        blockedModels.add("LG-P716");
        blockedModels.add("SM-G355H");
        blockedModels.add("GT-18262");
        blockedModels.add("Symphony C6086");
        blockedModels.add("C6086");
        blockedModels.add("MediaPad 10 Link+");
        blockedModels.add("GT-I9082");
        blockedModels.add("SM-G531H");
    }

    /**
     * Runs on a worker thread. It returns "Executed" when a probe or an old-API decision was made
     * and "Old" when cached names were found, and onPostExecute uses that result to decide whether
     * to re-read prefs.
     */
    private static final class ProbeTask extends AsyncTask<Object, Object, String> {

        SharedPreferences prefs;

        ProbeTask(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        protected final void onPreExecute() {}

        @Override
        protected final String doInBackground(Object[] notUse) {
            // A missing key reads as "not_found", so a first run looks the same as an earlier run
            // that found no encoder.
            String h264Encoder = prefs.getString("video_available_mediacodec_h264_encoder_name", "not_found");
            String h263Encoder = prefs.getString("video_available_mediacodec_h263_encoder_name", "not_found");
            h264Available = !h264Encoder.equals("not_found");
            h263Available = !h263Encoder.equals("not_found");

            // Probing happens only when neither encoder is recorded; if one name is cached, both
            // probes are skipped.
            if (!h264Available && !h263Available) {
                // API 16 itself takes the else branch, so the encoders are probed only from API 17
                // upward.
                if (Build.VERSION.SDK_INT > 16) {
                    probeEncoder("video/avc", prefs);
                    probeEncoder("video/3gpp", prefs);
                    AppLogger.debug("Device Model: " + Build.MODEL.toUpperCase());
                    for (String model : blockedModels) {
                        // Both sides are upper-cased, so "sm-g900f" matches "SM-G900F"; a match
                        // overrides whatever the probe found for the next run.
                        if (model.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                            prefs.edit().putString(
                                    "video_selected_codec_for_next_run_for_h264",
                                    "video_codec_library_ffmpeg").commit();
                        }
                    }
                } else {
                    // On API 16 or lower, no probe runs: ffmpeg is selected and both flags stay
                    // false.
                    prefs.edit().putString(
                            "video_selected_codec_for_next_run_for_h264",
                            "video_codec_library_ffmpeg").commit();
                }
                return "Executed";
            } else {
                // Cached branch: only the blocked-model check runs, using whatever blockedModels
                // holds at this point.
                AppLogger.debug("Device Model: " + Build.MODEL.toUpperCase());
                for (String model : blockedModels) {
                    if (model.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                        prefs.edit().putString(
                                "video_selected_codec_for_next_run_for_h264",
                                "video_codec_library_ffmpeg").commit();
                    }
                }
                // "Old" tells onPostExecute that the flags set above are already current.
                return "Old";
            }
        }

        @Override
        protected final void onProgressUpdate(Object[] progress) {}

        @Override
        protected final void onPostExecute(String result) {
            // Runs on the main thread after doInBackground, and sets probed for both results.
            probed = true;
            if (result.equals("Executed")) {
                // The flags are re-read here because probeEncoder has just written new encoder
                // names.
                String h264 = prefs.getString("video_available_mediacodec_h264_encoder_name", "not_found");
                String h263 = prefs.getString("video_available_mediacodec_h263_encoder_name", "not_found");
                h264Available = !h264.equals("not_found");
                h263Available = !h263.equals("not_found");
            }
        }
    }
}
