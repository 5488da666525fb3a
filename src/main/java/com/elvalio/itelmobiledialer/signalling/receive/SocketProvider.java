package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;

//interface for 2 types, one raw socket, other pseudo socket
public interface SocketProvider {
    void send(ByteArray ba) throws IOException;

    default Object createSocket() throws IOException {
        return null;
    }

    default boolean isPaused() {
        return false;
    }
}
