/*
 * Makes a blocking GET with 20-second connect and read timeouts and decodes the body as UTF-8. Any
 * exception, including the one getInputStream throws for an error status, is logged.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Plain GET of a text resource.
public final class HttpFetcher {

    // The body of a successful GET, or null when the request fails.
    public static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body in 4 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                // disconnect runs after the stream is closed, whether reading succeeded or threw.
                connection.disconnect();
            }
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
            return null;
        }
    }
}
