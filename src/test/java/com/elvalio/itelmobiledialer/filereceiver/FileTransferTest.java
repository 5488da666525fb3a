package com.elvalio.itelmobiledialer.filereceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        DialerDatabase.getInstance(app).close();
    }

    /**
     * Stands where the switch's media relay stands: the receiver's hole-punching packets tell it
     * one side, the first other packet the other side, and each packet goes on to the other side.
     */
    private static DatagramSocket startRelay() throws Exception {
        DatagramSocket relay = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            SocketAddress receiver = null;
            SocketAddress sender = null;
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    relay.receive(packet);
                    SocketAddress from = packet.getSocketAddress();
                    if (receiver == null) {
                        receiver = from;
                    } else if (sender == null && !from.equals(receiver)) {
                        sender = from;
                    }
                    SocketAddress to = from.equals(receiver) ? sender : receiver;
                    if (to != null) {
                        relay.send(new DatagramPacket(packet.getData(), packet.getLength(), to));
                    }
                }
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return relay;
    }

    private int status(String number) {
        try (Cursor cursor = DialerDatabase.getInstance(app).getMessagesByNumber(number)) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("deliverystatus")) : 0;
        }
    }

    @Test
    public void aFileSentToANumberArrivesWholeAndBothRowsAreMarked() throws Exception {
        byte[] content = new byte[70 * 1024 + 300];
        new Random(7).nextBytes(content);
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), content);
        DatagramSocket relay = startRelay();
        InetSocketAddress relayAddress = new InetSocketAddress("127.0.0.1", relay.getLocalPort());
        SIPProvider provider = new SIPProvider(app);

        FileInfo sent = new FileInfo(photo.getAbsolutePath());
        FileReceiveManager receiving = new FileReceiveManager(provider);
        receiving.startReceiving(new FileInfo(new ByteArray("a=file-selector:name:\"" + sent.getName() + "\" type:"
                + sent.getType() + " size:" + sent.getSize() + " hash:md5:" + sent.getHashKey()
                + "\r\na=file-disposition:attachment\r\na=chunk-size:1024\r\na=zipped:false\r\n")),
                0, relayAddress, "8801700000001", "in-call");
        Thread.sleep(300);

        FileSendQueue sending = new FileSendQueue(provider);
        sending.enqueueFile("8801700000002", photo.getAbsolutePath());
        String callId = null;
        for (int i = 0; i < 100 && (callId == null || callId.isEmpty()); i++) {
            Thread.sleep(20);
            callId = sending.getActiveCallId();
        }
        sending.startFileSending(0, relayAddress, photo.getAbsolutePath(), "8801700000002", callId);

        for (int i = 0; i < 300 && (status("8801700000001") != 200 || status("8801700000002") != 200); i++) {
            Thread.sleep(50);
        }
        assertEquals(200, status("8801700000001"));
        assertEquals(200, status("8801700000002"));
        try (Cursor cursor = DialerDatabase.getInstance(app).getMessagesByNumber("8801700000001")) {
            cursor.moveToFirst();
            assertArrayEquals(content, Files.readAllBytes(new File(cursor.getString(cursor.getColumnIndex("filepath"))).toPath()));
        }
        sending.stopThread();
        relay.close();
    }
}
