/*
 * Reads framed SIP messages from a TCP stream on a dedicated thread and hands each complete
 * payload to the SIPProvider. A frame is a configurable number of header bytes, then a two-byte
 * big-endian payload length, then the payload, which may pass through PacketDecoder before
 * delivery. changeSocket installs a socket, unpauses the loop and notifies it. pauseReceiving and
 * closeReceiver close the socket, so a blocked read fails and the loop waits again or exits.
 * allowReconnect is cleared around deliberate closes and decides, together with a non-null
 * reconnector, whether the finally block in run closes the current socket.
 */
package com.elvalio.itelmobiledialer.signalling.receive;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.PacketDecoder;

import java.net.Socket;
import java.net.SocketTimeoutException;

public final class SipRecvThreadTcp extends Thread {
    private SIPProvider provider;
    volatile boolean running;
    volatile boolean paused;
    /**
     * Null until the first changeSocket, and again after pauseReceiving or closeReceiver close it.
     * run reads it on every pass.
     */
    Socket socket;
    public int callerId;
    /**
     * While null, the finally block in run does nothing. Only a non-null value lets it close the
     * current socket.
     */
    SocketProvider reconnector;
    boolean ready;
    /**
     * Cleared before this class closes a socket itself. Set again at the end of changeSocket and
     * in run after a delivered frame, a timeout or an ArrayIndexOutOfBoundsException.
     */
    boolean allowReconnect;

    public SipRecvThreadTcp(SIPProvider provider, String name) {
        super(name);
        this.socket = null;
        this.callerId = -1;
        this.reconnector = null;
        this.ready = false;
        this.allowReconnect = true;
        this.provider = provider;
        this.reconnector = null;
        this.ready = false;
        AppLogger.d(" new SIPRecvThreadTCP() : " + name);
        this.paused = true;
        this.running = true;
    }

