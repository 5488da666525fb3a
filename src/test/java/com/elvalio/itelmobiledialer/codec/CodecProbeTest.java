/*
 * Checks the codec probe that records available video encoders in the app's shared preferences.
 * The tests add fake codecs to the shadow codec list and run the probe on the same preferences
 * file the app uses. They then read back which encoder name and colour format it stored for each
 * video type.
 */
package com.elvalio.itelmobiledialer.codec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

// A plain Application: the app's own starts a probe before the test's codec is listed.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CodecProbeTest {

    private SharedPreferences probe() throws InterruptedException {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        CodecProbe.startProbe(prefs);
        // The probe finishes off the test thread, so this waits up to two seconds (100 × 20 ms)
        // for the H.263 name key, which the tests expect to be written even when nothing matches.
        // It then drains the main looper.
        for (int i = 0; i < 100 && !prefs.contains("video_available_mediacodec_h263_encoder_name"); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return prefs;
    }

    @Test
    public void findsTheVideoEncoderAndItsColourFormat() throws Exception {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 176, 144))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{19, 21})
                        .build())
                .build());

        SharedPreferences prefs = probe();

        assertEquals("test.avc.encoder", prefs.getString("video_available_mediacodec_h264_encoder_name", null));
        // The encoder lists 19 and then 21, and the stored value is "21", so the probe does not
        // simply keep the first listed format.
        assertEquals("21", prefs.getString("video_available_mediacodec_colorformat_for_h264", null));
        assertEquals("not_found", prefs.getString("video_available_mediacodec_h263_encoder_name", null));
    }

    @Test
    public void withNoEncoderNoNameIsStored() throws Exception {
        SharedPreferences prefs = probe();

        assertEquals("not_found", prefs.getString("video_available_mediacodec_h264_encoder_name", null));
        // When no encoder is found, no colour format entry exists at all, rather than an empty
        // one.
        assertEquals(false, prefs.contains("video_available_mediacodec_colorformat_for_h264"));
    }
}
