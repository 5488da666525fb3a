package com.elvalio.itelmobiledialer.tls;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A TCP socket that carries signalling in records shaped like TLS application data: type 0x17,
 * version 3.3, a two-byte length, then the payload.
 */
public class PseudoTlsSocket {
    private static final int HEADER = 5;
    private final Socket socket = new Socket();
    protected String tag = getClass().getSimpleName();

    public void connect(InetSocketAddress address, int timeout) throws IOException {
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

    public boolean isTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    public void enableTcpNoDelay() throws SocketException {
        socket.setTcpNoDelay(true);
    }

    /** Sends length bytes from offset as one record. */
    public synchronized void sendData(byte[] data, int offset, int length) throws IOException {
        byte[] record = new byte[HEADER + length];
        record[0] = 0x17;
        record[1] = 3;
        record[2] = 3;
        record[3] = (byte) (length >> 8);
        record[4] = (byte) length;
        System.arraycopy(data, offset, record, HEADER, length);
        write(record);
    }

    protected void write(byte[] frame) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(frame);
        out.flush();
    }

    /** Reads one record's payload into buffer and returns its length. */
    public int readRecord(byte[] buffer) throws IOException {
        byte[] header = readHeader(HEADER);
        int length = (header[3] & 0xff) << 8 | header[4] & 0xff;
        return readPayload(length, buffer);
    }

    protected byte[] readHeader(int size) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[size];
        try {
            in.readFully(header);
        } catch (java.io.EOFException e) {
            throw new SocketException("connection closed by peer");
        }
        return header;
    }

    /** Reads a payload of length bytes and keeps what fits in buffer; returns the bytes kept. */
    protected int readPayload(int length, byte[] buffer) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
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
