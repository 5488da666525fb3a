package com.elvalio.api.fileApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.elvalio.api.fileApi.callback.DownloadCallback;
import com.elvalio.api.fileApi.callback.UploadCallback;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.FileEndpoints;
import stubs.server.HttpStubServer;
import stubs.server.StubAccounts;

@RunWith(RobolectricTestRunner.class)
public class FileApiManagerTest {
    private static HttpStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new HttpStubServer(0);
        FileEndpoints.register(server);
        StubAccounts.register("8801700000001", "secret");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** What one transfer reported: its progress, and its result or error. */
    static final class Outcome implements UploadCallback, DownloadCallback {
        final List<Integer> progress = new ArrayList<>();
        String response;
        FileApiError error;
        boolean done;

        public void onSuccess(String response) { this.response = response; done = true; }
        public void onSuccess() { done = true; }
        public void onError(FileApiError error) { this.error = error; done = true; }
        public void onProgress(int progress) { this.progress.add(progress); }

        Outcome await() throws InterruptedException {
            for (int i = 0; i < 1000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("transfer ended", done);
            return this;
        }
    }

    private static Map<String, String> form(String... pairs) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    @Test
    public void uploadsAChatFileAndDownloadsItBack() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        FileApiManager.initialize(RuntimeEnvironment.getApplication());
        FileApiManager.configure(ApiConfig.builder()
                .setUrl(server.baseUrl())
                .setUserName("8801700000001")
                .setPassword("secret")
                .setCompressionConfig(new VideoCompressOptions.VideoOptionsBuilder().disable().setOutputPath(dir.getPath()).build())
                .build());
        byte[] content = new byte[200000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File photo = new File(dir, "photo.jpg");
        Files.write(photo.toPath(), content);
        Map<String, File> parts = new HashMap<>();
        parts.put("newFile", photo);

        Outcome upload = new Outcome();
        FileApiManager.Uploader.upload("/UploadDownloadFile.do", form("requestType", "upload", "toUser", "8801700000002"), parts, upload);
        JSONObject reply = new JSONObject(upload.await().response);
        assertEquals(0, reply.getInt("status"));
        assertTrue(upload.progress.contains(100));

        File saved = new File(dir, "saved.jpg");
        Outcome download = new Outcome();
        FileApiManager.Downloader.download("/UploadDownloadFile.do", saved,
                form("requestType", "download", "filename", reply.getString("filename")), null, download);
        assertEquals(null, download.await().error);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        assertEquals(Integer.valueOf(100), download.progress.get(download.progress.size() - 1));

        Outcome missing = new Outcome();
        FileApiManager.Downloader.download("/UploadDownloadFile.do", new File(dir, "none"),
                form("requestType", "download", "filename", "none.jpg"), null, missing);
        assertTrue(missing.await().error.getMessage().contains("404"));
    }
}
