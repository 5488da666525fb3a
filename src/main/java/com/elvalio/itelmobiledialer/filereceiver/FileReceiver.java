/*
 * Receives one file over UDP from a given remote address and writes it to a local file, chunk by
 * chunk. start binds a socket on a background thread and launches PacketReceiver. It also starts a
 * keep-alive that sends a two-byte packet every 50 ms until the first datagram arrives or 5
 * seconds pass. PacketReceiver decodes data packets, writes each payload at its chunk offset,
 * acknowledges chunks in batches of up to ten and confirms each completed segment. It moves to the
 * next segment when the sender confirms it, and its finally block reports to the listener and
 * closes the file and socket.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import android.os.Environment;

import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import app.logging.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

public final class FileReceiver extends AbstractTransfer {

    /**
     * Receive buffer size; DatagramSocket.receive truncates any datagram longer than this.
     */
    private static int maxPacketSize = 1280;
    public boolean completed = false;
    private FileReceiveListener listener;
    private long fileSize;
    /**
     * Counts distinct chunks received, not bytes; updateProgress divides it by the chunk count.
     */
    private double bytesReceived = 0;
    private int lastProgress = 0;
    private Thread receiverThread = null;
    /**
     * Two-byte payload sent by the keep-alive thread and on each receive timeout.
     */
    private byte[] emptyBuffer = {0, 0};
    private byte[] ackBuffer = new byte[1400];
    /**
     * Consecutive one-second receive timeouts; reaching 30 ends the loop and reports failure.
     */
    private int timeoutCount = 0;
    /**
     * Gates the keep-alive loop; cancelTimer clears it on the first received datagram or after 5
     * seconds.
     */
    private volatile boolean receiving = true;
    private Timer timeoutTimer = null;

    /**
     * Started from startTimers; send skips while the socket is still null, and each loop pauses 50
     * ms.
     */
    private Thread keepAliveThread = new Thread(new Runnable() {

        @Override
        public void run() {

            while (receiving) {
                try {
                    send(receivePacket);
                    Thread.sleep(50);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }

    });

    public FileReceiver(FileInfo info, int port, InetSocketAddress address,
                        FileReceiveListener listener) {

        this.listener = listener;

        // Parses the size as an int, so a non-numeric value or a size above Integer.MAX_VALUE
        // throws here, and the receiver is never created.
        fileSize = Integer.parseInt(info.getSize());
        fileName = info.getName();
        // Falls back to the external storage root when the received directory does not exist as a
        // directory.
        File dir = ProfilePictureManager.getReceivedDirectory();
        if (dir.isDirectory()) {
            file = resolveInside(dir, info.getName());
        } else {
            file = resolveInside(Environment.getExternalStorageDirectory(),
                    info.getName());
        }

        AppLogger.debug("Receiving file path: " + file.getAbsolutePath());

        this.port = port;
        this.remoteAddress = address;

        receivePacket = new DatagramPacket(emptyBuffer, emptyBuffer.length);
        receivePacket.setSocketAddress(remoteAddress);

        sendPacket = new DatagramPacket(ackBuffer, ackBuffer.length);

        segmentSizes = computeSegments(fileSize);
        // The tracker is sized for segment 0, which is the largest, so later resets to smaller
        // segments fit its slot array.
        window = new SequenceTracker(currentSegment,
                segmentSizes[currentSegment]);

        AppLogger.debug("filereceiver bound port " + port + " dest address " + address);
    }

    /**
     * Keeps name only if its canonical path lies under dir's canonical path plus a separator;
     * otherwise, or if canonicalisation fails, it uses just the last path component of name inside
     * dir, so a/../../x.jpg becomes x.jpg.
     */
    private static File resolveInside(File dir, String name) {
        File candidate = new File(dir, name);
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (candidate.getCanonicalPath().startsWith(base)) return candidate;
        } catch (IOException e) {
            AppLogger.logException(e);
        }
        return new File(dir, new File(name).getName());
    }

    public final String getFilePath() {
        if (file != null) return file.getAbsolutePath();
        else return null;
    }

    public final void updateProgress() {
        double chunks = getChunkCount(fileSize);

        // Example: 3 of 8 chunks gives ceil(37.5) = 38 percent; lastProgress moves only in steps
        // of more than 5 points, or on reaching 100.
        double progress = Math.ceil((bytesReceived / chunks) * 100);

        AppLogger.debug("progress percentage " + progress);

        if (((progress - lastProgress) > 5) || (progress == 100)) {
            lastProgress = (int) progress;
        }
    }

    public final void start() {
        new Thread(new Runnable() {
            public void run() {

                try {
                    AppLogger.debug("Creating and connecting socket");

                    DatagramSocket temp = null;
                    int attemptCount = 0;
                    // Tries consecutive ports from 30000 plus nextRandom() modulo 1000 until one
                    // binds; the loop has no attempt limit.
                    int startingPort = (30000 + (NumberFormatter.nextRandom() % (1000)));
                    while (temp == null) {
                        try {
                            temp = new DatagramSocket(startingPort + attemptCount++);
                            // The one-second timeout makes receive return regularly, so the loop
                            // can check running and count timeouts.
                            temp.setSoTimeout(1000);
                        } catch (Exception e) {
                            AppLogger.logException(e);
                        }
                    }
                    // The socket is set before startTimers, so the keep-alive sends are not
                    // skipped because of a null socket.
                    socket = temp;


                    AppLogger.info("Socket Created at : " + socket.getLocalSocketAddress().toString());


                    startTimers();

                    receiverThread = new Thread(new PacketReceiver(file));
                    receiverThread.start();

                } catch (Exception e) {
                    AppLogger.error("Socket exeption inside Start receiving function");
                    AppLogger.logException(e);
                }
            }
        }).start();
    }

    /**
     * Clears running and interrupts the receiver thread; the loop notices within one receive
     * timeout, and its finally block then closes the socket.
     */
    @Override
    public final void stop() {
        super.stop();
        this.running = false;
        if (receiverThread != null) receiverThread.interrupt();
    }

    /**
     * Starts the keep-alive and a one-shot timer that clears receiving after 5 seconds;
     * keepAliveThread can be started only once, so this must run once per receiver.
     */
    private void startTimers() {

        receiving = true;
        keepAliveThread.start();


        timeoutTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                cancelTimer();
            }
        };

        timeoutTimer.schedule(timerTask, 5000);


    }

    private void cancelTimer() {
        receiving = false;


        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Runs the receive loop on its own thread and owns the destination file handle.
     */
    private final class PacketReceiver implements Runnable {

        private File file;
        private RandomAccessFile randFile;
        /**
         * Position in the ten-entry ack batch; wraps to 0 after each batch of ten.
         */
        private int chunkIndex = 0;

        private int[] array = new int[10];

        public PacketReceiver(File file) {
            this.file = file;

            try {
                // Opens or creates the file for random-access writes; on failure randFile stays
                // null, and run stops on its first iteration.
                randFile = new RandomAccessFile(file, "rw");

            } catch (Exception e) {
                AppLogger.warn("Could not create destination file : " + e.getMessage());
                AppLogger.logException(e);
            }
        }

        @Override
        public final void run() {

            byte[] buffer = new byte[maxPacketSize];
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

            int last_seen_segment = 0;

            try {
                // Ends when running is cleared (by stop or by the final segment confirmation),
                // after 30 consecutive timeouts, or through a break.
                while (running && timeoutCount < 30) {

                    if (randFile == null) {

                        if (completed) listener.onReceived();

                        cancelTimer();

                        AppLogger.debug("mRandDestFile is null. Stopping file receiving.");
                        break;
                    }

                    // Resets the tracker once per segment change, after a confirmation has
                    // advanced currentSegment past the last segment seen.
                    if (last_seen_segment < currentSegment && currentSegment < segmentSizes.length) {

                        window.reset(currentSegment, segmentSizes[currentSegment]);

                        last_seen_segment = currentSegment;
                    }

                    try {
                        AppLogger.debug("Waiting for receiving data");
                        socket.receive(dp);
                        // Any datagram ends the keep-alive and resets the timeout streak.
                        cancelTimer();
                        timeoutCount = 0;
                    } catch (SocketTimeoutException e) {
                        try {
                            timeoutCount++;

                            // On timeout, resends the two-byte packet to the remote address and
                            // waits again.
                            send(receivePacket);
                        } catch (Exception e1) {
                            AppLogger.logException(e1);
                        }
                        AppLogger.error("FileReceiver sending dummy data - " + e.getMessage());
                        continue;
                    } catch (IOException ioe) {

                        AppLogger.logException(ioe);


                        AppLogger.error("FileReceiver PacketReceiver Socket receive function - " + ioe.getMessage());
                        continue;
                    }

                    data chunk = null;

                    // Type and length come from the datagram header; only types 1 and 6 are
                    // handled, and others are ignored.
                    int type = PacketDecoder.getPayloadType(dp.getData());
                    int length = PacketDecoder.getPayloadLength(dp.getData());

                    // check the type of the received packet

                    switch (type) {

                        case 1: // data chunk

                            if (currentSegment < segmentSizes.length) {

                                chunk = PacketDecoder.parseDataPacket(length, dp.getData());

                                // Chunks from another segment are neither recorded nor written,
                                // but the completion check below still runs.
                                if (currentSegment == segmentOf(chunk.sequence)) {

                                    array[chunkIndex] = chunk.sequence;

                                    // The tenth chunk of a batch triggers an ack carrying all ten
                                    // stored sequences.
                                    if (chunkIndex == 9) {
                                        try {
                                            byte[] result = PacketEncoder.buildAckDataPacket(array, 10);

                                            sendPacket.setData(result);

                                            sendPacket.setLength(result.length);

                                            sendPacket.setSocketAddress(remoteAddress);

                                            send(sendPacket);

                                        } catch (Exception e) {
                                            AppLogger.logException(e);
                                        }
                                    } else if (window.getPendingCount() <= chunkIndex + 1) {

                                        // When no more than chunkIndex+1 chunks are still pending
                                        // (counted before this chunk is marked), a partial ack of
                                        // the first chunkIndex+1 entries goes out, so the end of a
                                        // segment is acknowledged without waiting for ten; e.g.
                                        // pending 3 at chunkIndex 2 acks 3 sequences.
                                        try {

                                            byte[] result = PacketEncoder.buildAckDataPacket(array, chunkIndex + 1);

                                            sendPacket.setData(result);

                                            sendPacket.setLength(result.length);

                                            sendPacket.setSocketAddress(remoteAddress);

                                            send(sendPacket);

                                        } catch (Exception e) {
                                            AppLogger.logException(e);
                                        }
                                    }

                                    chunkIndex = (chunkIndex + 1) % 10;

                                    // Only the first copy of a chunk updates the tracker and
                                    // progress; duplicates are still written to the file again.
                                    if (!window.isReceived(chunk.sequence)) {
                                        window.markReceived(chunk.sequence);
                                        bytesReceived += 1;
                                        updateProgress();
                                    }

                                    try {

                                        if (randFile != null) {
                                            // Each chunk occupies 1024 bytes at offset
                                            // sequence*1024, matching the chunk size in
                                            // getChunkCount.
                                            randFile.seek(chunk.sequence * 1024);
                                            randFile.write(chunk.payload);
                                        }

                                    } catch (Exception e1) {
                                        AppLogger.logException(e1);
                                        AppLogger.error("Unable to write file " + e1.getMessage());
                                    }

                                }

                                // Once every chunk of the current segment is in, it is confirmed
                                // with the sequence of its last chunk, e.g. segment 1 of size 6295
                                // gives 32768 + 6295 - 1 = 39062.
                                if (window.getPendingCount() == 0) {// finished
                                    // receiving
                                    // segment

                                    int ack_seq = (int) (currentSegment * segmentSize)
                                            + segmentSizes[currentSegment] - 1;

                                    try {
                                        byte[] result = PacketEncoder.buildConfirmationPacket(ack_seq);

                                        sendPacket.setData(result);

                                        sendPacket.setLength(result.length);

                                        sendPacket.setSocketAddress(remoteAddress);

                                        send(sendPacket);

                                    } catch (Exception e) {
                                        AppLogger.logException(e);
                                    }


                                    // On the last segment, currentSegment is not advanced here;
                                    // completed is set and the confirmation is resent three more
                                    // times after 20, 40 and 80 ms pauses.
                                    if (currentSegment == segmentSizes.length - 1) {
                                        // last segment of the file - do not
                                        // increase currentSegment

                                        try {

                                            completed = true;

                                            Thread.sleep(20);

                                            send(sendPacket);

                                            Thread.sleep(40);

                                            send(sendPacket);

                                            Thread.sleep(80);

                                            send(sendPacket);

                                        } catch (Exception e) {
                                            AppLogger.logException(e);
                                        }

                                    }
                                }

                            }


                            break;

                        // The sender's confirmation of a segment: if it names the current segment,
                        // move to the next one; past the last segment the transfer is complete and
                        // the loop stops.
                        case 6: // segment confirmation

                            int ack_sequence = PacketDecoder.parseAckConfirmationPacket(length, dp.getData());

                            int segment = segmentOf(ack_sequence);

                            if (segment == currentSegment) {
                                currentSegment++;
                                if (currentSegment > segmentSizes.length - 1) {
                                    // the end of file

                                    AppLogger.debug("File receive complete");

                                    completed = true;
                                    running = false;

                                }

                                break;

                            }

                            break;
                    }


                }
            } catch (Exception e) {
                AppLogger.error("Exception inside while loop of receive : " + e.getMessage());
                AppLogger.logException(e);
            } finally {

                try {
                    // Success takes precedence; a loop ended by stop with neither completion nor
                    // 30 timeouts reports nothing.
                    if (completed) {
                        listener.onReceived();
                    } else if (timeoutCount >= 30) {
                        listener.onFailed();
                    }

                    if (null != randFile) randFile.close();


                    // Nulling the socket makes later send calls, including the keep-alive's, skip
                    // instead of using a closed socket.
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }


                    AppLogger.info("File receiver thread stopped");
                } catch (IOException e) {
                    AppLogger.logException(e);
                }
            }

        }
    }


    /**
     * One decoded data packet; sequence selects the chunk, and payload is written at that chunk's
     * offset.
     */
    public static final class data {
        public int sequence;
        public byte[] payload;
        public String md5;
        public String error;

        public data() {
            this.sequence = 0;
            this.error = null;
        }
    }

    /**
     * Callbacks invoked on the receive thread when its loop ends.
     */
    public interface FileReceiveListener {
        public void onReceived();

        public void onFailed();
    }
}
