package com.elvalio.itelmobiledialer.signalling.receive;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoRtmpSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Reads frames from a PseudoRtmpSocket and forwards each to the provider. It uses the same
 * pause-and-wait scheme as the datagram receiver.
 */
public final class SipRecvThreadRtmp extends Thread {
    volatile PseudoRtmpSocket socket;
    /**
     * Unlike paused, this is not volatile. stopReceiving therefore also closes the socket and
     * interrupts so that run() leaves its blocking call.
     */
    boolean running;
    volatile boolean paused;
    String name;
    private SIPProvider provider;
    public int callerId;

    public SipRecvThreadRtmp(SIPProvider provider, String name) {
        super(name);
        this.socket = null;
        this.name = "";
        this.callerId = -1;
        this.provider = provider;
        AppLogger.d(" new SIPRecvThreadTLS() : " + name);
        this.paused = true;
        this.name = name;
        this.running = true;
    }

    public final void changeSocket(PseudoRtmpSocket socket, int callerId) {
        AppLogger.d("changeSocket called from : " + callerId);
        // The old socket is closed, but the field keeps pointing at it until the new one is
        // assigned below.
        if (this.socket != null) {
            if (SIPProvider.debugEnabled) {
                AppLogger.info(" Changing Signaling Socket. New socket is: " + socket + " and Old Socket is:" + this.socket);
            }

            try {
                this.socket.close();
            } catch (Exception ignored) {
                ;
            }
        }

        try {
            this.sleep(5L);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        this.socket = socket;
        this.callerId = callerId;

        try {
            this.socket.setTimeout(30000);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        this.paused = false;
        // interrupt ends a wait in run() with InterruptedException. The notify covers a thread
        // that is already waiting, so either way the next pass sees the new socket.
        this.interrupt();
        synchronized (this) {
            this.notify();
        }
    }

    public final void pauseReceiving() {
        AppLogger.d("pauseReceiving()");
        this.paused = true;
    }

    /**
     * A null socket makes close throw, which is only logged. The 100 ms sleep runs on the calling
     * thread.
     */
    public final void stopReceiving() {
        this.running = false;

        try {
            this.socket.close();
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        this.interrupt();

        try {
            this.sleep(100L);
        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    @Override
    public final void run() {
        if (SIPProvider.debugEnabled) {
            AppLogger.info("In " + this.name + " SIPRecvThreadTLS.run ");
        }

        ByteArray buffer = new ByteArray(2000);

        while (SIPProvider.running && this.running) {
            buffer.reset();
            PseudoRtmpSocket readSocket = null;

            try {
                // While paused or without an open socket, the thread waits until changeSocket
                // notifies or interrupts it.
                if (this.paused || this.socket == null || this.socket.isClosed()) {
                    synchronized (this) {
                        AppLogger.d(" Socket closed.. going to wait");
                        this.wait();
                    }
                } else {
                    if (SIPProvider.debugEnabled) {
                        AppLogger.info("In " + this.name + " Waiting to read data");
                    }

                    readSocket = this.socket;
                    int length = readSocket.readFrame(buffer.arr);
                    buffer.length = length;
                    if (SIPProvider.debugEnabled) {
                        AppLogger.info("In " + this.name + " SIPRecvThreadTLS.run socket.receive: " + length);
                    }

                    // Header processing runs only when the configured header length is positive.
                    if (SIPProvider.getConfig().getHeaderLength() > 0) {
                        SIPProvider.processHeader(buffer);
                    }

                    this.provider.onStreamDataReceived(buffer);
                }
            } catch (SocketTimeoutException e) {
                AppLogger.d(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + this.socket + " Exception: " + e);
            } catch (InterruptedException e) {
                AppLogger.d(" SIPRecvThreadTCP->InterruptedException: for Socket: " + this.socket + " Exception: " + e);
            } catch (SocketException e) {
                AppLogger.e(" SIPRecvThreadTCP->SocketException: for Socket: " + this.socket + " Exception: " + e);
                if (readSocket == this.socket) {
                    this.paused = true;
                }

                try {
                    readSocket.close();
                } catch (Exception ignored) {
                    ;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                AppLogger.e(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + this.socket + " Exception: " + e);
                this.paused = true;

                try {
                    this.socket.close();
                } catch (Exception ignored) {
                    ;
                }
            } catch (Exception e) {
                AppLogger.e(" SIPRecvThreadTCP->Exception: for Socket: " + this.socket + " Exception: " + e);
                this.paused = true;

                try {
                    this.socket.close();
                } catch (Exception ignored) {
                    ;
                }
            }
        }

        AppLogger.e("Closing thread " + this.name);
    }
}
