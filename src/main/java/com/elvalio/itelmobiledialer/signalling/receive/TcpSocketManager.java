/*
 * Keeps one outgoing TCP connection to the switch for signalling packets and shares that
 * connection with a receive thread. A background creator thread opens connections and puts them
 * into a one-slot queue. send peeks at the queued socket, binds it to the receiver, prefixes the
 * packet with a header and a two-byte length, and writes it. A missing, closed or failing socket
 * is dropped from the queue and another is requested, and the packet itself is not retried.
 * Nothing connects until resume wakes the creator, and pause closes queued sockets and stops that
 * thread.
 */
package com.elvalio.itelmobiledialer.signalling.receive;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import static com.elvalio.itelmobiledialer.signalling.SIPProvider.debugEnabled;
import static com.elvalio.itelmobiledialer.signalling.SIPProvider.pendingMessages;

public final class TcpSocketManager implements SocketProvider {
    private SIPProvider provider = null;
    private ArrayBlockingQueue<Socket> socketQueue = null;
    private SipRecvThreadTcp[] receivers = null;
    byte[] buffer = new byte[2000];
    private int queueCapacity;
    private int receiverCount;
    /**
     * Packets allowed on one socket before send rotates to a fresh connection. At 0, as the
     * constructor sets it, writeToSocket never increments sentCount, so the rotation test in send
     * stays false and the modulo by packetLimit is never evaluated.
     */
    private int packetLimit;
    /**
     * Rotation counter: passed to the receiver together with its socket, and reduced modulo
     * receiverCount to pick the receiver; resume sets it back to 0.
     */
    private volatile int socketIndex;
    private volatile int sentCount;
    private TcpSocketCreator socketCreator;
    private volatile boolean paused;

    /**
     * Receive threads start here, but the creator thread starts idle, so no connection is made
     * until resume.
     */
    public TcpSocketManager(SIPProvider provider) {

        this.provider = provider;

        // Start sifnalling threads
        queueCapacity = 1;
        receiverCount = 1;
        packetLimit = 0;

        socketQueue = new ArrayBlockingQueue<Socket>(queueCapacity);

        receivers = new SipRecvThreadTcp[receiverCount];

        for (int i = 0; i < receiverCount; i++) {

            receivers[i] = new SipRecvThreadTcp(this.provider, "SIPRecvThreadTCP_" + i);
            receivers[i].start();
        }

        socketIndex = 0;
        sentCount = 0;

        socketCreator = new TcpSocketCreator();
        paused = true;
    }

