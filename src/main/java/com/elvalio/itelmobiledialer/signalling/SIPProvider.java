/*
 * Speaks a SIP-style text protocol with one switch over the UDP, TCP, TLS or RTMP transport that
 * the settings name, and reports the results to the owning DialerService. Every outgoing request
 * passes through sendRequest, which numbers it, records it in sendCounts and the shared
 * pendingMessages queue, and sends it. A one-second timer resends each request until a response
 * with the same Call-ID and CSeq arrives, or until five sends have gone out, and then reports 408.
 * Incoming packets enter through onPacketReceived, which passes responses to onResponse and
 * acknowledged, deduplicated requests to onRequest. Nothing is sent before start runs, and stop
 * drops this provider's pending requests.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.filereceiver.FileInfo;
import com.elvalio.itelmobiledialer.filereceiver.FileReceiveManager;
import com.elvalio.itelmobiledialer.filereceiver.FileSendQueue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.receive.RtmpSocketProvider;
import com.elvalio.itelmobiledialer.signalling.receive.SocketProvider;
import com.elvalio.itelmobiledialer.signalling.receive.TcpSocketManager;
import com.elvalio.itelmobiledialer.signalling.receive.TlsSocketManager;
import com.elvalio.itelmobiledialer.signalling.receive.UdpSocketProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The signalling to the switch: registration, balance, calls, IMs, SMS and presence, sent through
 * one of the socket providers in signalling.receive and received through their callbacks.
 * Each message is a SIP-like text: a first line, "Name: value" headers and an optional body after
 * an empty line. Requests stay in pendingMessages and are resent until their answer comes.
 */
public class SIPProvider {
    public static volatile boolean running = false;
    public static boolean loggingEnabled = true;
    public static boolean debugEnabled = loggingEnabled;

    /**
     * Set only by a REGISTER answer and cleared by stop, so it is false until the switch has
     * accepted a registration.
     */
    public static volatile boolean registered = false;
    /**
     * Taken from the Balance header of any received packet, whether a request or a response,
     * before that packet is dispatched.
     */
    public static volatile String balance = "";
    public static volatile String balanceText = "";
    public static volatile String currency = "";
    /** Presence of each subscriber by number; 4 is offline. */
    public static final Map<String, Integer> subscriberStatus = new ConcurrentHashMap<>();
    /**
     * Both aliases refer to the same map object as subscriberStatus, so a put through any of the
     * three names is seen through all of them.
     */
    public static final Map<String, Integer> presenceStatus = subscriberStatus;
    public static final Map<String, Integer> presenceStatuses = subscriberStatus;
    /** Requests sent and not yet answered; resent until the switch replies. */
    public static final LinkedBlockingQueue<ByteArray> pendingMessages = new LinkedBlockingQueue<>();

    /**
     * Static and replaced by each constructor, so getConfig reflects the settings that were read
     * when the latest provider was made.
     */
    private static Config config = new Config();
    private static final StunInfo stunInfo = new StunInfo();

    /**
     * The timer runs every second from start, not from each send. A request sent with count 1 is
     * resent at the next four ticks (counts 2 to 5) and dropped as 408 at the fifth tick, about
     * five seconds after it was first sent.
     */
    private static final int RESEND_MILLIS = 1000;
    private static final int MAX_SENDS = 5;

