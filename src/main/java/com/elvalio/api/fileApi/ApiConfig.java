/*
 * Holds the connection settings (server URL, user name, password, an extra URL, two flags and
 * video compression options) in fields that are set once in the private constructor and then only
 * read. Callers get a builder from builder(), chain its setters and call build().
 * FileApiClient.configure reads the URL, user name, password and middle URL from the result.
 */
package com.elvalio.api.fileApi;

public final class ApiConfig {
    private String url;
    private String userName;
    private String password;
    private String middleUrl;
    private boolean secure;
    private boolean debug = false;

    private VideoCompressOptions compressionConfig;

    /**
     * Copies each builder value, so setter calls made on the builder after build() do not change
     * this instance.
     */
    private ApiConfig(ApiConfigBuilder apiConfigBuilder) {
        this.url = apiConfigBuilder.url;
        this.userName = apiConfigBuilder.userName;
        this.password = apiConfigBuilder.password;
        this.middleUrl = apiConfigBuilder.middleUrl;
        this.secure = apiConfigBuilder.secure;
        this.compressionConfig = apiConfigBuilder.compressionConfig;
        this.debug = apiConfigBuilder.debug;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getUserName() {
        return this.userName;
    }

    /**
     * Still read by FileApiClient.configure despite the deprecation.
     */
    @Deprecated
    public final String getMiddleUrl() {
        return this.middleUrl;
    }

    public final boolean isSecure() {
        return this.secure;
    }

    public final boolean isDebug() {
        return this.debug;
    }

    public final VideoCompressOptions getCompressionConfig() {
        return this.compressionConfig;
    }

    public static ApiConfigBuilder builder() {
        return new ApiConfigBuilder();
    }
    @Override
    public String toString() {
        return "ApiConfig{url='" + this.url + '\'' + ", userName='" + this.userName + '\'' + ", password='" + this.password + "'" + ", middleUrl='" + this.middleUrl + '\'' + '}';
    }

    public static final class ApiConfigBuilder
    {
        private String url;
        private String userName;
        private String password;
        private String middleUrl;
        private boolean secure;
        private VideoCompressOptions compressionConfig;
        private boolean debug = false;

        private ApiConfigBuilder() {
        }

        public final ApiConfigBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public final ApiConfigBuilder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public final ApiConfigBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public final ApiConfigBuilder setCompressionConfig(VideoCompressOptions compressionConfig) {
            this.compressionConfig = compressionConfig;
            return this;
        }

        /**
         * Only four values have setters, so middleUrl, secure and debug reach the built config as
         * null, false and false.
         */
        public final ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
