/*
 * Runs a whole file transfer inside one process. The dialer service sends a file invite, and the
 * test plays the signalling switch: it feeds that invite back as an incoming one and answers the
 * original with a 200 OK, both naming a relay opened by the FileRelay stub. The sending and
 * receiving sides then move the bytes through that relay. Completion is watched through the
 * deliverystatus column of each number's message rows, which is polled because the transfer runs
 * off the main thread. A second test checks segment sizing and SequenceTracker cursor edge cases
 * directly.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.server.FileRelay;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, failing ones included, so the instance returned by getInstance is
     * closed before the next test uses it.
     */
    @After
    public void closeDatabase() {
        DialerDatabase.getInstance(app).close();
    }

    /**
     * Returns the deliverystatus of the first message row for a number, or 0 when there is no row
     * yet, so the polling loop treats 0 as not recorded; try-with-resources closes the cursor.
     */
    private int status(String number) {
        try (Cursor cursor = DialerDatabase.getInstance(app).getMessagesByNumber(number)) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("deliverystatus")) : 0;
        }
    }

    /**
     * Returns the text between the first from marker and the next to marker after it; for example,
     * "Call-ID: abc\r\n" with those markers gives "abc". If from is absent, indexOf gives -1 and
     * start lands one short of from's length, so callers need both markers present.
     */
    private static String between(String text, String from, String to) {
        int start = text.indexOf(from) + from.length();
        return text.substring(start, text.indexOf(to, start));
    }

    /**
     * The chat hands a file to the service, whose invite the test answers as the switch would,
     * naming a relay; the same invite comes back to this app as the receiving side.
     */
    @Test
    public void aFileSentToANumberArrivesWholeAndBothRowsAreMarked() throws Exception {
        // The file is 70 KiB plus 300 bytes (71980 bytes), which is not a whole multiple of 1024,
        // so its last chunk is partial; seed 7 makes the content repeatable.
        byte[] content = new byte[70 * 1024 + 300];
        new Random(7).nextBytes(content);
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), content);
        ServiceController<DialerService> dialer = Robolectric.buildService(DialerService.class).create();
        SIPProvider provider = dialer.get().getSipProvider();
        String relay = FileRelay.open();
        // Cleared after the service has started, so the scan below only sees messages produced by
        // this test.
        SIPProvider.pendingMessages.clear();

        IntentUtil.IntentSender.sendPair(IntentUtil.IntentType.OUTGOING_FILE, "8801700000002", photo.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        String invite = null;
        // Polls up to 100 times at 20 ms, about 2 seconds, for an outgoing INVITE with a file type
        // header; if several match, the last one wins. If none appears, invite stays null and the
        // next line throws.
        for (int i = 0; i < 100 && invite == null; i++) {
            Thread.sleep(20);
            for (ByteArray pending : SIPProvider.pendingMessages) {
                if (pending.toString().startsWith("INVITE") && pending.toString().contains("Type: file")) {
                    invite = pending.toString();
                }
            }
        }
        String callId = between(invite, "Call-ID: ", "\r\n");
        // The incoming invite reuses the outgoing body after the blank line and prefixes the
        // Call-ID with "in-", so the two sessions do not share an id. From names the other number,
        // under whose row the received file is recorded.
        provider.onPacketReceived(new ByteArray("INVITE sip:8801700000002 SIP/2.0\r\nFrom: 8801700000001\r\nTo: 8801700000002\r\n"
                + "Call-ID: in-" + callId + "\r\nCSeq: 1 INVITE\r\nType: file\r\nRelay: " + relay + "\r\n\r\n"
                + invite.substring(invite.indexOf("\r\n\r\n") + 4)), null);
        // The pause gives the receiving side time to start before the sender is told to go ahead.
        Thread.sleep(300);
        // The 200 OK echoes the original Call-ID and CSeq so the provider can match it to its
        // pending invite, and names the same relay.
        provider.onPacketReceived(new ByteArray("SIP/2.0 200 OK\r\nCall-ID: " + callId + "\r\nCSeq: "
                + between(invite, "CSeq: ", "\r\n") + "\r\nRelay: " + relay + "\r\n\r\n"), null);

        // Up to 300 polls at 50 ms, about 15 seconds, until both rows report 200.
        for (int i = 0; i < 300 && (status("8801700000001") != 200 || status("8801700000002") != 200); i++) {
            Thread.sleep(50);
        }
        assertEquals(200, status("8801700000001"));
        assertEquals(200, status("8801700000002"));
        try (Cursor cursor = DialerDatabase.getInstance(app).getMessagesByNumber("8801700000001")) {
            cursor.moveToFirst();
            // The receiving row's filepath must point at a copy whose bytes equal the original
            // exactly.
            assertArrayEquals(content, Files.readAllBytes(new File(cursor.getString(cursor.getColumnIndex("filepath"))).toPath()));
        }
        dialer.destroy();
    }

    @Test
    public void aFileOfWholeSegmentsEndsOnAFullSegmentThatItsTrackerWalks() {
        // The expected values fit segments of at most 32768 one-KiB chunks: 64 MiB makes exactly
        // two full segments, and one byte past 32 MiB spills into a second segment of a single
        // chunk.
        assertArrayEquals(new int[]{32768, 32768}, AbstractTransfer.computeSegments(64L * 1024 * 1024));
        assertArrayEquals(new int[]{32768, 1}, AbstractTransfer.computeSegments(32L * 1024 * 1024 + 1));
        // A tracker built for a full 32768-chunk segment is reset to a single entry; the expected
        // values pin its head at 0 and its first cursor at -2.
        SequenceTracker tracker = new SequenceTracker(0, 32768);
        tracker.reset(1, 1);
        tracker.resetCursor();
        assertEquals(0, tracker.getHead());
        assertEquals(-2, tracker.nextCursor());
    }
}
