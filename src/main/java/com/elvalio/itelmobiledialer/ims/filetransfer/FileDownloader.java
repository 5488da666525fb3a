/*
 * Downloads a named file from a server with an HTTP GET whose query string carries the user,
 * encoded password and nonce. A non-text body is saved to a local file by copyToFile, which
 * reports a percentage to the listener after each chunk, using formatPercent. A text body is
 * treated as a status reply: parseResponse pulls out its values, and the first one becomes the
 * return code.
 */
package com.elvalio.itelmobiledialer.ims.filetransfer;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager.OnDownloadListener;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import app.logging.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

public final class FileDownloader {
    /**
     * Counts calls to downloadFile on this instance; it is raised on each call and reset only by
     * the constructor.
     */
    private int attempts = 0;

    public FileDownloader() {
        this.attempts = 0;
    }

    /**
     * Returns 0 when a non-text body was written to saveFile, or the integer from the first
     * key=value pair of a text reply. It returns -1 when that reply cannot be parsed, the body is
     * absent, or any exception is thrown; id is handed to the listener with each progress update.
     */
    public final int downloadFile(String serverUri, String user, String password, String nonce,
            String fileName, File saveFile, OnDownloadListener ondownloadlistener, String id) {
        AppLogger.info("*******Inside download file*******");
        // Stays -1 unless a text reply is parsed, so every caught exception, including a
        // non-numeric status, ends in -1.
        int restState = -1;
        String restPass = NumberFormatter.encodePassword(nonce, user, password);
        attempts++;
        try {
            HttpEntity response;
            HttpClient client = new DefaultHttpClient();
            if (nonce != null) {
                restPass = NumberFormatter.encodePassword(nonce, user, password);
            }
            // fileName and user are URL-encoded as UTF-8, while restPass and nonce are appended as
            // they are.
            String param = serverUri + "?fileName=" + URLEncoder.encode(fileName, "UTF-8")
                    + "&user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + restPass + "&nonce=" + nonce;
            AppLogger.info("download file HttpURLConnection: serverUri:" + serverUri);
            response = client.execute(new HttpGet(param)).getEntity();
            String type = response.getContentType().toString();
            AppLogger.debug("Response type: " + type);
            // The Content-Type header picks the branch: a text type means the server sent a status
            // message instead of file data.
            if (type.contains("text")) {
                byte[] responseBytes = EntityUtils.toByteArray(response);
                String responseStr = new String(responseBytes);
                AppLogger.debug("Response before parsing " + responseStr.trim());
                String[] values = parseResponse(responseStr.trim());
                if (values == null) {
                    return -1;
                }
                // For a reply such as status=5,msg=ok, only the first value is used, so this
                // returns 5.
                restState = Integer.parseInt(values[0]);
            } else if (response != null) {
                long total = response.getContentLength();
                AppLogger.debug("Image Data Length: " + total);

                copyToFile(response.getContent(), saveFile, total, id, ondownloadlistener);
                return 0;
            } else {
                AppLogger.trace("Image Download Failed");
                return -1;
            }
            AppLogger.debug("status code: " + restState);
            return restState;
        } catch (ParseException ex) {
            AppLogger.logException(ex);
        } catch (MalformedURLException ex) {
            AppLogger.info("MalformedURLException in fileDownloadRequestHttpPost - " + ex.getMessage());
            AppLogger.logException(ex);
        } catch (SocketTimeoutException ex) {
            AppLogger.info("SocketTimeoutException in fileDownloadRequestHttpPost - " + ex.getMessage());
            AppLogger.logException(ex);
        } catch (IOException ex) {
            AppLogger.info("IOException in fileDownloadRequestHttpPost - " + ex.getMessage());
            AppLogger.logException(ex);
        } catch (Exception ex) {
            AppLogger.info("Exception in fileDownloadRequestHttpPost - " + ex.getMessage());
            AppLogger.logException(ex);
        }
        return restState;
    }

    /**
     * Reads the stream in chunks of up to 65535 bytes until read returns -1, writing each chunk to
     * file, which is overwritten. After every chunk it reports the running percentage to the
     * listener, tagged with str.
     */
    private static void copyToFile(InputStream inputStream, File file, long totalBytes, String str, OnDownloadListener ondownloadlistener) throws IOException {
        AppLogger.info("Write image data");
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[65535];
            long writtenBytes = 0;
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    fileOutputStream.close();
                    return;
                }
                fileOutputStream.write(buffer, 0, read);
                writtenBytes += read;
                ondownloadlistener.onDownloadStatusChanged(str, formatPercent(totalBytes, writtenBytes));
            }
        }
    }

    /**
     * Whole-number percentage of totalBytes, capped at 100: 65535 written of 200000 gives 6553500
     * / 200000 = 32, so "32%".
     */
    private static String formatPercent(long totalBytes, long writtenBytes) {
        long percent = (writtenBytes * 100) / totalBytes;
        if (percent > 100) {
            percent = 100;
        }
        return percent + "%";
    }

    /**
     * Splits the tag-stripped text on commas and keeps the part after = for each pair, in order.
     * It returns null if any pair does not split into exactly two parts; <r>status=5,msg=ok</r>
     * yields [5, ok].
     */
    private static String[] parseResponse(String response) {
        AppLogger.info("Trying to parse server response");
        // strip markup tags, then split into comma-separated key=value pairs
        String[] pairs = response.replaceAll("\\<[^>]*>", "").split(",");
        for (int i = 0; i < pairs.length; i++) {
            AppLogger.info(pairs[i]);
        }
        String[] values = new String[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            String[] keyValue = pairs[i].split("=");
            for (int k = 0; k < keyValue.length; k++) {
                AppLogger.trace(keyValue[k]);
            }
            if (keyValue.length != 2) {
                return null;
            }
            AppLogger.trace(pairs[i].trim());
            values[i] = keyValue[1];
            AppLogger.trace(values[i] + " " + keyValue[1]);
        }
        return values;
    }
}
