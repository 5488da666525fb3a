package stubs.server;

import com.elvalio.itelmobiledialer.signalling.builder.SecureChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Replacement of the switch, on 127.0.0.1: the app's SIP-like signalling over UDP (masked, after a
 * client hello) on port, TCP (two-byte length frames) and TLS-like records on port + 1, and
 * RTMP-like frames on port + 2. It registers the users of StubAccounts with the nonce proof,
 * answers the balance, connects calls and ends them after callSeconds (or when the credit runs
 * out), charging each started minute at the rate of the longest matching prefix in rates.csv,
 * refuses a call that the balance can't pay, passes IMs between registered users, takes SMS and
 * tells subscribers of presence changes; it answers a presence SUBSCRIBE for its accounts only. A file offered to a registered user goes to that user with
 * a FileRelay that both sides are told of.
 */
public final class SwitchStub {
    /** How long the far end keeps a connected call before it hangs up. */
    public volatile int callSeconds = 60;
    /** Each SMS taken: {from, to, text}. */
    public final List<String[]> smsTaken = new CopyOnWriteArrayList<>();
    /** The update offer's headers, sent with each registration; none until offerUpdate. */
    private volatile String updateOffer = "";

    private final DatagramSocket udp;
    private final ServerSocket stream;
    private final ServerSocket rtmp;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, Integer> presence = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> subscribers = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    /** How a message reaches one client: the transport it registered over. */
    private interface Peer {
        void send(String message) throws IOException;
    }

