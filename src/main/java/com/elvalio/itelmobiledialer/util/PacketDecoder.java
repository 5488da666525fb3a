package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.builder.SecureChannel;

/**
 * Decodes a TCP signalling payload sent with the encoding extension "101": the channel mask,
 * undone in place.
 */
public final class PacketDecoder {
    private PacketDecoder() {
    }

    /** Decodes length bytes from offset in place and returns the decoded length. */
    public static int decode(byte[] data, int offset, int length) {
        SecureChannel.mask(data, offset, length);
        return length;
    }
}
