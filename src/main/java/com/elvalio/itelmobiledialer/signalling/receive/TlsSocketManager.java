/*
 * Keeps one outgoing PseudoTlsSocket connection to the switch for signalling packets and shares it
 * with a receive thread. A creator thread fills a one-slot queue. send peeks at the queued
 * connection, binds it to the receiver and passes the packet bytes unchanged to sendData. A
 * missing, closed or failing connection is dropped and another is requested, without retrying the
 * packet. resume closes any queued connections and wakes the creator; pause stops the receivers
 * and the creator.
 */
package com.elvalio.itelmobiledialer.signalling.receive;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import static com.elvalio.itelmobiledialer.signalling.SIPProvider.debugEnabled;
import static com.elvalio.itelmobiledialer.signalling.SIPProvider.pendingMessages;

public final class TlsSocketManager implements SocketProvider {


    private SIPProvider provider = null;

    private ArrayBlockingQueue<PseudoTlsSocket> socketQueue = null;

    private SipRecvThreadTls[] receivers = null;
    byte [] buffer = new byte[2000];

    private int queueCapacity;
    private int receiverCount;
    /**
     * Packets per connection before rotation. The constructor's 0 keeps sentCount at 0, because
     * writeToSocket increments it only when packetLimit > 0, so send never evaluates the modulo.
     */
    private int packetLimit;

    /**
     * Counts rotations; it is passed to the receiver with its socket and, modulo receiverCount,
     * chooses the receiver.
     */
    private volatile int socketIndex;
    private volatile int sentCount;

    private RtmpSocketCreator socketCreator;

    private volatile boolean paused;

    public TlsSocketManager(SIPProvider provider) {

        this.provider = provider;

        // Start signalling threads
        queueCapacity = 1;
        receiverCount = 1;
        packetLimit = 0;

        // Capacity 1, so at most one ready connection exists; the creator also waits while the
        // slot is full.
        socketQueue = new ArrayBlockingQueue<>(queueCapacity);

        receivers = new SipRecvThreadTls[receiverCount];

        for (int i = 0; i < receiverCount; i++) {

            receivers[i] = new SipRecvThreadTls(this.provider, "SIPRecvThreadTLS_" + i);
            receivers[i].start();
        }

        socketIndex = 0;
        sentCount = 0;

        // The creator starts idle, so no connection is opened until resume, even though the
        // receivers already run.
        socketCreator = new RtmpSocketCreator();
        paused = true;
    }

    /**
     * Uses the queued connection without removing it. Rotation example with packetLimit 2 and
     * social bypass 1: writes one and two bring sentCount to 2, and 2 % 2 == 0. sentCount resets,
     * socketIndex becomes 1, the connection leaves the queue and a new one is requested.
     */
    @Override
    public void send(ByteArray ba) throws IOException {
        long timeStart = System.currentTimeMillis();

        PseudoTlsSocket sock = socketQueue.peek();
        assignReceiverSocket(sock, socketIndex);

        if (debugEnabled)
            AppLogger.debug("Going to send data using socket at " + socketIndex +
                    " and sentCount: " + sentCount +
                    " signallingSocketQueue.size(): " + socketQueue.size());

        if (sock != null) {
            // A closed connection drops this packet; returning here skips the rotation check.
            if (sock.isClosed()) {
                boolean removed = socketQueue.remove(sock);
                if (debugEnabled)
                    AppLogger.error("Socket is closed! removed:" + removed + ". creating new Socket. Old Soc: " + sock);
                socketCreator.requestSocket();
                return;
            }
            writeToSocket(sock, ba);
        } else {
            if (debugEnabled)
                AppLogger.error("Socket at " + socketIndex + " is null. ");
            socketCreator.requestSocket();
        }

        if (sentCount > 0 && (sentCount % packetLimit) == 0) {
            if (debugEnabled)
                AppLogger.info("sendPacketCount>0 && (sendPacketCount % signallingpacketSendingLimit) == 0 : Going to create new socket");
            sentCount = 0;

            socketCreator.requestSocket();
            socketIndex++;

            if (sock != null)
                socketQueue.remove(sock);
        }
        if (debugEnabled)
            AppLogger.debug("Time needed to send over tcp : " + (System.currentTimeMillis() - timeStart));
    }