    /**
     * Example with packetLimit 3 and social bypass set to 1: after the third successful write
     * sentCount is 3, and 3 % 3 == 0. sentCount returns to 0, socketIndex goes from 0 to 1, the
     * socket leaves the queue and a new one is requested. A later send then uses index 1, so the
     * receiver is rebound unless its callerId is already 1.
     */
    @Override
    public void send(ByteArray ba) throws IOException {
        long timeStart = System.currentTimeMillis();

        // peek leaves the socket queued, so the same connection carries every packet until it is
        // found closed, fails or is rotated out.
        Socket sock = socketQueue.peek();
        assignReceiverSocket(sock, socketIndex);

        if (debugEnabled)
            AppLogger.debug("Going to send data using socket at " + socketIndex +
                    " and sentCount: " + sentCount +
                    " signallingSocketQueue.size(): " + socketQueue.size());

        if (sock != null) {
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
            // No socket yet, for example just after resume before the creator has connected, so
            // the packet is not written.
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
     * Keeps the receiver's current socket when the receiver is running on an open socket and
     * either its callerId equals index or sock is closed. Otherwise it pauses the receiver and
     * hands it sock with index. A null sock leaves the receiver untouched.
     */
    private void assignReceiverSocket(Socket sock, int index) {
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
                    receivers[indexRec].pauseReceiving();
                    if (debugEnabled)
                        AppLogger.info("Going to change socket of receiver " + receivers[indexRec].getName() +
                                " with new socket :" + sock.getRemoteSocketAddress() +
                                " status :" + sock.isConnected() +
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
     * Frames ba in place and writes it: header bytes, then the payload length as two big-endian
     * bytes, then the payload. On any exception the socket is closed and dropped and a new one is
     * requested. The exception then goes back to send's caller, so send's rotation check is
     * skipped.
     */
    private void writeToSocket(Socket sock, ByteArray ba) throws IOException {
        try {
            ByteArray baprefSocial = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);

            byte[] headerByteArray;
            // packet header
            if (SIPProvider.getConfig().tcpEncodeExtension.isEmpty()
                    || !SIPProvider.getConfig().tcpEncodeExtension.toString().equals("102")) {
                headerByteArray = SIPProvider.getHeaderBytes();
            } else {
                headerByteArray = SIPProvider.getEncodedHeaderBytes();

            }

            // fill array with fake header
            if (SIPProvider.getConfig().getHeaderLength() > 0) {
                System.arraycopy(headerByteArray, 0, baprefSocial.arr, 0,
                        (headerByteArray.length > SIPProvider.getConfig().getHeaderLength() ?
                                SIPProvider.getConfig().getHeaderLength() : headerByteArray.length));
                // Runs only when the header source is shorter than the configured length: with 3
                // source bytes and a header length of 8, indices 3 to 7 get random bytes.
                for (int i = headerByteArray.length; i < SIPProvider.getConfig().getHeaderLength(); i++) {
                    baprefSocial.arr[i] = (byte) (NumberFormatter.nextRandom() & 0xff);
                }
            }
            // Worked example for a 300-byte payload and header length 4: index 4 gets 300 >> 8 = 1
            // and index 5 gets 300 & 0xff = 44, so the prefix is 6 bytes. Only the low 16 bits of
            // the length are kept.
            baprefSocial.arr[SIPProvider.getConfig().getHeaderLength()] = (byte)((ba.length >> 8) & 0xff);
            baprefSocial.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte)(ba.length & 0xff);
            baprefSocial.length = SIPProvider.getConfig().getHeaderLength() + 2;

            ba.prepend(baprefSocial);

            if (sock != null && !sock.isClosed()) {
                OutputStream write = sock.getOutputStream();
                write.write(ba.arr, ba.offset, ba.length);
                write.flush();

                if (debugEnabled)
                    AppLogger.debug("SocketProviderTCP: data sent over ip addr: " + sock.getRemoteSocketAddress() +
                            " index: " + socketIndex);

                // The rotation counter advances only after a successful write, and only when
                // social bypass is 1 and packetLimit is positive.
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
            try {
                socketQueue.remove(sock);
                sock.close();
            } catch (Exception ex) {
            }
            socketCreator.requestSocket();

            throw e;
        }
    }

    /******************************** Socket Creator Class******************************************/
    private final class TcpSocketCreator extends Thread {
        private volatile boolean running = false;
        private volatile boolean idle = true;
        private volatile boolean pending = true;
        private int  failedCount = 0;
        int createdCount = 0;

        public TcpSocketCreator() {
            super("UDPSocketProvider");

            running = true;
            this.idle = true;
            start();

            if (debugEnabled)
                AppLogger.debug("TCPPingSocketProvider started");
        }

        public void resumeCreation() {
            if (!idle || !pending)
                return;

            if (debugEnabled)
                AppLogger.debug("resuming socket provider");

            this.idle = false;
            pending = false;

            failedCount = 0;
            createdCount = 0;

            synchronized (this) {
                notify();
            }
        }

        /**
         * Clears only pending, so while idle is still set each call wakes run for a single
         * creation pass before it waits again.
         */
        public void requestSocket() {
            if (debugEnabled)
                AppLogger.debug("createNewSocket called");
            pending = false;
            synchronized (this) {
                notify();
            }
        }

        public void run() {
            running = true;
            createdCount = 0;
            while (running) {
                synchronized (this) {
                    if (idle || pending) {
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

                // running is cleared before the interrupt, so a shutdown during wait exits here
                // instead of opening a socket.
                if (!running)
                    break;

                try {
                    if (debugEnabled)
                        AppLogger.info("Creating new socket at " + createdCount);
                    long time1 = System.currentTimeMillis();

                    Socket newSock = createSocket();
                    if (newSock.isConnected()) {
                        try {
                            // put blocks while the one-slot queue is full, until send or
                            // writeToSocket removes the current socket.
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
                        AppLogger.error("MediaSocketManagerTCP Could not Create socket : " + e);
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
     * Starts a session at index 0 with an empty queue and wakes the creator. Every receiver's
     * callerId becomes -1, which matches no index, so the first send with an open socket rebinds
     * it.
     */
    public void resume(){
        paused = false;
        socketIndex = 0;
        socketQueue.clear();
        socketCreator.resumeCreation();

        for(int i=0; i<receiverCount; i++){
            if(receivers[i] != null)
                receivers[i].callerId = -1;
        }
        AppLogger.info("SocketManager resume time: " + System.currentTimeMillis());
    }

    public void pause() {
        paused = true;

        for(int i=0; i<receiverCount; i++){
            if(receivers[i] != null) {
                receivers[i].closeReceiver();
                receivers[i].callerId = -1;
            }
        }

        for (Iterator<Socket> it=socketQueue.iterator(); it.hasNext();) {
            Socket socket = it.next();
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

    @Override
    public Socket createSocket() throws IOException {
        int port;

        if (SIPProvider.getConfig().useXorEncoding)
            port = SIPProvider.getConfig().SWITCH_PORT + 22;
        else
            port = SIPProvider.getConfig().SWITCH_PORT + 1;

        provider.switchAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), port);

        Socket tcpSocket = new Socket();
        if(debugEnabled)
            AppLogger.verbose("Going to connect to " + provider.switchAddress);
        try {
            tcpSocket.connect(provider.switchAddress, 2*1000);
            if (!tcpSocket.getTcpNoDelay())
                tcpSocket.setTcpNoDelay(true);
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
