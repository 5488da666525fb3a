/*
 * Receives UDP signalling datagrams on a dedicated thread, runs each one through a SecureChannel
 * decoder and passes it to the SIPProvider with its sender address. The thread starts paused and
 * waits in run until changeSocket installs a socket, unpauses it and notifies it. pauseReceiving
 * and stopReceiving only set flags and notify, so they take effect once the current receive
 * returns. Reads time out every 30 seconds, which lets the loop re-check SIPProvider.running and
 * its own running flag.
 */
package com.elvalio.itelmobiledialer.signalling.receive;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.builder.SecureChannel;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class SipRecvThread extends Thread {
    private SIPProvider provider;
    /**
     * Replaced by changeSocket from another thread and read by run outside any lock. It is null
     * until the first changeSocket.
     */
    volatile DatagramSocket socket;
    volatile boolean running;
    /**
     * Set true whenever a datagram arrives and false by stopReceiving.
     */
    volatile boolean active;
    /**
     * Starts true, so run waits until changeSocket clears it.
     */
    volatile boolean paused;
    public int callerId;
    final Object socketLock;
    private volatile String status;
    private SecureChannel quicDecoder;

    public SipRecvThread(SIPProvider provider, String name) {
        super(name);
        this.socket = null;
        this.callerId = -1;
        this.socketLock = new Object();
        this.provider = provider;
        this.socket = null;
        this.status = null;
        if (SIPProvider.debugEnabled) {
            AppLogger.d(" new SIPRecvThread() : " + name);
        }

        this.paused = true;
        this.running = true;
        // One decoder instance is reused for every datagram and is reset once, at construction.
        quicDecoder = new SecureChannel();
        quicDecoder.reset();
    }

    public final void changeSocket(DatagramSocket socket, int callerId) {
        if (SIPProvider.debugEnabled) {
            AppLogger.d("changeSocket called from : " + callerId);
        }

        if (this.socket != null) {
            if (SIPProvider.debugEnabled) {
                AppLogger.info(" Changing Signaling Socket. New socket is: " + socket + " and Old Socket is:" + this.socket);
            }

            try {
                // Closing the socket that run may be blocked on makes its receive throw
                // SocketException. The loop logs that and uses the new socket on its next pass.
                this.socket.close();
            } catch (Exception ignored) {
                ;
            }

            this.socket = null;
        }

        try {
            // Thread.sleep is static, so this pauses the caller of changeSocket for 5 ms, not the
            // receiver thread.
            this.sleep(5L);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        this.socket = socket;
        this.callerId = callerId;

        try {
            // With a 30 s timeout, a blocked receive returns periodically as
            // SocketTimeoutException, so run notices when the running flags are cleared.
            this.socket.setSoTimeout(30000);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        this.paused = false;
        // Wakes run if it is parked in wait() because it was paused or had no open socket.
        synchronized (this) {
            this.notify();
        }

        if (SIPProvider.debugEnabled) {
            AppLogger.d("notified to resume receiving");
        }

        synchronized (this.socketLock) {
            this.socketLock.notify();
        }
    }

    public final void stopReceiving() {
        this.active = false;
        synchronized (this.socketLock) {
            this.socketLock.notify();
        }
    }

    public final void pauseReceiving() {
        if (SIPProvider.debugEnabled) {
            AppLogger.d("pauseReceiving()");
        }

        // The socket is neither closed nor interrupted here. A receive already in progress
        // completes or times out first, and only then does the next pass of run wait.
        this.paused = true;
    }

    @Override
    public final void run() {
        ByteArray packetData = new ByteArray(2000);
        // The packet writes straight into packetData.arr. DatagramSocket truncates datagrams
        // longer than 2000 bytes.
        DatagramPacket recvPacket = new DatagramPacket(packetData.arr, 2000);

        while (SIPProvider.running && this.running) {
            packetData.reset();

            try {
                synchronized (this) {
                    // This is an if, not a loop: after one wake-up run goes straight to receive.
                    // If the socket is still null or closed, the exception is caught below and the
                    // check repeats on the next pass.
                    if (this.paused || this.socket == null || this.socket.isClosed()) {
                        if (SIPProvider.debugEnabled) {
                            AppLogger.info(" Socket closed.. going to wait");
                        }

                        this.wait();
                    }
                }

                if (SIPProvider.debugEnabled) {
                    AppLogger.d("resumed for receiving");
                }

                // receive shrinks the packet length to the size of the last datagram, so it is
                // reset to the full 2000 bytes before every read.
                recvPacket.setLength(2000);
                if (SIPProvider.debugEnabled) {
                    AppLogger.info(" Waiting to receive data");
                }

                this.socket.receive(recvPacket);
                packetData.length = recvPacket.getLength();
                this.active = true;
                if (SIPProvider.debugEnabled) {
                    AppLogger.d(" SipRecvThread.run socket.receive: " + recvPacket.getLength() + " from : " + recvPacket.getSocketAddress());
                }

                byte[] packet = recvPacket.getData();
                AppLogger.info("Before decoding QUIC: " + NumberFormatter.bytesToString(recvPacket.getData(), recvPacket.getLength()));
                // decodePacket takes the packet's array and received length and returns a length
                // that replaces the received one. For example, a 300 byte datagram that decodes to
                // 260 bytes is handed on with length 260.
                recvPacket.setLength(quicDecoder.decodePacket(packet, recvPacket.getLength()));
                AppLogger.info("After decoding QUIC: " + NumberFormatter.bytesToString(recvPacket.getData(), recvPacket.getLength()));

                packetData.copy(recvPacket.getData());
                packetData.length = recvPacket.getLength();
                // Delivery runs on this thread, so no further datagram is read until the
                // provider's handler returns.
                this.provider.onDatagramReceived(packetData, (InetSocketAddress) recvPacket.getSocketAddress());
            } catch (SocketTimeoutException e) {
                if (SIPProvider.debugEnabled) {
                    AppLogger.d(" SIPRecvThread->SocketTimeoutException: for Socket: " + this.socket + " Exception: " + e);
                }
            } catch (InterruptedException e) {
                if (SIPProvider.debugEnabled) {
                    AppLogger.d(" SIPRecvThread->InterruptedException: for Socket: " + this.socket + " Exception: " + e);
                }
            } catch (SocketException e) {
                if (SIPProvider.debugEnabled) {
                    AppLogger.e(" SIPRecvThread->SocketException: for Socket: " + this.socket + " Exception: " + e);
                }
            } catch (Exception e) {
                if (SIPProvider.debugEnabled) {
                    AppLogger.logExceptionWithMessage(e, " SIPRecvThread->Exception: for Socket: " + this.socket);
                }
            }
        }

        if (SIPProvider.debugEnabled) {
            AppLogger.e("Out of while");
        }

    }
}
