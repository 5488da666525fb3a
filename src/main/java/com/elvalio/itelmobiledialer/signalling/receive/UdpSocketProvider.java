/*
 * Sends signalling payloads as UDP datagrams through a SecureChannel. Before the first payload on
 * a socket, a client hello built by the channel is sent; each payload is then encoded in place and
 * sent to the given address. The current socket is cached in a field: with social bypass off it
 * stays the one made by initSocket. With social bypass on, every send takes the queue head, resets
 * the channel and sends a fresh hello. UdpSocketCreatorThread puts replacement sockets into the
 * one-slot queue when woken, and changeReceiverSocket repoints one SipRecvThread at the current
 * socket.
 */
package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.builder.SecureChannel;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

public final class UdpSocketProvider implements SocketProvider {
    private SIPProvider provider = null;

    private ArrayBlockingQueue<DatagramSocket> socketQueue = null;
    /**
     * receiverSlots only feeds the index logged in changeReceiverSocket; there is a single
     * receiver.
     */
    private int queueCapacity, receiverSlots, packetSendingLimit;
    private SipRecvThread receiver = null;

    /**
     * Cleared whenever the socket and channel are reset, so the next send repeats the hello.
     */
    private boolean clientHelloSent = false;
    private DatagramSocket socket = null;
    private volatile int socketIndex, sentCount;
    private UdpSocketCreatorThread socketCreator;
    private volatile boolean running;

    private SecureChannel packetBuilder;
    private byte[] buffer;

    /**
     * packetSendingLimit is read once from config. initSocket runs after the creator thread exists
     * and fills the single queue slot.
     */
    public UdpSocketProvider(SIPProvider provider) {
        this.provider = provider;

        queueCapacity = 1;
        receiverSlots = 2;
        packetSendingLimit = SIPProvider.getConfig().signallingPacketSendingLimit;

        socketQueue = new ArrayBlockingQueue<>(queueCapacity);

        receiver = new SipRecvThread(this.provider, "SIPRecvThreadQUIC");
        receiver.start();

        socketIndex = 0;
        sentCount = 0;

        socketCreator = new UdpSocketCreatorThread();
        running = true;

        packetBuilder = new SecureChannel();
        packetBuilder.reset();

        buffer = new byte[4096];

        initSocket();
    }

    /**
     * The socket is bound to the receiver before it is queued; put cannot block here because the
     * queue starts empty. Failures are only logged, leaving the field null, so the first send
     * falls back to the queue head.
     */
    private void initSocket() {
        try {
            socket = new DatagramSocket();
            changeReceiverSocket(socket, socketIndex);
            socketQueue.put(socket);
        } catch (Exception e) {
            app.logging.AppLogger.exception(e);
        }
    }

    /** Sends one payload to the switch. */
    @Override
    public void send(ByteArray payload) throws IOException {
        send(payload, provider.switchAddress);
    }

    /**
     * The payload is mutated: its length is replaced by the encoded length. A closed socket drops
     * the payload after requesting a new one; a null socket also sends nothing but still runs the
     * rotation check.
     */
    public void send(ByteArray payload, InetSocketAddress inetSocketAddress) throws IOException {

        long startT = System.currentTimeMillis();

        // With bypass on this runs on every send, so each payload goes out after a fresh client
        // hello on whatever socket heads the queue. An empty queue makes socket null and the
        // payload is skipped below.
        if (socket == null || SIPProvider.getConfig().enableSocialBypass == 1)
        {
            socket = socketQueue.peek();
            changeReceiverSocket(socket, socketIndex);
            packetBuilder.reset();
            clientHelloSent = false;
        }

        if (!clientHelloSent) {
            sendClientHello(socket, inetSocketAddress);

            app.logging.AppLogger.info("QUIC Client Hello sent");
            clientHelloSent = true;
        }

        if (SIPProvider.loggingEnabled) {
            app.logging.AppLogger.debug("Going to send data using socket at " + socketIndex + " and sentCount: " + sentCount + " signallingSocketQueue.size(): " + socketQueue.size());
        }

        if (socket != null) {

            if (socket.isClosed()) {
                boolean removed = socketQueue.remove(socket);
                if (SIPProvider.loggingEnabled) {
                    app.logging.AppLogger.error("Socket is closed! removed:" + removed + ". creating new Socket. Old Soc: " + socket);
                }
                socketCreator.createNewSocket();
                // don't need to increment socketIndex here
                return;
            }

            app.logging.AppLogger.info("Before quic: " + NumberFormatter.bytesToString(payload.arr, payload.length));

            // encodePacket rewrites the bytes in payload.arr and returns the new length; offset is
            // left unchanged, and sendData sends from offset up to offset plus the new length.
            payload.length = packetBuilder.encodePacket(payload.arr, payload.offset, payload.length);

            app.logging.AppLogger.info("After quic: " + NumberFormatter.bytesToString(payload.arr, payload.length));

            sendData(socket, payload, inetSocketAddress);
        } else {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.error("Socket at " + socketIndex + " is null. ");
            }
            socketCreator.createNewSocket();
        }

