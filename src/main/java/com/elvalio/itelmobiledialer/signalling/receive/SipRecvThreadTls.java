/*
 * Reads SIP records from a PseudoTlsSocket on a dedicated thread and passes each one to the
 * SIPProvider. Each pass of run either waits while paused or without an open socket, or reads one
 * record from a snapshot of the current socket. changeSocket closes the old socket, installs and
 * unpauses the new one, then interrupts and notifies the thread. stopReceiving clears running,
 * closes the socket and interrupts. Read failures pause the thread until the next changeSocket,
 * unless the failing socket has already been replaced.
 */
package com.elvalio.itelmobiledialer.signalling.receive;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class SipRecvThreadTls extends Thread {
    volatile PseudoTlsSocket socket;
    boolean running;
    volatile boolean paused;
    String name;
    private SIPProvider provider;
    public int callerId;

    public SipRecvThreadTls(SIPProvider provider, String name) {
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

    public final void changeSocket(PseudoTlsSocket socket, int callerId) {
        AppLogger.d("changeSocket called from : " + callerId);
        if (this.socket != null) {
            if (SIPProvider.debugEnabled) {
                AppLogger.info(" Changing Signaling Socket. New socket is: " + socket + " and Old Socket is:" + this.socket);
            }

            try {
                // Closing ends any read blocked on the old socket. The field keeps the old socket
                // until the assignment below.
                this.socket.close();
            } catch (Exception ignored) {
                ;
            }
        }

        try {
            // Thread.sleep is static, so the caller of changeSocket sleeps 5 ms, not the receiver
            // thread.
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
        // Interrupt plus notify wake run whether it is already in wait() or about to enter it. A
        // pending interrupt makes the next wait() throw InterruptedException at once, and the loop
        // then re-checks.
        this.interrupt();
        synchronized (this) {
            this.notify();
        }
    }

    public final void pauseReceiving() {
        AppLogger.d("pauseReceiving()");
        this.paused = true;
    }

    public final void stopReceiving() {
        this.running = false;

        try {
            // The close is attempted even when no socket is installed; the resulting exception is
            // only logged.
            this.socket.close();
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        // The interrupt wakes run from wait(). The 100 ms sleep below holds the caller, not this
        // thread.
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
            // Snapshot so that a concurrent changeSocket cannot swap the socket between the check,
            // the read and the error handling.
            PseudoTlsSocket current = this.socket;

            try {
                // The check is made outside the monitor. After waking, the loop starts over and
                // re-checks with a fresh snapshot instead of reading at once.
                if (this.paused || current == null || current.isClosed()) {
                    synchronized (this) {
                        AppLogger.d(" Socket closed.. going to wait");
                        this.wait();
                    }
                } else {
                    if (SIPProvider.debugEnabled) {
                        AppLogger.info("In " + this.name + " Waiting to read data");
                    }

                    // readRecord fills the 2000 byte array and returns the record length, which
                    // becomes the buffer length.
                    int length = current.readRecord(buffer.arr);
                    buffer.length = length;
                    if (SIPProvider.debugEnabled) {
                        AppLogger.info("In " + this.name + " SIPRecvThreadTLS.run socket.receive: " + length);
                    }

                    if (SIPProvider.getConfig().getHeaderLength() > 0) {
                        SIPProvider.processHeader(buffer);
                    }

                    this.provider.onStreamDataReceived(buffer);
                }
            } catch (SocketTimeoutException e) {
                // Reached after 30 s without a record. It is only logged, then the running flags
                // are checked again.
                AppLogger.d(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + this.socket + " Exception: " + e);
            } catch (InterruptedException e) {
                AppLogger.d(" SIPRecvThreadTCP->InterruptedException: for Socket: " + this.socket + " Exception: " + e);
            } catch (SocketException e) {
                AppLogger.e(" SIPRecvThreadTCP->SocketException: for Socket: " + current + " Exception: " + e);
                // Pause only if the failing socket is still the installed one, but always close
                // the socket that failed.
                if (current == this.socket) {
                    this.paused = true;
                }

                try {
                    current.close();
                } catch (Exception ignored) {
                    ;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                AppLogger.e(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + this.socket + " Exception: " + e);
                // Unlike the SocketException case, this pauses unconditionally and closes whatever
                // socket is installed now.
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