    public InetSocketAddress switchAddress;
    public InetSocketAddress serverAddress;
    private final DialerService service;
    private SocketProvider transport;
    private Timer resendTimer;
    /**
     * Raised for each request and reset for each new provider; a response is matched by this
     * number together with the Call-ID.
     */
    private int cseq = 0;
    /** This provider's requests in pendingMessages, with the times each was sent. */
    private final Map<ByteArray, Integer> sendCounts = new ConcurrentHashMap<>();
    /**
     * Set by unregister and cleared by register; read by the nonce retry, so a logout that meets a
     * 401 still carries Expires: 0.
     */
    private volatile boolean unregistering;
    /** Whether the last register sent carried the proof for the switch's nonce. */
    private volatile boolean authorizing;
    private FileSendQueue fileSendQueue;
    private FileReceiveManager fileReceiveManager;
    /** Each file invite sent and not answered yet: {number, path} by Call-ID. */
    private final Map<String, String[]> fileInvites = new ConcurrentHashMap<>();
    /**
     * Keys are "Call-ID CSeq", so a request that the switch resends is acknowledged again but
     * handled only once.
     */
    private final java.util.Set<String> handledRequests = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Switch address and transport, from the settings "switch_ip", "switch_port", "transport". */
    public static final class Config {
        public ByteArray SWITCH_IP = new ByteArray(AppPreferences.getString("switch_ip", "127.0.0.1"));
        public int SWITCH_PORT = Integer.parseInt(AppPreferences.getString("switch_port", "5060"));
        /**
         * Defaults to 5062 when switch_port holds its default of 5060.
         */
        public int rtmpPort = SWITCH_PORT + 2;
        public boolean useXorEncoding = false;
        public int enableSocialBypass = 0;
        public int signallingPacketSendingLimit = 0;
        public ByteArray tcpEncodeExtension = new ByteArray(0);
        /**
         * "tcp", "tls" and "rtmp" select their socket managers; any other value selects UDP.
         */
        public String transport = AppPreferences.getString("transport", "udp");
        private int headerLength = 0;

        public int getHeaderLength() {
            return headerLength;
        }
    }

    /** What the switch tells at registration: IM support and the dialer update offer. */
    public static final class StunInfo {
        /**
         * Filled only when a REGISTER answer leaves the user registered; otherwise the earlier
         * values stay.
         */
        public boolean IM = false;
        public boolean mandatoryAutoUpdate = false;
        public ByteArray dialerVersion = new ByteArray(0);
        public ByteArray mandatoryUpdateReason = new ByteArray(0);
        public ByteArray autoUpdateUrl = new ByteArray(0);
    }

    public SIPProvider(DialerService service) {
        this.service = service;
        config = new Config();
        switchAddress = new InetSocketAddress(config.SWITCH_IP.toString(), config.SWITCH_PORT);
        // Both fields hold the same address object from the freshly read config.
        serverAddress = switchAddress;
    }