    /**
     * Keeps the receiver's socket when the receiver runs on an open socket and either its callerId
     * equals index or sock is closed. Otherwise it pauses the receiver and hands it sock with
     * index. Nothing happens for a null sock.
     */
    private void assignReceiverSocket(PseudoTlsSocket sock, int index) {
        int indexRec = index % receiverCount;
        // replace socket at receiver
        if (receivers[indexRec] != null && sock != null) {
            if (!receivers[indexRec].paused && receivers[indexRec].socket != null &&
                    !receivers[indexRec].socket.isClosed() &&
                    (receivers[indexRec].callerId == index || sock == null || sock.isClosed())) {
                return;
            } else {
                if (debugEnabled)
                    AppLogger.info("closing old socket at " + indexRec);
                try {
                    // The receiver is paused before its socket is swapped.
                    receivers[indexRec].pauseReceiving();
                    if (debugEnabled)
                        AppLogger.info("Going to change socket of receiver " + receivers[indexRec].getName() +
                                " with new socket :" + sock.getRemoteAddress() + " status :" + sock.isConnected() +
                                " receiver status: " + receivers[indexRec].paused);

                    receivers[indexRec].changeSocket(sock, index);
                } catch (Exception e) {
                    if (debugEnabled)
                        AppLogger.error("Could not close old socket : " + e);
                    AppLogger.exception(e);
                }
            }
        }
    }

    /**
     * Sends ba unchanged, with no header or length prefix added here. On any exception the
     * connection is closed, the queue head is removed and a new connection is requested. The
     * exception is then rethrown, so send skips its rotation check.
     */
    private void writeToSocket(PseudoTlsSocket sock, ByteArray ba) throws IOException {
        try {

            if (sock != null && !sock.isClosed()) {

                sock.sendData(ba.arr, ba.offset, ba.length);

                if (debugEnabled)
                    AppLogger.debug("SocketProviderTCP: data sent over ip addr: " + sock.getRemoteAddress() +
                            " index: " + socketIndex);

                // sentCount grows only after a successful send, and only when social bypass is 1
                // and packetLimit is positive.
                if (SIPProvider.getConfig().enableSocialBypass == 1 && packetLimit > 0)
                    sentCount++;
            } else {
                try {
                    socketQueue.remove(sock);
                } catch (Exception e) {
                }
                socketCreator.requestSocket();
            }
        } catch (Exception e) {
            if (debugEnabled)
                AppLogger.error("SocketProviderTCP: data sent failed. Exception: " + e);
            // Errors from close, or from remove on an empty queue, are ignored.
            try {
                sock.close();
                socketQueue.remove();
            } catch (Exception ex) {
            }
            socketCreator.requestSocket();

            throw e;
        }
    }

    /******************************** Socket Creator Class******************************************/
    private final class RtmpSocketCreator extends Thread {
        private boolean running = false;
        private boolean idle = true;
        private boolean pending = true;
        private int  failedCount = 0;
        int createdCount = 0;

        public RtmpSocketCreator() {
            super("RTMPSocketProvider");

            running = true;
            this.idle = true;
            start();

            if (debugEnabled)
                AppLogger.debug("RTMPSocketProvider started");
        }

        /**
         * Has effect only while idle and pending are both set; otherwise it neither wakes the
         * thread nor resets the counters.
         */
        public void resumeCreation() {
            if (!idle || !pending)
                return;

            if (debugEnabled)
                AppLogger.debug("resuming socket provider");

            synchronized (this) {
                this.idle = false;
                pending = false;

                failedCount = 0;
                createdCount = 0;

                notify();
            }
        }

        /**
         * Clears only pending; while idle is still set, each call gives the creator one creation
         * pass.
         */
        public void requestSocket() {
            if (debugEnabled)
                AppLogger.debug("createNewSocket called");
            synchronized (this) {
                pending = false;
                notify();
            }
        }

