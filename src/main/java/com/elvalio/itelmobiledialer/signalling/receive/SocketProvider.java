package com.elvalio.itelmobiledialer.signalling.receive;

//interface for 2 types, one raw socket, other pseudo socket
public interface SocketProvider {
}
