/*
 * Shared base for a UDP file transfer that splits a file into 1024-byte chunks grouped into
 * segments of up to 32768 chunks. Subclasses call computeSegments once to size every segment and
 * use segmentOf to map a chunk sequence to its segment. They track progress through currentSegment
 * and window, and send packets through send on a socket they create themselves. Calling stop
 * clears running, which asks the worker loop to end.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import app.logging.AppLogger;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public abstract class AbstractTransfer {

    /**
     * Chunks per segment; must equal SequenceTracker.SEGMENT_SIZE, since both classes map a
     * sequence number to a segment by dividing by it.
     */
    protected static double segmentSize = 32768d;
    public volatile boolean running = true;
    protected String fileName;
    protected File file;
    protected SequenceTracker window;
    protected DatagramPacket sendPacket;
    protected DatagramPacket receivePacket;
    protected DatagramSocket socket;
    protected int[] segmentSizes;
    /**
     * Index of the segment being received; volatile because the receive thread advances it.
     */
    protected volatile int currentSegment = 0;
    protected int port;
    protected InetSocketAddress remoteAddress;

    protected static double getChunkCount(long file_size) {
        // Rounds up to whole 1024-byte chunks, so 2500 bytes gives 3; an empty file still counts
        // as one chunk, so there is always at least one segment.
        double chunks = Math.ceil(file_size / 1024.0);
        if (chunks == 0) chunks = 1;
        return chunks;
    }

    protected static int[] computeSegments(long file_size) {

        AppLogger.debug("Length " + file_size);

        double chunks = getChunkCount(file_size);

        AppLogger.debug("Number of total chunks " + chunks);

        double sgs = Math.ceil(chunks / segmentSize);
        if (sgs == 0) sgs = 1;

        int segments = (int) sgs;

        int[] ret = new int[segments];

        for (int i = 0; i < segments; i++) {

            if (i == segments - 1) {

                // The last segment takes the remainder, e.g. 40,000,000 bytes is 39063 chunks,
                // giving 2 segments sized 32768 and 39063 - 32768 = 6295.
                ret[i] = (int) (chunks - i * segmentSize);

            } else {
                ret[i] = (int) segmentSize;
            }

            AppLogger.debug("segment number : " + i + "  segment size : " + ret[i]);
        }

        return ret;

    }

    /**
     * Integer division by the segment size, e.g. sequence 40000 falls in segment 1.
     */
    protected static int segmentOf(int seq) {
        return (int) (seq / segmentSize);
    }

    /**
     * Skips with a warning when the packet or socket is null; I/O errors are logged and swallowed,
     * so callers never see a failed send.
     */
    protected final void send(DatagramPacket break_manager) {
        if (break_manager != null && this.socket != null) {
            try {
                AppLogger.info("Local Socket:" + socket.getLocalSocketAddress() + " & Remote Address: " + break_manager.getSocketAddress().toString() + " PacketLength: " + break_manager.getLength());
                if (this.socket != null) {
                    this.socket.send(break_manager);
                } else {
                    AppLogger.error("Socket  null");
                }
            } catch (IOException e) {
                AppLogger.error("Exeption in sendData " + e);
                AppLogger.logException(e);
            }
        } else {
            AppLogger.warn("sendData: packet is null || mSocket is null");
        }
    }

    public void stop() {
        this.running = false;
    }

}