    public static Config getConfig() {
        return config;
    }

    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    /**
     * An empty or non-numeric balance gives 0. For example, "" parses with an exception and
     * returns 0, while "0.12" returns 0.12.
     */
    public static double getBalance() {
        try {
            return Double.parseDouble(balance);
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte[] getHeaderBytes() {
        return new byte[0];
    }

    public static byte[] getEncodedHeaderBytes() {
        return getHeaderBytes();
    }

    public static void processHeader(ByteArray header) {
    }

    public Context getContext() {
        return service;
    }

    /** Opens the transport that the config names and registers the stored user. */
    public synchronized void start() {
        running = true;
        if (config.transport.equals("tcp")) {
            TcpSocketManager tcp = new TcpSocketManager(this);
            tcp.resume();
            transport = tcp;
        } else if (config.transport.equals("tls")) {
            TlsSocketManager tls = new TlsSocketManager(this);
            tls.resume();
            transport = tls;
        } else if (config.transport.equals("rtmp")) {
            RtmpSocketProvider rtmp = new RtmpSocketProvider(this);
            rtmp.resume();
            transport = rtmp;
        } else {
            transport = new UdpSocketProvider(this);
        }
        fileSendQueue = new FileSendQueue(this);
        fileReceiveManager = new FileReceiveManager(this);
        // A daemon timer, so it does not keep the process alive. Its first run comes one interval
        // after start.
        resendTimer = new Timer("SIPResend", true);
        resendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                resendPending();
            }
        }, RESEND_MILLIS, RESEND_MILLIS);
        register();
    }

    public synchronized void stop() {
        running = false;
        registered = false;
        // pendingMessages is static and shared, so only the requests this provider recorded are
        // taken out of it.
        pendingMessages.removeAll(sendCounts.keySet());
        sendCounts.clear();
        // The timer and the file queue are both created in start, so a null timer means the queue
        // was never made.
        if (resendTimer != null) {
            resendTimer.cancel();
            fileSendQueue.stopThread();
        }
        if (transport instanceof TcpSocketManager) {
            ((TcpSocketManager) transport).pause();
        } else if (transport instanceof TlsSocketManager) {
            ((TlsSocketManager) transport).pause();
        } else if (transport instanceof RtmpSocketProvider) {
            ((RtmpSocketProvider) transport).closeReceivers();
        } else if (transport instanceof UdpSocketProvider) {
            ((UdpSocketProvider) transport).closeAll();
        }
        // After this point send drops every text silently, until start opens a new transport.
        transport = null;
    }

    /**
     * A fresh Call-ID, and both flags are reset so that a 401 answer leads to one retry with the
     * proof.
     */
    public void register() {
        unregistering = false;
        authorizing = false;
        sendRequest("REGISTER", "switch", newCallId(), "", "");
    }

    /** Registers with the proof for the switch's nonce. */
    private void register(String nonce) {
        authorizing = true;
        String user = UserSession.getUsername();
        sendRequest("REGISTER", "switch", newCallId(), "Authorization: "
                + NumberFormatter.encodePassword(nonce, user, UserSession.getPassword()) + "\r\n"
                + (unregistering ? "Expires: 0\r\n" : ""), "");
    }

    /**
     * The answer sets registered false, because onResponse also requires the answer's Expires not
     * to be "0".
     */
    public void unregister() {
        unregistering = true;
        authorizing = false;
        sendRequest("REGISTER", "switch", newCallId(), "Expires: 0\r\n", "");
    }

    /**
     * The answer's Balance header is stored by onPacketReceived; the INFO answer then makes the
     * service show it.
     */
    public void requestBalance() {
        sendRequest("INFO", "switch", newCallId(), "Info: balance\r\n", "");
    }

    /** Places a call; the switch answers, refuses or later ends it under callId. */
    public void startCall(String number, String callId) {
        sendRequest("INVITE", number, callId, "", "");
    }

    public void sendMessage(String to, String text, String callId) {
        sendRequest("MESSAGE", to, callId, "", text);
    }

    /**
     * Sends a group's message to each of its members but this user, all under the Call-ID of its
     * row; each member learns the group from it.
     */
    public void sendGroupMessage(String groupId, String groupName, String[] members, String text, String callId) {
        String all = android.text.TextUtils.join(";", members);
        if (!java.util.Arrays.asList(members).contains(UserSession.getUsername())) {
            all += ";" + UserSession.getUsername();
        }
        String headers = "Group: " + groupId + "\r\nGroup-Name: " + groupName + "\r\nMembers: " + all + "\r\n";
        for (String member : members) {
            if (!member.equals(UserSession.getUsername())) {
                sendRequest("MESSAGE", member, callId, headers, text);
            }
        }
    }

    public void sendSms(String to, String text, String callId) {
        sendRequest("MESSAGE", to, callId, "Type: sms\r\n", text);
    }

    /** Tells the switch this user's presence: 1 online, 4 offline. */
    public void publishPresence(int status) {
        sendRequest("PUBLISH", "switch", newCallId(), "Status: " + status + "\r\n", "");
    }

    public void subscribe(String number) {
        sendRequest("SUBSCRIBE", number, newCallId(), "", "");
    }

    /** Queues a file for number; its invite goes out when the files before it are done. */
    public void sendFile(String number, String path) {
        fileSendQueue.enqueueFile(number, path);
    }

    /** Offers a file to number; the switch answers with the relay that carries its data. */
    public void sendFileTransferInvite(ByteArray number, FileInfo info, String callId) {
        // Stored before sending, so even an immediate answer finds the file's number and path.
        fileInvites.put(callId, new String[]{number.toString(), info.getPath()});
        sendRequest("INVITE", number.toString(), callId, "Type: file\r\n", "a=file-selector:name:\"" + info.getName()
                + "\" type:" + info.getType() + " size:" + info.getSize() + " hash:md5:" + info.getHashKey()
                + "\r\na=file-disposition:attachment\r\na=chunk-size:1024\r\na=zipped:false\r\n");
    }

    /**
     * The hex of the current milliseconds followed by the hex of a random number.
     */
    public static String newCallId() {
        return Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(NumberFormatter.nextRandom());
    }

    /**
     * Synchronized, so CSeq numbers and queue order follow the send order. Each header must end
     * with \r\n; the extra \r\n closes the head. For example, "MESSAGE sip:123 SIP/2.0", From, To,
     * Call-ID, "CSeq: 7 MESSAGE", the headers, an empty line and then the body.
     */
    private synchronized void sendRequest(String method, String to, String callId, String headers, String body) {
        String text = method + " sip:" + to + " SIP/2.0\r\nFrom: " + UserSession.getUsername() + "\r\nTo: " + to
                + "\r\nCall-ID: " + callId + "\r\nCSeq: " + (++cseq) + " " + method + "\r\n" + headers + "\r\n" + body;
        ByteArray message = new ByteArray(text);
        // Recorded before the send, so an answer that comes at once can be matched.
        sendCounts.put(message, 1);
        pendingMessages.add(message);
        send(text);
    }

    private void send(String text) {
        // Read once into a local so that a concurrent stop cannot null the transport between the
        // check and the call. A failed send is logged, and the request stays pending, so the timer
        // sends it again.
        SocketProvider out = transport;
        if (out == null) {
            return;
        }
        try {
            out.send(new ByteArray(text));
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
        }
    }

    /** Sends again each request not answered yet, and drops it after MAX_SENDS tries. */
    private void resendPending() {
        for (ByteArray message : sendCounts.keySet()) {
            Integer sends = sendCounts.get(message);
            if (sends != null && sends >= MAX_SENDS) {
                // The switch never answered: the request ends as timed out.
                if (sendCounts.remove(message) != null) {
                    pendingMessages.remove(message);
                    String cseqValue = header(message.toString(), "CSeq");
                    // The method is the text after the space in CSeq; for example, "7 MESSAGE"
                    // gives MESSAGE. It is reported as 408 with an empty text.
                    onResponse(408, cseqValue.substring(cseqValue.indexOf(' ') + 1), header(message.toString(), "Call-ID"), "");
                }
            } else if (sends != null && sendCounts.replace(message, sends + 1) != null) {
                send(message.toString());
            }
        }
    }

    public void onPacketReceived(ByteArray data, InetSocketAddress from) {
        if (data.length <= 0) {
            return;
        }
        String text = data.toString();
        if (loggingEnabled) {
            app.logging.AppLogger.debug("SIP received:\r\n" + text);
        }
        // Up to the first \r. A packet without one gives an empty line, and it matches neither
        // branch below; only its Balance is used.
        String firstLine = text.substring(0, Math.max(0, text.indexOf('\r')));
        String callId = header(text, "Call-ID");
        String cseqValue = header(text, "CSeq");
        if (!header(text, "Balance").isEmpty()) {
            balance = header(text, "Balance");
            currency = header(text, "Currency");
            balanceText = balance;
        }
        // Each request with the same Call-ID and CSeq is claimed. A duplicate or unknown response
        // matches nothing and is ignored.
        if (firstLine.startsWith("SIP/2.0 ")) {
            boolean answered = false;
            for (ByteArray request : sendCounts.keySet()) {
                if (header(request.toString(), "Call-ID").equals(callId) && header(request.toString(), "CSeq").equals(cseqValue)
                        && sendCounts.remove(request) != null) {
                    pendingMessages.remove(request);
                    answered = true;
                }
            }
            if (answered) {
                // "SIP/2.0 200 OK" gives 200 from characters 8 to 11; the method comes from the
                // CSeq header.
                onResponse(Integer.parseInt(firstLine.substring(8, 11)), cseqValue.substring(cseqValue.indexOf(' ') + 1), callId, text);
            }
        } else if (firstLine.indexOf(' ') > 0) {
            // Every copy of a request gets 200, so the switch stops resending it, but onRequest
            // runs only for the first copy.
            send("SIP/2.0 200 OK\r\nCall-ID: " + callId + "\r\nCSeq: " + cseqValue + "\r\n\r\n");
            if (handledRequests.add(callId + " " + cseqValue)) {
                onRequest(firstLine.substring(0, firstLine.indexOf(' ')), callId, text);
            }
        }
    }

    private void onResponse(int status, String method, String callId, String text) {
        if (method.equals("REGISTER")) {
            // The first 401 is answered with the proof for the Nonce header; a 401 to that retry
            // falls through and leaves registered false.
            if (status == 401 && !authorizing) {
                register(header(text, "Nonce"));
                return;
            }
            registered = status == 200 && !header(text, "Expires").equals("0");
            if (registered) {
                stunInfo.IM = header(text, "IM").equals("1");
                stunInfo.mandatoryAutoUpdate = header(text, "Mandatory-Update").equals("1");
                stunInfo.dialerVersion = new ByteArray(header(text, "Dialer-Version"));
                stunInfo.mandatoryUpdateReason = new ByteArray(header(text, "Update-Reason"));
                stunInfo.autoUpdateUrl = new ByteArray(header(text, "Update-Url"));
            }
            service.onRegistrationChanged(header(text, "Operator"));
        } else if (method.equals("INFO")) {
            service.onBalanceChanged();
        } else if (method.equals("INVITE") && fileInvites.containsKey(callId)) {
            String[] file = fileInvites.remove(callId);
            if (status == 200) {
                fileSendQueue.startFileSending(0, relay(text), file[1], file[0], callId);
            } else {
                fileSendQueue.onFileSendingFailedForError(file[0], String.valueOf(status), callId);
            }
        } else if (method.equals("INVITE") && status != 200) {
            service.onCallFinished(callId, 0, status, 0);
        } else if (method.equals("MESSAGE")) {
            service.onMessageStatus(callId, status);
        }
    }

    private void onRequest(String method, String callId, String text) {
        String from = header(text, "From");
        if (method.equals("BYE")) {
            // Expects numeric Duration (seconds) and Rate headers.
            service.onCallFinished(callId, Integer.parseInt(header(text, "Duration")), 200, Double.parseDouble(header(text, "Rate")));
        } else if (method.equals("MESSAGE") && !header(text, "Group").isEmpty()) {
            service.onGroupMessageReceived(header(text, "Group"), header(text, "Group-Name"), header(text, "Members"), from,
                    text.substring(text.indexOf("\r\n\r\n") + 4), callId);
        } else if (method.equals("MESSAGE")) {
            service.onMessageReceived(from, text.substring(text.indexOf("\r\n\r\n") + 4), callId);
        } else if (method.equals("INVITE") && header(text, "Type").equals("file")) {
            FileInfo info = new FileInfo(new ByteArray(text.substring(text.indexOf("\r\n\r\n") + 4)));
            fileReceiveManager.startReceiving(info, 0, relay(text), from, callId);
        } else if (method.equals("NOTIFY")) {
            // Stored before the service is told, because onPresenceChanged reads the status back
            // from this map.
            subscriberStatus.put(from, Integer.valueOf(header(text, "Status")));
            service.onPresenceChanged(from);
        }
    }

    /** The address in a message's "Relay: host:port" header. */
    private static InetSocketAddress relay(String message) {
        String relay = header(message, "Relay");
        return new InetSocketAddress(relay.substring(0, relay.lastIndexOf(':')),
                Integer.parseInt(relay.substring(relay.lastIndexOf(':') + 1)));
    }

    /** The value of a header line "name: value", or "" when the message's head has none. */
    public static String header(String message, String name) {
        int headEnd = message.indexOf("\r\n\r\n");
        ByteArray value = new ByteArray();
        new ByteArray(headEnd < 0 ? message : message.substring(0, headEnd + 2))
                .getStrValueUptoSlashR("\n" + name + ": ", value, 1000);
        return value.toString();
    }

    public void onDatagramReceived(ByteArray data, InetSocketAddress from) {
        onPacketReceived(data, from);
    }

    /**
     * Stream transports give no sender, so the data is attributed to the switch.
     */
    public void onStreamDataReceived(ByteArray data) {
        onPacketReceived(data, switchAddress);
    }

    /** Tells the switch that a file transfer is over, so it frees the relay. */
    public void endFileTransfer(String callId) {
        sendRequest("BYE", "switch", callId, "", "");
    }

    public void endFileTransferCall(String callId) {
        endFileTransfer(callId);
    }
}
