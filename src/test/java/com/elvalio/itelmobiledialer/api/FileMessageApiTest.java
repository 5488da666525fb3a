/*
 * Checks a chat file's round trip against an in-process HTTP stub. One class-wide server carries
 * the file endpoints and a registered account, and the test points the dialer's base URL and
 * session at it. It uploads a generated file, then downloads it back under the name the upload
 * reported. Each transfer reports to an Outcome that serves as every listener at once, and await
 * blocks until a final result arrives. Two more downloads, of an unknown name and into a missing
 * folder, must end in failure instead of hanging.
 */
package com.elvalio.itelmobiledialer.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.FileEndpoints;
import stubs.server.HttpStubServer;
import stubs.server.StubAccounts;

@RunWith(RobolectricTestRunner.class)
public class FileMessageApiTest {
    private static HttpStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Built with 0; the address actually used is read back through baseUrl once the server
        // runs.
        server = new HttpStubServer(0);
        FileEndpoints.register(server);
        // The transfers authenticate as this account, so the session set in the test must use the
        // same number and password.
        StubAccounts.register("8801700000001", "secret");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** What one transfer reported: its progress, and whether and under which name it ended. */
    static final class Outcome implements ProfilePictureManager.OnInfoUpdateListener, ProfilePictureManager.OnResultListener,
            ProfilePictureManager.OnImageDownloadListener, ProfilePictureManager.OnDownloadListener {
        /**
         * Each percentage string the upload or download callbacks report, in arrival order.
         */
        final List<String> progress = new ArrayList<>();
        String fileName;
        /**
         * Stays null until a transfer ends; a Boolean rather than a boolean, so "not yet" differs
         * from failure.
         */
        Boolean succeeded;

        public void onInfoUpdated(String toUser, String toGroup, String fileName, String filePath, String caption, String msgId, boolean ok) {
            this.fileName = fileName;
            succeeded = ok;
        }

        public void onImageDownloaded(String msgId, Boolean ok, boolean thumbnail) {
            succeeded = ok;
        }

        public void onResult(String msgId, String percent) {
            progress.add(percent);
        }

        public void onDownloadStatusChanged(String msgId, String percent) {
            progress.add(percent);
        }

        Outcome await() throws InterruptedException {
            // Runs posted main-looper work, where the callbacks can land, and polls for about ten
            // seconds at most (1000 rounds of 10 ms) before the assertion fails.
            for (int i = 0; i < 1000 && succeeded == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("transfer ended", succeeded != null);
            return this;
        }
    }

    @Test
    public void aChatFileIsUploadedAndDownloadedBack() throws Exception {
        DialerService.baseUrl = server.baseUrl();
        UserSession.setUsername("8801700000001");
        UserSession.setPassword("secret");
        FileApiInitializer.initFileApi();
        byte[] content = new byte[200000];
        for (int i = 0; i < content.length; i++) {
            // A varying pattern, so a truncated or shifted copy can't match: byte 1 is 31, and
            // byte 9 is 279 cut to 23.
            content[i] = (byte) (i * 31);
        }
        File dir = Files.createTempDirectory("files").toFile();
        File photo = new File(dir, "photo.jpg");
        Files.write(photo.toPath(), content);

        Outcome upload = new Outcome();
        FileMessageApi.uploadFile("8801700000002", null, photo.getPath(), "photo.jpg", "m1", upload, upload);
        assertTrue(upload.await().succeeded);
        assertTrue(upload.progress.contains("100%"));

        File saved = new File(dir, "saved.jpg");
        Outcome download = new Outcome();
        // Downloads by the server-side name from the upload's info callback, not by the local
        // photo.jpg.
        FileMessageApi.downloadFile(upload.fileName, saved, "m1", false, download, download);
        assertTrue(download.await().succeeded);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        assertEquals("100%", download.progress.get(download.progress.size() - 1));

        Outcome missing = new Outcome();
        FileMessageApi.downloadFile("none.jpg", new File(dir, "none"), "m2", false, missing, missing);
        assertEquals(false, missing.await().succeeded);

        Outcome unsaved = new Outcome();
        // The "gone" folder is never created inside the fresh temp directory, so saving the
        // download must fail.
        FileMessageApi.downloadFile(upload.fileName, new File(dir, "gone/saved.jpg"), "m3", false, unsaved, unsaved);
        assertEquals(false, unsaved.await().succeeded);
    }
}
