/*
 * Keeps one connected PseudoRtmpSocket ready in a one-slot queue and sends signalling payloads
 * over it, while a single SipRecvThreadRtmp is pointed at whichever socket is in use so replies
 * are read from it. send peeks the queue head, rebinds the receiver and writes. A closed, missing
 * or failed socket is dropped, and RtmpSocketCreatorThread is woken to connect a replacement
 * whenever it is unpaused and the queue has room. The creator starts paused and only resume()
 * unpauses it, so a send before resume() finds no socket. closeReceivers() stops the receivers,
 * closes queued sockets and halts the creator.
 */
package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoRtmpSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

public final class RtmpSocketProvider implements SocketProvider {
    private SIPProvider provider = null;

    /**
     * Capacity is 1 (queueCapacity), so at most one ready socket exists; the creator checks
     * remainingCapacity() and waits while the slot is full.
     */
    private ArrayBlockingQueue<PseudoRtmpSocket> rtmpQueue = null;
    /**
     * packetSendingLimit is 0 here, so sendData never increments sentCount and the rotation branch
     * in send never runs; the modulo there is never reached because sentCount > 0 is tested first.
     */
    private int queueCapacity, receiverCount, packetSendingLimit; // how many threads will be created...
    private SipRecvThreadRtmp[] receivers = null;

    /**
     * socketIndex is handed to the receiver as its callerId to tag the socket generation in use;
     * sentCount counts sends toward packetSendingLimit.
     */
    private volatile int socketIndex, sentCount;
    private RtmpSocketCreatorThread socketCreator;
    private volatile boolean running;

    byte[] buffer;

    /**
     * The receiver threads and the creator thread start right away, but the creator starts paused,
     * so no socket is connected until resume() is called.
     */
    public RtmpSocketProvider(SIPProvider provider) {
        this.provider = provider;
        buffer = new byte[2000];

        queueCapacity = 1;
        receiverCount = 1; //single threaded
        packetSendingLimit = 0;

        rtmpQueue = new ArrayBlockingQueue<>(queueCapacity);

        receivers = new SipRecvThreadRtmp[receiverCount];
        for (int i = 0; i < receiverCount; i++) {
            receivers[i] = new SipRecvThreadRtmp(this.provider, "SIPRecvThreadRTMP_" + i);
            receivers[i].start();
        }

        socketIndex = 0;
        sentCount = 0;

        socketCreator = new RtmpSocketCreatorThread();
        running = true;
    }

    /**
     * When no usable socket exists the payload is dropped without an exception: a null or closed
     * head only triggers a creation request. Only a failing write in sendData propagates its
     * IOException to the caller.
     */
    public void send(ByteArray payload) throws IOException {

        long startT = System.currentTimeMillis();

        // peek leaves the socket in the queue, so every send reuses the same socket until it is
        // removed for being closed, failing or rotated.
        PseudoRtmpSocket socket = rtmpQueue.peek();

        // Runs before the null and closed checks; changeReceiverSocket returns at once for a null
        // socket.
        changeReceiverSocket(socket, socketIndex);

        if (SIPProvider.loggingEnabled) {
            app.logging.AppLogger.debug("Going to send data using socket at " + socketIndex + " and sentCount: " + sentCount + " signallingSocketQueue.size(): " + rtmpQueue.size());
        }

        if (socket != null) {
            if (socket.isClosed()) {
                // Removing frees the single queue slot, which is what lets the woken creator put a
                // replacement instead of waiting on a full queue.
                boolean removed = rtmpQueue.remove(socket);
                if (SIPProvider.loggingEnabled) {
                    app.logging.AppLogger.error("Socket is closed! removed:" + removed + ". creating new Socket. Old Soc: " + socket);
                }
                socketCreator.requestCreate();
                return;
            }
            sendData(socket, payload);
        } else {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.error("Socket at " + socketIndex + " is null. ");
            }
            socketCreator.requestCreate();
        }

        // Rotation example with a positive limit of 3: the third counted send makes sentCount 3
        // and 3 % 3 == 0, so the counter resets, socketIndex goes up by one and the current socket
        // leaves the queue. The next send then rebinds the receiver because its callerId no longer
        // matches.
        if (sentCount > 0 && (sentCount % packetSendingLimit) == 0) {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.info("sendPacketCount>0 && (sendPacketCount % signallingpacketSendingLimit) == 0 : Going to create new socket");
            }
            sentCount = 0;
            socketCreator.requestCreate();
            socketIndex++;

