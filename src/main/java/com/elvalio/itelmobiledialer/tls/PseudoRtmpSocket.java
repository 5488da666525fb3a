package com.elvalio.itelmobiledialer.tls;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A TCP socket that carries signalling in frames shaped like RTMP chunks: a one-byte basic header
 * (chunk stream 3), a three-byte timestamp, a three-byte length, message type 0x12 and a four-byte
 * stream id, then the payload.
 */
public class PseudoRtmpSocket {
    private static final int HEADER = 12;
    private final Socket socket = new Socket();
    private final long started = System.currentTimeMillis();
    private String tag;

    public void connect(InetSocketAddress address, int timeout, String tag) throws IOException {
        this.tag = tag;
        socket.connect(address, timeout);
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() throws IOException {
        socket.close();
    }

    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    public void setTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public boolean isNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    public void enableNoDelay() throws SocketException {
        socket.setTcpNoDelay(true);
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
        OutputStream out = socket.getOutputStream();
        out.write(frame);
        out.flush();
    }

    /** Reads one frame's payload into buffer and returns its length. */
    public int readFrame(byte[] buffer) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[HEADER];
        try {
            in.readFully(header);
        } catch (java.io.EOFException e) {
            throw new SocketException("connection closed by peer");
        }
        int length = (header[4] & 0xff) << 16 | (header[5] & 0xff) << 8 | header[6] & 0xff;
        byte[] payload = new byte[length];
        in.readFully(payload);
        int kept = Math.min(length, buffer.length);
        System.arraycopy(payload, 0, buffer, 0, kept);
        return kept;
    }

    @Override
    public String toString() {
        return tag + " " + socket;
    }
}