        public void run() {
            running = true;
            createdCount = 0;
            while (running) {
                synchronized (this) {
                    if (idle || pending || socketQueue.remainingCapacity() == 0) {
                        try {
                            if (debugEnabled)
                                AppLogger.debug("Going to wait: " + pendingMessages.size());

                            wait();
                        } catch (InterruptedException e) {
                            if (debugEnabled)
                                AppLogger.error("exception in wait");
                            AppLogger.exception(e);
                        }

                        if (debugEnabled)
                            AppLogger.debug("resumed from waiting");
                    }
                }
                // shutdown clears running before interrupting, so an interrupted wait ends the
                // loop here.
                if (!running)
                    break;

                try {
                    if (debugEnabled)
                        AppLogger.info("Creating new socket at " + createdCount);
                    long time1 = System.currentTimeMillis();

                    PseudoTlsSocket newSock = createSocket();
                    if (newSock.isConnected()) {
                        try {
                            // put can still block if the slot filled after the check above; an
                            // interrupt then closes the connection that was not queued.
                            socketQueue.put(newSock);
                        } catch (InterruptedException e) {
                            newSock.close();
                            throw e;
                        }
                        if (debugEnabled) {
                            long time2 = System.currentTimeMillis();
                            AppLogger.info("New socket creation time : " + (time2 - time1));
                        }
                        createdCount++;
                        failedCount++;
                    }
                } catch (Exception e) {
                    if (debugEnabled)
                        AppLogger.error("RTMPSocketProvider Could not Create socket : " + e);
                    AppLogger.exception(e);

                    failedCount++;
                }
            }
        }

        public void shutdown() {
            if (debugEnabled)
                AppLogger.debug("Closing provider");

            running = false;
            interrupt();
        }
    }

    /**
     * Starts a session at index 0 with the queue emptied, then wakes the creator.
     */
    public void resume() {
        paused = false;
        socketIndex = 0;
        // callerId -1 never matches an index, so the first send after resume rebinds the receiver.
        // Queued sockets are closed before being dropped.
        PseudoTlsSocket queued;
        while ((queued = socketQueue.poll()) != null) {
            try {
                queued.close();
            } catch (Exception e) {
                AppLogger.exception(e);
            }
        }
        socketQueue.clear();
        socketCreator.resumeCreation();

        for (int i = 0; i < receiverCount; i++) {
            if (receivers[i] != null)
                receivers[i].callerId = -1;
        }
        AppLogger.info("SocketManager resume time: " + System.currentTimeMillis());
    }

    /**
     * Ends a session: receivers are stopped and unbound, queued connections are closed and
     * discarded, and the creator thread is stopped.
     */
    public void pause() {
        paused = true;

        for (int i = 0; i < receiverCount; i++) {
            if (receivers[i] != null) {
                receivers[i].stopReceiving();
                receivers[i].callerId = -1;
            }
        }

        for (Iterator<PseudoTlsSocket> it = socketQueue.iterator(); it.hasNext(); ) {
            PseudoTlsSocket socket = it.next();
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    AppLogger.exception(e);
                }
            }
        }
        socketQueue.clear();
        socketCreator.shutdown();
    }

    /**
     * Connects a new PseudoTlsSocket to the switch and updates provider.switchAddress on each
     * call. With SWITCH_PORT 5000 the port is 5022 under useXorEncoding, otherwise 5001. Connect
     * waits up to 5000 ms; on IOException the socket is closed and the exception rethrown.
     */
    public PseudoTlsSocket createSocket() throws IOException {
        int port;

        if (SIPProvider.getConfig().useXorEncoding)
            port = SIPProvider.getConfig().SWITCH_PORT + 22;
        else
            port = SIPProvider.getConfig().SWITCH_PORT + 1;

        provider.switchAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), port);

        PseudoTlsSocket tcpSocket = new PseudoTlsSocket();
        if (debugEnabled)
            AppLogger.verbose("Going to connect to " + provider.switchAddress);
        try {
            tcpSocket.connect(provider.switchAddress, 5*1000);
            // TCP no-delay keeps small signalling writes from being held back.
            if (!tcpSocket.isTcpNoDelay())
                tcpSocket.enableTcpNoDelay();
        } catch (IOException e) {
            tcpSocket.close();
            throw e;
        }

        if (debugEnabled)
            AppLogger.verbose("Created new Socket : " + tcpSocket);
        return tcpSocket;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}