            if (socket != null) {
                rtmpQueue.remove(socket);
            }
        }
        if (SIPProvider.loggingEnabled) {
            app.logging.AppLogger.debug("Time needed to send over tcp : " + (System.currentTimeMillis() - startT));
        }
    }

    /**
     * Writes the range offset to offset + length of the payload as one message. On any exception
     * it closes the socket, discards the queue head, asks for a new socket and rethrows, so the
     * caller sees the failure.
     */
    private void sendData(PseudoRtmpSocket socket, ByteArray payload) throws IOException {
        try {
            if (socket != null && !socket.isClosed()) {
                socket.writeMessage(payload.arr, payload.offset, payload.length);
                if (SIPProvider.loggingEnabled) {
                    app.logging.AppLogger.debug("SocketProviderTCP: data sent over ip addr: " + socket.getRemoteAddress() + " index: " + socketIndex);
                }

                // Counting needs social bypass on and a positive limit; otherwise sentCount stays
                // 0.
                if (SIPProvider.getConfig().enableSocialBypass == 1 && packetSendingLimit > 0) {
                    sentCount++;
                }
            } else {
                try {
                    rtmpQueue.remove(socket);
                } catch (Exception e) {
                }
                socketCreator.requestCreate();
            }
        } catch (Exception e) {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.error("SocketProviderTCP: data sent failed. Exception: " + e);
            }

            try {
                socket.close();
            } catch (Exception ee) {
            }
            try {
                // remove() without an argument drops the head, normally the socket just used since
                // send peeked it. On an empty queue it throws NoSuchElementException, which is
                // swallowed here.
                rtmpQueue.remove();
            } catch (Exception ee) {
            }
            socketCreator.requestCreate();
            throw e;
        }
    }

    /**
     * The receiver is picked by socketIndex % receiverCount, which is always 0 with one receiver.
     * The switch is skipped when that receiver is unpaused on an open socket already tagged with
     * this socketIndex; otherwise it is paused and given the socket with socketIndex as callerId.
     * Example: after resume() sets callerId to -1 and socketIndex to 0, the first send finds -1 !=
     * 0 and rebinds.
     */
    private void changeReceiverSocket(PseudoRtmpSocket socket, int socketIndex) {
        int receiverIndex = socketIndex % receiverCount;
        if (receivers[receiverIndex] == null || socket == null) {
            return;
        }

        if (!receivers[receiverIndex].paused && receivers[receiverIndex].socket != null && !receivers[receiverIndex].socket.isClosed()) {
            if (receivers[receiverIndex].callerId == socketIndex || socket == null || socket.isClosed()) {
                return; //if same socket is receiving, no need to re-instantiate receiver
            }
        }

        if (SIPProvider.loggingEnabled) {
            app.logging.AppLogger.info("closing old socket at " + receiverIndex);
        }
        try {
            receivers[receiverIndex].pauseReceiving();
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.info("Going to change socket of receiver " + receivers[receiverIndex].getName() + " with new socket :" + socket.toString() + " status :" + socket.isConnected() + " receiver status: " + receivers[receiverIndex].paused);
            }
            receivers[receiverIndex].changeSocket(socket, socketIndex);
        } catch (Exception e) {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.error("Could not close old socket : " + e);
            }
            app.logging.AppLogger.exception(e);
        }
    }

    /**
     * createRequested being true blocks creation; requestCreate and resumeProvider clear it.
     * Nothing in this class sets it or paused back to true, so once resumed the thread connects
     * whenever it is notified and the queue has room.
     */
    private final class RtmpSocketCreatorThread extends Thread {
        private boolean running = false, paused = true, createRequested = true;
        int createdCount = 0;
        private int failureCount = 0;

        public RtmpSocketCreatorThread() {
            super("RTMPSocketProvider");
            this.running = true;
            this.paused = true;
            this.start();
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.debug("RTMPSocketProvider started");
            }
        }

        /**
         * Acts only while paused and createRequested are both true; otherwise the call does
         * nothing, and resume() follows it with requestCreate() to wake the thread anyway.
         */
        public void resumeProvider() {
            if (paused && createRequested) {
                if (SIPProvider.loggingEnabled) {
                    app.logging.AppLogger.debug("resuming socket provider");
                }
                paused = false;
                createRequested = false;
                failureCount = 0;
                createdCount = 0;

                synchronized (this) {
                    notify();
                }
            }
        }

        /**
         * Clears the flag and notifies under the monitor. If the thread is busy connecting, the
         * notify has no waiter, but the loop re-checks its conditions before it waits again.
         */
        public void requestCreate() {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.debug("createNewSocket called");
            }
            createRequested = false;
            synchronized (this) {
                notify();
            }
        }

        public void run() {
            running = true;
            createdCount = 0;
            while (running) {
                // A loop rather than a single wait, so a spurious wakeup or an interrupt re-checks
                // the flags and queue room before going on. halt() clears running so both loops
                // exit.
                while (running && (paused || createRequested || rtmpQueue.remainingCapacity() == 0)) {
                    synchronized (this) {
                        try {
                            if (SIPProvider.loggingEnabled) {
                                app.logging.AppLogger.debug("Going to wait: " + SIPProvider.pendingMessages.size());
                            }

                            wait();
                        } catch (InterruptedException e) {
                            if (SIPProvider.loggingEnabled) {
                                app.logging.AppLogger.error("exception in wait");
                            }
                            app.logging.AppLogger.exception(e);
                        }
                        if (SIPProvider.loggingEnabled) {
                            app.logging.AppLogger.debug("resumed from waiting");
                        }
                    }
                }

                if (!running) {
                    break;
                }

                try {
                    if (SIPProvider.loggingEnabled) {
                        app.logging.AppLogger.info("Creating new socket at " + createdCount);
                    }

                    long t = System.currentTimeMillis();
                    PseudoRtmpSocket socket = connect();
                    // Only a connected socket is queued. put blocks if the slot is taken, and an
                    // interrupt from halt() during put closes the new socket before the exception
                    // is logged below.
                    if (socket.isConnected()) {
                        try {
                            rtmpQueue.put(socket);
                        } catch (InterruptedException e) {
                            socket.close();
                            throw e;
                        }

                        if (SIPProvider.loggingEnabled) {
                            app.logging.AppLogger.info("New socket creation time : " + (System.currentTimeMillis() - t));
                        }
                        createdCount++;
                        failureCount++;
                    }
                } catch (Exception e) {
                    if (SIPProvider.loggingEnabled) {
                        app.logging.AppLogger.error("RTMPSocketProvider Could not Create socket : " + e);
                    }
                    app.logging.AppLogger.exception(e);
                    failureCount++;
                }
            }
        }

        /**
         * The interrupt breaks the thread out of wait() or a blocking put, after which the cleared
         * running flag ends run().
         */
        public void halt() {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.debug("Closing provider");
            }

            running = false;
            this.interrupt();
        }
    }

    /**
     * Closes any leftover queued socket before unpausing the creator, so the creator reconnects
     * into an empty queue. callerId -1 matches no socketIndex, which forces the next send to
     * rebind the receiver.
     */
    public void resume() {
        running = true;

        socketIndex = 0;
        PseudoRtmpSocket queued;
        while ((queued = rtmpQueue.poll()) != null) {
            try {
                queued.close();
            } catch (Exception e) {
                app.logging.AppLogger.exception(e);
            }
        }
        socketCreator.resumeProvider();
        socketCreator.requestCreate();
        for (int i = 0; i < receiverCount; i++) {
            if (null != receivers[i]) {
                receivers[i].callerId = -1;
            }
        }
        app.logging.AppLogger.info("SocketManager resume time: " + System.currentTimeMillis());
    }

    /**
     * Receivers are stopped before queued sockets are closed, and the creator is halted last;
     * isRunning() reports false from the first step.
     */
    public void closeReceivers() {
        app.logging.AppLogger.info("closeReceivers()");
        running = false;
        for (int i = 0; i < receiverCount; i++) {
            if (null != receivers[i]) {
                receivers[i].stopReceiving();
                receivers[i].callerId = -1;
            }
        }

        for (PseudoRtmpSocket socket : rtmpQueue) {
            if (null != socket) {
                try {
                    (socket).close();
                } catch (Exception e) {
                    app.logging.AppLogger.exception(e);
                }
            }
        }
        rtmpQueue.clear();
        socketCreator.halt();
    }

    /**
     * Builds the switch address from config, using rtmpPort + 1 when useXorEncoding is set
     * (rtmpPort 5000 gives 5001), and stores it in provider.serverAddress as a side effect. It
     * connects with a 2000 timeout and turns on no-delay. On IOException the socket is closed
     * before rethrowing, so no half-open socket is returned.
     */
    public PseudoRtmpSocket connect() throws IOException {
        if (SIPProvider.getConfig().useXorEncoding) {
            provider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), (SIPProvider.getConfig().rtmpPort + 1));
        } else {
            provider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().rtmpPort);
        }
        PseudoRtmpSocket socket = new PseudoRtmpSocket();

        if (SIPProvider.loggingEnabled) {
            app.logging.AppLogger.verbose("Going to connect to " + provider.serverAddress);
        }
        try {
            socket.connect(provider.serverAddress, 2000, "RTMPSignallingSocketManager");

            if (!socket.isNoDelay()) {
                socket.enableNoDelay();
            }
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        if (SIPProvider.loggingEnabled) {
            app.logging.AppLogger.verbose("Created new Socket : " + socket);
        }
        return socket;
    }

    public boolean isRunning() {
        return running;
    }
}