        // With a limit of 5 and bypass on, the fifth counted send makes sentCount 5 and 5 % 5 ==
        // 0. The counter resets, a new socket is requested, socketIndex becomes 1 and the old
        // socket leaves the queue, so the next send peeks the new one and rebinds the receiver.
        // The check is only reached when sentCount > 0, which needs a positive limit, so the
        // modulo never divides by 0.
        if (sentCount > 0 && (sentCount % packetSendingLimit) == 0) {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.info("sendPacketCount>0 && (sendPacketCount % signallingpacketSendingLimit) == 0 : Going to create new socket");
            }
            sentCount = 0;
            socketCreator.createNewSocket();
            socketIndex++;

            if (socket != null) {
                socketQueue.remove(socket);
            }
        }
        if (SIPProvider.loggingEnabled) {
            app.logging.AppLogger.debug("Time needed to send over quic : " + (System.currentTimeMillis() - startT));
        }

    }

    /**
     * Errors are logged and swallowed, so send goes on to the payload even if the hello failed;
     * nothing is sent for a null or closed socket.
     */
    private void sendClientHello(DatagramSocket socket, InetSocketAddress inetSocketAddress) {
        int size = packetBuilder.buildRequest(buffer);
        try {
            if (socket != null && !socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, 0, size);
                app.logging.AppLogger.info("server address " + inetSocketAddress);
                packet.setSocketAddress(inetSocketAddress);
                socket.send(packet);
                if (SIPProvider.loggingEnabled) {
                    app.logging.AppLogger.debug("SocketProviderUDP: data sent over ip addr: " + socket.getRemoteSocketAddress() + " index: " + socketIndex);
                }
            }
        } catch (Exception e) {
            app.logging.AppLogger.error("Error in sending client hello using QUIC: " + e);
        }
    }

    /**
     * Keeps the receiver as it is when it is unpaused on an open socket already tagged with this
     * socketIndex; otherwise it pauses the receiver and hands over the socket with socketIndex as
     * callerId.
     */
    private void changeReceiverSocket(DatagramSocket socket, int socketIndex) {
        int receiverIndex = socketIndex % receiverSlots;
        if (null == receiver || null == socket) {
            return;
        }
        if (!receiver.paused && receiver.socket != null && !receiver.socket.isClosed()) {
            if (receiver.callerId == socketIndex || socket == null || socket.isClosed()) {
                return; //if same socket is receiving, no need to re-instantiate receiver
            }
        }
        if (SIPProvider.loggingEnabled) {
            app.logging.AppLogger.info("closing old socket at " + receiverIndex);
        }
        try {
            receiver.pauseReceiving();
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.info("Going to change socket of receiver " + receiver.getName() + " with new socket :" + socket.getRemoteSocketAddress() + " status :" + socket.isConnected() + " receiver status: " + receiver.paused);
            }
            receiver.changeSocket(socket, socketIndex);
        } catch (Exception e) {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.error("Could not close old socket : " + e);
            }
            app.logging.AppLogger.exception(e);
        }
    }

    /**
     * After a successful send it calls receiver.stopReceiving(). On any failure it drops the queue
     * head, asks the creator for a socket and rethrows.
     */
    private void sendData(DatagramSocket socket, ByteArray payload, InetSocketAddress inetSocketAddress) throws IOException {
        try {
            if (socket != null && !socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(payload.arr, payload.offset, payload.length);
                app.logging.AppLogger.info("server address " + inetSocketAddress);
                packet.setSocketAddress(inetSocketAddress);
                socket.send(packet);
                if (SIPProvider.loggingEnabled) {
                    app.logging.AppLogger.debug("SocketProviderUDP: data sent over ip addr: " + socket.getRemoteSocketAddress() + " index: " + socketIndex);
                }
                receiver.stopReceiving();

                if (SIPProvider.getConfig().enableSocialBypass == 1 && packetSendingLimit > 0) {
                    sentCount++;
                }
            } else {
                try {
                    socketQueue.remove(socket);
                } catch (Exception e) {
                }
                socketCreator.createNewSocket();
            }
        } catch (Exception e) {
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.error("SocketProviderQUIC: data sent failed. Exception: " + e);
            }

            try {
                // remove() drops the head and throws when the queue is empty, which is swallowed.
                socketQueue.remove();
            } catch (Exception ee) {
            }
            socketCreator.createNewSocket();
            throw e;
        }
    }

    /**
     * idle is only ever set to true, so every pass waits first, and each notify or interrupt
     * allows at most one creation attempt. createNewSocket clears createRequested, and nothing in
     * this class sets it again.
     */
    private final class UdpSocketCreatorThread extends Thread {
        private volatile boolean running = false;
        private boolean idle = true, createRequested = true;
        int createdCount = 0;
        private int failureCount = 0;

        public UdpSocketCreatorThread() {
            super("UDPSocketProvider");
            this.running = true;
            this.idle = true;
            this.start();
            if (SIPProvider.loggingEnabled) {
                app.logging.AppLogger.debug("UDPSocketProvider started");
            }
        }

        public void createNewSocket() {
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
                // An if, not a loop: after any wakeup, including an interrupt, it goes straight to
                // the creation step unless running was cleared.
                if (idle || createRequested || socketQueue.remainingCapacity() == 0) {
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
                    if (!running) {
                        break;
                    }
                }

                try {
                    // Sockets are only created with social bypass on; with it off, a wakeup
                    // creates nothing.
                    if (SIPProvider.getConfig().enableSocialBypass == 1) {
                        if (SIPProvider.loggingEnabled) {
                            app.logging.AppLogger.info("Creating new socket at " + createdCount);
                        }

                        long t = System.currentTimeMillis();
                        DatagramSocket socket = new DatagramSocket();
                        try {
                            // With capacity 1, put blocks while the slot is occupied, for example
                            // when createNewSocket is called before send removes the rotated
                            // socket. An interrupt from halt() then closes the new socket.
                            socketQueue.put(socket);
                        } catch (InterruptedException ie) {
                            socket.close();
                            throw ie;
                        }
                        // If halt() ran while the socket was being queued, the socket is taken
                        // back out and closed, so it is not left behind after closeAll.
                        if (!running && socketQueue.remove(socket)) {
                            socket.close();
                        }
                        if (SIPProvider.loggingEnabled) {
                            app.logging.AppLogger.info("New socket creation time : " + (System.currentTimeMillis() - t));
                        }
                        createdCount++;
                    }
                    failureCount++;
                } catch (Exception e) {
                    if (SIPProvider.loggingEnabled) {
                        app.logging.AppLogger.error("SocketManagerUDP Could not Create socket : " + e);
                    }
                    app.logging.AppLogger.exception(e);
                    failureCount++;
                }
            }
        }

        /**
         * The interrupt wakes the thread from wait() or a blocking put; with running false, the
         * loop then ends.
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
     * Shuts down by pausing the receiver, stopping the creator and closing every queued socket.
     * callerId -1 matches no socketIndex, so a later send always rebinds the receiver.
     */
    public void closeAll() {
        running = false;
        if (null != receiver) {
            receiver.pauseReceiving();
            receiver.callerId = -1;
        }
        // Halting before closing queued sockets means a socket the creator puts afterwards is
        // removed and closed by its own !running check.
        socketCreator.halt();
        for (DatagramSocket socket : socketQueue) {
            if (null != socket) {
                try {
                    (socket).close();
                } catch (Exception e) {
                    app.logging.AppLogger.exception(e);
                }
            }
        }
        socketQueue.clear();
    }

}