    public final void changeSocket(Socket socket, int callerId) {
        // The whole swap runs under the monitor that run waits on, so run's wait check never sees
        // it half done.
        synchronized (this) {
            AppLogger.d("changeSocket called from : " + callerId);

            if (SIPProvider.debugEnabled) {
                AppLogger.info("resumeReceiving()");
            }

            if (this.socket != null && !this.socket.isClosed()) {
                this.allowReconnect = false;

                try {
                    // Closing makes a read blocked on the old stream throw. run's catch then
                    // leaves paused alone, because readSocket no longer equals this.socket.
                    this.socket.close();
                } catch (Exception e) {
                    AppLogger.logException(e);
                }

                this.socket = null;
            }

            if (SIPProvider.debugEnabled) {
                AppLogger.info("Closed old socket");
            }

            try {
                // Thread.sleep is static: the caller sleeps 5 ms while still holding the monitor,
                // and the receiver thread is not paused.
                this.sleep(5L);
            } catch (Exception ignored) {
                ;
            }

            this.socket = socket;
            // A null socket is accepted. run then waits again at its next check.
            if (socket != null) {
                try {
                    socket.setSoTimeout(30000);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }

            if (SIPProvider.debugEnabled) {
                AppLogger.info("Assigned new socket");
            }

            this.callerId = callerId;
            this.paused = false;

            // Re-entering the monitor already held is allowed. This wakes run if it is parked in
            // wait().
            synchronized (this) {
                this.notify();
            }

            this.allowReconnect = true;
            AppLogger.d("notified");
        }
    }

    public final void pauseReceiving() {
        AppLogger.d("pauseReceiving()");
        this.paused = true;
        // Closing makes a blocked read throw. The catch in run finds readSocket no longer equal to
        // the now-null field, and the next pass waits because paused is set.
        if (this.socket != null && !this.socket.isClosed()) {
            this.allowReconnect = false;

            try {
                this.socket.close();
            } catch (Exception e) {
                AppLogger.logException(e);
            }

            this.socket = null;
        }

    }

    public final void closeReceiver() {
        AppLogger.d("closeReceiver()");
        this.running = false;
        if (this.socket != null && !this.socket.isClosed()) {
            this.allowReconnect = false;

            try {
                this.socket.close();
            } catch (Exception e) {
                AppLogger.logException(e);
            }

            this.socket = null;
        }

        // notify wakes run from wait(). The interrupt also covers a thread not yet in wait(),
        // because a pending interrupt makes its next wait() throw InterruptedException. Either way
        // the loop then sees running false.
        synchronized (this) {
            this.notify();
        }

        this.interrupt();
    }

    @Override
    public final void run() {
        // One 2000 byte buffer is reused for the header, length and payload of every frame.
        ByteArray buffer = new ByteArray(2000);

        while (SIPProvider.running && this.running) {
            buffer.reset();
            Socket readSocket = null;

            try {
                synchronized (this) {
                    // After one wake-up, run reads from whatever this.socket is; a null there
                    // throws and is caught below.
                    if (this.paused || this.socket == null || this.socket.isClosed()) {
                        AppLogger.info(" Socket closed.. going to wait");
                        this.wait();
                    }
                }
                // Snapshot the catch uses to tell whether the failing socket is still the
                // installed one.
                readSocket = this.socket;

                AppLogger.info(" Waiting to receive data");
                int processedBytes = 0;

                // Read packet header
                while (processedBytes < SIPProvider.getConfig().getHeaderLength()) {
                    // Header bytes go to the start of the buffer, and the length and payload later
                    // reuse those positions, so the header is only consumed from the stream here.
                    // A read of -1 ends this loop early, and the readFully below then throws
                    // EOFException. A header length of 0 skips the loop.
                    int len = this.socket.getInputStream().read(buffer.arr, processedBytes, SIPProvider.getConfig().getHeaderLength() - processedBytes);
                    if (len < 0) {
                        if (SIPProvider.debugEnabled) {
                            AppLogger.info(" Invalid data read : read " + len + " Bytes out of " + SIPProvider.getConfig().getHeaderLength());
                        }

                        break;
                    }

                    processedBytes += len;
                    if (SIPProvider.debugEnabled) {
                        AppLogger.info(" Reading header: read " + processedBytes + " Bytes out of " + SIPProvider.getConfig().getHeaderLength());
                    }
                }

                int packetLength = 0;

                // Packet data length (always two bytes, big-endian)
                new java.io.DataInputStream(this.socket.getInputStream()).readFully(buffer.arr, 0, 2);
                // readFully throws EOFException if the stream ends before both bytes arrive. For
                // example, bytes 0x01 and 0x2C give (0 << 8 | 1) = 1, then (1 << 8 | 44) = 300.
                // Masking with 255 stops bytes above 0x7F from sign-extending, so lengths range
                // from 0 to 65535.
                packetLength = packetLength << 8 | buffer.arr[0] & 255;
                packetLength = packetLength << 8 | buffer.arr[1] & 255;

                if (SIPProvider.debugEnabled) {
                    AppLogger.info(" Got Packet Size: " + packetLength);
                }

                // Frames longer than the buffer are read and dropped in chunks of at most 2000
                // bytes, so the stream stays aligned on the next frame. For example, 5000 bytes
                // take at least three reads of up to 2000, 2000 and 1000.
                if (packetLength > buffer.arr.length) {
                    if (SIPProvider.debugEnabled) {
                        AppLogger.e(" Discarding packet of size " + packetLength + " larger than buffer size " + buffer.arr.length);
                    }

                    int skippedBytes = 0;
                    while (skippedBytes < packetLength) {
                        int len = this.socket.getInputStream().read(buffer.arr, 0, Math.min(buffer.arr.length, packetLength - skippedBytes));
                        if (len < 0) {
                            break;
                        }

                        skippedBytes += len;
                    }

                    // continue still runs the finally block below.
                    continue;
                }

                // Read packet data
                processedBytes = 0;
                buffer.reset();

                // A length of 0 skips this loop, and the empty payload is still delivered.
                while (processedBytes < packetLength) {
                    int len = this.socket.getInputStream().read(buffer.arr, processedBytes, packetLength - processedBytes);
                    if (len < 0) {
                        if (SIPProvider.debugEnabled) {
                            AppLogger.info(" Invalid data read : read " + len + " Bytes out of " + SIPProvider.getConfig().getHeaderLength());
                        }

                        break;
                    }

                    processedBytes += len;
                    if (SIPProvider.debugEnabled) {
                        AppLogger.info(" Reading Data: read " + processedBytes + " Bytes out of " + packetLength);
                    }
                }

                // A payload cut short by the end of the stream is not handed on.
                if (processedBytes < packetLength) {
                    throw new java.io.EOFException();
                }

                buffer.length = packetLength;

                // Decoding is applied only when the configured extension text is exactly "101".
                // decode returns the new payload length.
                if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty() && SIPProvider.getConfig().tcpEncodeExtension.toString().equals("101")) {
                    buffer.length = PacketDecoder.decode(buffer.arr, buffer.offset, buffer.length);
                }

                this.allowReconnect = true;
                if (SIPProvider.debugEnabled) {
                    AppLogger.info("In " + this.getName() + " SIPRecvThreadTCP.run socket.receive: " + packetLength);
                }

                // processHeader is called only when frames carry a header, and it receives the
                // payload buffer.
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    SIPProvider.processHeader(buffer);
                }

                if (SIPProvider.debugEnabled && packetLength > 0) {
                    AppLogger.info("In " + this.getName() + " Decoded data : \r\n" + buffer.toString());
                }

                // Delivery runs on this thread, so the next frame is read only after the handler
                // returns.
                this.provider.onStreamDataReceived(buffer);
            } catch (SocketTimeoutException e) {
                if (SIPProvider.debugEnabled) {
                    AppLogger.e("SocketTimeoutException :  from: " + this.socket);
                }

                this.allowReconnect = true;
            } catch (ArrayIndexOutOfBoundsException e) {
                // The thread is paused without checking which socket failed, so it waits for the
                // next changeSocket.
                this.paused = true;
                if (SIPProvider.debugEnabled && this.socket != null) {
                    AppLogger.e("ArrayIndexOutOfBoundsException : Socket: " + this.socket);
                }

                this.allowReconnect = true;
            } catch (Exception e) {
                AppLogger.logException(e);
                // Pause only if the failing socket is still installed. If changeSocket swapped in
                // a new one during the read, the loop keeps running on it.
                if (readSocket == this.socket) {
                    this.paused = true;
                }
                if (SIPProvider.debugEnabled) {
                    AppLogger.e("Exception : socket: " + this.socket + " Exception: " + e);
                }
            } finally {
                // Close the current socket so that a new one gets requested
                if (this.reconnector != null && this.allowReconnect) {
                    // Runs after every pass, including a delivered frame and the oversize skip.
                    // Whenever a reconnector is set and allowReconnect is true, the installed
                    // socket is closed, and the next pass then waits.
                    try {
                        Socket current = this.socket;
                        if (current != null && !current.isClosed()) {
                            this.socket.close();
                        }
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }

                    AppLogger.e("Requesting to create new socket");
                }
            }
        }

        AppLogger.e(" OUT OF WHILE ");
    }
}
