package stubs.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;

/**
 * The switch replacement's relay for one peer-to-peer file transfer, on 127.0.0.1: the receiving
 * side makes itself known by its two-byte hole-punching packets, the sending side by any other
 * packet, and each packet goes on to the other side once that side is known. It closes after a
 * minute without packets.
 */
public final class FileRelay {

    /** Opens a relay and gives its "host:port". */
    public static String open() throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(60000);
        Thread thread = new Thread(() -> relay(socket), "FileRelay");
        thread.setDaemon(true);
        thread.start();
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private static void relay(DatagramSocket socket) {
        SocketAddress receiver = null;
        SocketAddress sender = null;
        byte[] buffer = new byte[2048];
        try (DatagramSocket closing = socket) {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                SocketAddress from = packet.getSocketAddress();
                if (packet.getLength() == 2 && buffer[0] == 0 && buffer[1] == 0) {
                    receiver = from;
                } else if (!from.equals(receiver)) {
                    sender = from;
                }
                SocketAddress to = from.equals(receiver) ? sender : receiver;
                if (to != null) {
                    socket.send(new DatagramPacket(buffer, packet.getLength(), to));
                }
            }
        } catch (IOException idleOrClosed) {
        }
    }
}
