/*
 * Holds video compression settings that callers read through final getters. VideoOptionsBuilder
 * collects the settings, and build() copies each of its fields into a new instance, overwriting
 * the defaults the constructor set.
 */
package com.elvalio.api.fileApi;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

/**
 * Video compression options.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public final class VideoCompressOptions {

    /**
     * Quality preset to compress into.
     */
    private VideoQuality videoQuality;

    private int bitRate;

    private int frameRate;

    private int iFrameInterval;

    private String outputPath;

    private boolean enabled;

    // The defaults of 480 for maxResolution and 100 for compressionQuality match the builder's own
    // defaults, so built options keep them.
    private int maxResolution = 480;

    private int compressionQuality = 100;

    public VideoCompressOptions(){
        videoQuality = VideoQuality.MEDIUM;
    }

    public final VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final int getMaxResolution() {
        return maxResolution;
    }

    public final int getCompressionQuality(){
        return compressionQuality;
    }

    public final String getOutputPath() {
        return outputPath;
    }

    public static final class VideoOptionsBuilder {

        private int bitRate;

        private int frameRate;

        private int iFrameInterval;

        private String outputPath;

        private boolean enabled;

        private int maxResolution = 480;

        private int compressionQuality = 100;

        /**
         * Quality preset to compress into.
         */
        private VideoQuality videoQuality;

        /**
         * Starts at MEDIUM quality, matching the options constructor, so build() yields MEDIUM
         * unless this field changes.
         */
        public VideoOptionsBuilder() {
            videoQuality = VideoQuality.MEDIUM;
        }

        public VideoOptionsBuilder disable() {
            this.enabled = false;
            return this;
        }

        public VideoOptionsBuilder setOutputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        /**
         * Each call returns a separate options object, so one builder can produce several
         * instances.
         */
        public VideoCompressOptions build() {
            VideoCompressOptions options = new VideoCompressOptions();
            options.bitRate = bitRate;
            options.iFrameInterval = iFrameInterval;
            options.frameRate = frameRate;
            options.outputPath = outputPath;
            options.enabled = enabled;
            options.maxResolution = maxResolution;
            options.compressionQuality = compressionQuality;
            options.videoQuality = videoQuality;

            return options;
        }


    }
}
