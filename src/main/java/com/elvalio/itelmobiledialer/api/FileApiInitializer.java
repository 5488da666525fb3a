/*
 * Reads the temp directory, the server address and the current session credentials once. It packs
 * them, with video compression switched off, into one ApiConfig and gives that same config to both
 * the manager and the client. The credentials are read at call time, so this must run after the
 * session holds them, and again after they change.
 */
package com.elvalio.itelmobiledialer.api;

import com.elvalio.api.fileApi.ApiConfig;
import com.elvalio.api.fileApi.FileApiClient;
import com.elvalio.api.fileApi.FileApiManager;
import com.elvalio.api.fileApi.VideoCompressOptions;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Configures the file API with the server address, the user's credentials and video options.
 */
public final class FileApiInitializer {

    public static void initFileApi() {
        String outputPath = ProfilePictureManager.getTempDirectory().getAbsolutePath();
        // Compression is disabled, yet the output path still points at the profile temp directory.
        VideoCompressOptions videoOptions = new VideoCompressOptions.VideoOptionsBuilder()
                .disable()
                .setOutputPath(outputPath)
                .build();

        ApiConfig config = ApiConfig.builder()
                .setUrl(DialerService.baseUrl)
                .setUserName(UserSession.getUserName())
                .setPassword(UserSession.getPassword())
                .setCompressionConfig(videoOptions)
                .build();

        FileApiManager.configure(config);
        FileApiClient.configure(config);
    }
}
