package com.elvalio.itelmobiledialer.tls;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * A TCP socket that carries signalling in frames shaped like RTMP chunks: a one-byte basic header
 * (chunk stream 3), a three-byte timestamp, a three-byte length, message type 0x12 and a four-byte
 * stream id, then the payload.
 */
public class PseudoRtmpSocket extends PseudoTlsSocket {
    private static final int HEADER = 12;
    private final long started = System.currentTimeMillis();

    public void connect(InetSocketAddress address, int timeout, String tag) throws IOException {
        this.tag = tag;
        connect(address, timeout);
    }

    public boolean isNoDelay() throws SocketException {
        return isTcpNoDelay();
    }

    public void enableNoDelay() throws SocketException {
        enableTcpNoDelay();
    }

    /** Sends length bytes from offset as one frame. */
    public synchronized void writeMessage(byte[] data, int offset, int length) throws IOException {
        int time = (int) (System.currentTimeMillis() - started);
        byte[] frame = new byte[HEADER + length];
        frame[0] = 3;
        frame[1] = (byte) (time >> 16);
        frame[2] = (byte) (time >> 8);
        frame[3] = (byte) time;
        frame[4] = (byte) (length >> 16);
        frame[5] = (byte) (length >> 8);
        frame[6] = (byte) length;
        frame[7] = 0x12;
        System.arraycopy(data, offset, frame, HEADER, length);
        write(frame);
    }

    /** Reads one frame's payload into buffer and returns its length. */
    public int readFrame(byte[] buffer) throws IOException {
        byte[] header = readHeader(HEADER);
        int length = (header[4] & 0xff) << 16 | (header[5] & 0xff) << 8 | header[6] & 0xff;
        return readPayload(length, buffer);
    }
}