    public SwitchStub() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket bound = null;
        ServerSocket tcp = null;
        ServerSocket frames = null;
        // The three ports must lie side by side, so a port with a busy neighbour is tried again.
        while (frames == null) {
            bound = new DatagramSocket(new InetSocketAddress(loopback, 0));
            try {
                tcp = new ServerSocket(bound.getLocalPort() + 1, 50, loopback);
                frames = new ServerSocket(bound.getLocalPort() + 2, 50, loopback);
            } catch (IOException e) {
                bound.close();
                if (tcp != null) {
                    tcp.close();
                }
                tcp = null;
            }
        }
        udp = bound;
        stream = tcp;
        rtmp = frames;
    }

    /** Offers the dialer version to registering users, mandatory or not, with the reason and download address. */
    public void offerUpdate(String version, boolean mandatory, String reason, String url) {
        updateOffer = "Dialer-Version: " + version + "\r\nMandatory-Update: " + (mandatory ? 1 : 0)
                + "\r\nUpdate-Reason: " + reason + "\r\nUpdate-Url: " + url + "\r\n";
    }

    public int port() {
        return udp.getLocalPort();
    }

    public void start() {
        thread(this::receiveDatagrams);
        thread(() -> accept(stream, false));
        thread(() -> accept(rtmp, true));
    }

    public void stop() {
        running = false;
        udp.close();
        try {
            stream.close();
            rtmp.close();
        } catch (IOException ignored) {
        }
        timer.shutdownNow();
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body, "SwitchStub");
        thread.setDaemon(true);
        thread.start();
    }

    private void receiveDatagrams() {
        byte[] buffer = new byte[4096];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                continue;
            }
            if (SecureChannel.isHello(packet.getData(), packet.getLength())) {
                continue;
            }
            SecureChannel.mask(packet.getData(), 0, packet.getLength());
            SocketAddress from = packet.getSocketAddress();
            handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), message -> {
                byte[] data = message.getBytes(StandardCharsets.UTF_8);
                SecureChannel.mask(data, 0, data.length);
                udp.send(new DatagramPacket(data, data.length, from));
            });
        }
    }

    private void accept(ServerSocket server, boolean rtmpFrames) {
        while (running) {
            try {
                Socket socket = server.accept();
                thread(() -> serve(socket, rtmpFrames));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads one connection: RTMP-like frames, TLS-like records (first byte 0x17) or TCP frames. */
    private void serve(Socket socket, boolean rtmpFrames) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first = in.read();
            boolean tls = !rtmpFrames && first == 0x17;
            int headerLength = rtmpFrames ? 12 : tls ? 5 : 2;
            byte[] header = new byte[headerLength];
            header[0] = (byte) first;
            in.readFully(header, 1, headerLength - 1);
            Peer peer = message -> {
                byte[] data = message.getBytes(StandardCharsets.UTF_8);
                byte[] head = new byte[headerLength];
                if (rtmpFrames) {
                    head[0] = 3;
                    head[4] = (byte) (data.length >> 16);
                    head[7] = 0x12;
                } else if (tls) {
                    head[0] = 0x17;
                    head[1] = 3;
                    head[2] = 3;
                }
                head[headerLength - (rtmpFrames ? 7 : 2)] = (byte) (data.length >> 8);
                head[headerLength - (rtmpFrames ? 6 : 1)] = (byte) data.length;
                synchronized (out) {
                    out.write(head);
                    out.write(data);
                    out.flush();
                }
            };
            while (running) {
                int length = rtmpFrames ? (header[4] & 0xff) << 16 | (header[5] & 0xff) << 8 | header[6] & 0xff
                        : (header[headerLength - 2] & 0xff) << 8 | header[headerLength - 1] & 0xff;
                byte[] data = new byte[length];
                in.readFully(data);
                handle(new String(data, StandardCharsets.UTF_8), peer);
                in.readFully(header);
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Carries out one request from a client and answers it. */
    private void handle(String message, Peer peer) {
        String firstLine = message.substring(0, Math.max(0, message.indexOf("\r\n")));
        if (firstLine.startsWith("SIP/2.0") || firstLine.indexOf(' ') < 0) {
            return;
        }
        String method = firstLine.substring(0, firstLine.indexOf(' '));
        String user = header(message, "From");
        String to = header(message, "To");
        String callId = header(message, "Call-ID");
        String reply = "Call-ID: " + callId + "\r\nCSeq: " + header(message, "CSeq") + "\r\n";
        StubAccounts.Account account = StubAccounts.get(user);
        try {
            if (method.equals("REGISTER")) {
                register(message, user, account, peer, reply);
                return;
            }
            if (account == null || !peers.containsKey(user)) {
                peer.send("SIP/2.0 403 Forbidden\r\n" + reply + "\r\n");
                return;
            }
            peers.put(user, peer);
            if (method.equals("INFO")) {
                peer.send("SIP/2.0 200 OK\r\n" + reply + balance(account) + "\r\n");
            } else if (method.equals("INVITE") && header(message, "Type").equals("file")) {
                Peer recipient = peers.get(digits(to));
                if (recipient == null) {
                    peer.send("SIP/2.0 480 Temporarily Unavailable\r\n" + reply + "\r\n");
                } else {
                    String relay = "Relay: " + FileRelay.open() + "\r\n";
                    recipient.send(request("INVITE", user, digits(to), callId, "Type: file\r\n" + relay, body(message)));
                    peer.send("SIP/2.0 200 OK\r\n" + reply + relay + "\r\n");
                }
            } else if (method.equals("BYE")) {
                peer.send("SIP/2.0 200 OK\r\n" + reply + "\r\n");
            } else if (method.equals("INVITE")) {
                invite(user, account, to, callId, peer, reply);
            } else if (method.equals("MESSAGE") && header(message, "Type").equals("sms")) {
                String text = body(message);
                RateEndpoints.Rate rate = rate(to, true);
                if (rate == null || !StubAccounts.recordSms(user, to, text, rate.rate)) {
                    peer.send("SIP/2.0 402 Payment Required\r\n" + reply + balance(account) + "\r\n");
                } else {
                    smsTaken.add(new String[]{user, to, text});
                    peer.send("SIP/2.0 200 OK\r\n" + reply + balance(account) + "\r\n");
                }
            } else if (method.equals("MESSAGE")) {
                Peer recipient = peers.get(digits(to));
                if (recipient == null) {
                    peer.send("SIP/2.0 480 Temporarily Unavailable\r\n" + reply + "\r\n");
                } else {
                    recipient.send(message);
                    peer.send("SIP/2.0 200 OK\r\n" + reply + "\r\n");
                }
            } else if (method.equals("PUBLISH")) {
                presence.put(user, Integer.parseInt(header(message, "Status")));
                peer.send("SIP/2.0 200 OK\r\n" + reply + "\r\n");
                notifySubscribers(user);
            } else if (method.equals("SUBSCRIBE") && StubAccounts.get(digits(to)) == null) {
                peer.send("SIP/2.0 404 Not Found\r\n" + reply + "\r\n");
            } else if (method.equals("SUBSCRIBE")) {
                subscribers.computeIfAbsent(digits(to), key -> ConcurrentHashMap.newKeySet()).add(user);
                peer.send("SIP/2.0 200 OK\r\n" + reply + "\r\n");
                peer.send(request("NOTIFY", digits(to), user, newCallId(), "Status: " + status(digits(to)) + "\r\n", ""));
            } else {
                peer.send("SIP/2.0 405 Method Not Allowed\r\n" + reply + "\r\n");
            }
        } catch (IOException e) {
            peers.values().remove(peer);
        } catch (RuntimeException e) {
            try {
                peer.send("SIP/2.0 400 Bad Request\r\n" + reply + "\r\n");
            } catch (IOException ignored) {
            }
        }
    }

    /** First asks for the nonce proof, then checks md5hex(nonce + user + pin). */
    private void register(String message, String user, StubAccounts.Account account, Peer peer, String reply) throws IOException {
        String proof = header(message, "Authorization");
        if (account != null && proof.isEmpty()) {
            // A nonce holds until a proof uses it, so a resent request gets the same one.
            String nonce = nonces.computeIfAbsent(user, key -> newCallId());
            peer.send("SIP/2.0 401 Unauthorized\r\n" + reply + "Nonce: " + nonce + "\r\n\r\n");
            return;
        }
        String nonce = account == null ? null : nonces.remove(user);
        if (nonce == null || !proof.equals(StubAccounts.md5hex(nonce + user + account.pin))) {
            peer.send("SIP/2.0 403 Forbidden\r\n" + reply + "\r\n");
        } else if (header(message, "Expires").equals("0")) {
            peers.remove(user);
            peer.send("SIP/2.0 200 OK\r\n" + reply + "Expires: 0\r\n\r\n");
            notifySubscribers(user);
        } else {
            peers.put(user, peer);
            peer.send("SIP/2.0 200 OK\r\n" + reply + balance(account) + "IM: 1\r\n" + updateOffer + "Operator: Stub switch\r\n\r\n");
            notifySubscribers(user);
        }
    }

    private void invite(String user, StubAccounts.Account account, String to, String callId, Peer peer, String reply) throws IOException {
        RateEndpoints.Rate rate = rate(to, false);
        if (rate == null) {
            peer.send("SIP/2.0 404 Not Found\r\n" + reply + "\r\n");
            return;
        }
        int paidMinutes = (int) Math.floor(account.balance() / rate.rate + 1e-9);
        if (paidMinutes < 1) {
            peer.send("SIP/2.0 402 Payment Required\r\n" + reply + balance(account) + "\r\n");
            return;
        }
        peer.send("SIP/2.0 200 OK\r\n" + reply + "\r\n");
        int seconds = Math.min(callSeconds, paidMinutes * 60);
        timer.schedule(() -> {
            double cost = Math.ceil(seconds / 60.0) * rate.rate;
            StubAccounts.recordCall(user, to, seconds, rate.destination, cost);
            try {
                peer.send(request("BYE", to, user, callId, "Duration: " + seconds + "\r\nRate: " + rate.rate + "\r\nCharge: "
                        + String.format(Locale.US, "%.4f", cost) + "\r\n" + balance(account), ""));
            } catch (IOException ignored) {
            }
        }, seconds, TimeUnit.SECONDS);
    }

    private void notifySubscribers(String user) {
        for (String subscriber : subscribers.getOrDefault(user, Set.of())) {
            Peer peer = peers.get(subscriber);
            if (peer != null) {
                try {
                    peer.send(request("NOTIFY", user, subscriber, newCallId(), "Status: " + status(user) + "\r\n", ""));
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** 1 online, 4 offline: registered and not published as offline. */
    private int status(String user) {
        return peers.containsKey(user) ? presence.getOrDefault(user, 1) : 4;
    }

    /** The rate of the longest prefix of number's digits, after "+" or "00": an SMS destination or a call one. */
    static RateEndpoints.Rate rate(String number, boolean sms) throws IOException {
        String digits = digits(number).replaceFirst("^00", "");
        RateEndpoints.Rate best = null;
        for (RateEndpoints.Rate rate : RateEndpoints.rates()) {
            if (digits.startsWith(rate.prefix) && rate.destination.endsWith("SMS") == sms
                    && (best == null || rate.prefix.length() > best.prefix.length())) {
                best = rate;
            }
        }
        return best;
    }

    private static String balance(StubAccounts.Account account) {
        return "Balance: " + StubAccounts.money(account.balance()) + "\r\nCurrency: USD\r\n";
    }

    private static String request(String method, String from, String to, String callId, String headers, String body) {
        return method + " sip:" + to + " SIP/2.0\r\nFrom: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + callId
                + "\r\nCSeq: 1 " + method + "\r\n" + headers + "\r\n" + body;
    }

    private static String header(String message, String name) {
        int end = message.indexOf("\r\n\r\n");
        String head = end < 0 ? message : message.substring(0, end + 2);
        int start = head.indexOf("\n" + name + ": ");
        if (start < 0) {
            return "";
        }
        start += name.length() + 3;
        return head.substring(start, head.indexOf('\r', start));
    }

    private static String body(String message) {
        int end = message.indexOf("\r\n\r\n");
        return end < 0 ? "" : message.substring(end + 4);
    }

    private static String digits(String number) {
        return number.replaceAll("\\D", "");
    }

    private static String newCallId() {
        return Long.toHexString(System.nanoTime());
    }
}
