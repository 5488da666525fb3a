package com.elvalio.itelmobiledialer.signalling.builder;

import java.util.Random;

/**
 * The UDP signalling channel ("QUIC" in the logs): a client hello opens it, then every payload is
 * masked in place with the channel key, in both directions.
 */
public final class SecureChannel {
    public static final byte[] HELLO_TAG = {'C', 'H', 'L', 'O'};
    private static final byte[] KEY = {0x51, 0x55, 0x49, 0x43, 0x2d, 0x73, 0x69, 0x67};

    private final Random random = new Random();
    private final byte[] connectionId = new byte[8];

    /** Starts a new connection, so the next hello carries a new connection id. */
    public void reset() {
        random.nextBytes(connectionId);
    }

    /** Writes the client hello (tag and connection id) into buffer and returns its size. */
    public int buildRequest(byte[] buffer) {
        System.arraycopy(HELLO_TAG, 0, buffer, 0, HELLO_TAG.length);
        System.arraycopy(connectionId, 0, buffer, HELLO_TAG.length, connectionId.length);
        return HELLO_TAG.length + connectionId.length;
    }

    /** Masks length bytes of data from offset in place; returns the length to send. */
    public int encodePacket(byte[] data, int offset, int length) {
        mask(data, offset, length);
        return length;
    }

    /** Unmasks a received packet in place; a hello carries no payload and gives 0. */
    public int decodePacket(byte[] data, int length) {
        if (isHello(data, length)) {
            return 0;
        }
        mask(data, 0, length);
        return length;
    }

    public static boolean isHello(byte[] data, int length) {
        if (length < HELLO_TAG.length) {
            return false;
        }
        for (int i = 0; i < HELLO_TAG.length; i++) {
            if (data[i] != HELLO_TAG[i]) {
                return false;
            }
        }
        return true;
    }

    public static void mask(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            data[offset + i] ^= KEY[i % KEY.length];
        }
    }
}
