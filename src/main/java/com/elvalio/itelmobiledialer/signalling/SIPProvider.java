package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The signalling to the switch: registration, balance, calls, IMs, SMS and presence, sent through
 * one of the socket providers in signalling.receive and received through their callbacks.
 */
public class SIPProvider {
    public static volatile boolean running = false;
    public static boolean loggingEnabled = true;
    public static boolean debugEnabled = loggingEnabled;

    public static volatile boolean registered = false;
    public static volatile String balance = "";
    public static volatile String balanceText = "";
    public static volatile String currency = "";
    /** Presence of each subscriber by number; 4 is offline. */
    public static final Map<String, Integer> subscriberStatus = new ConcurrentHashMap<>();
    public static final Map<String, Integer> presenceStatus = subscriberStatus;
    public static final Map<String, Integer> presenceStatuses = subscriberStatus;
    /** Requests sent and not yet answered; resent until the switch replies. */
    public static final LinkedBlockingQueue<ByteArray> pendingMessages = new LinkedBlockingQueue<>();

    private static Config config = new Config();
    private static final StunInfo stunInfo = new StunInfo();

    public InetSocketAddress switchAddress;
    public InetSocketAddress serverAddress;
    private final Context context;

    /** Switch address and transport, from the settings "switch_ip", "switch_port", "transport". */
    public static final class Config {
        public ByteArray SWITCH_IP = new ByteArray(AppPreferences.getString("switch_ip", "127.0.0.1"));
        public int SWITCH_PORT = Integer.parseInt(AppPreferences.getString("switch_port", "5060"));
        public int rtmpPort = SWITCH_PORT + 2;
        public boolean useXorEncoding = false;
        public int enableSocialBypass = 0;
        public int signallingPacketSendingLimit = 0;
        public ByteArray tcpEncodeExtension = new ByteArray(0);
        public String transport = AppPreferences.getString("transport", "udp");
        private int headerLength = 0;

        public int getHeaderLength() {
            return headerLength;
        }
    }

    /** What the switch tells at registration: IM support and the dialer update offer. */
    public static final class StunInfo {
        public boolean IM = false;
        public boolean mandatoryAutoUpdate = false;
        public ByteArray dialerVersion = new ByteArray(0);
        public ByteArray mandatoryUpdateReason = new ByteArray(0);
        public ByteArray autoUpdateUrl = new ByteArray(0);
    }

    public SIPProvider(Context context) {
        this.context = context;
        config = new Config();
        switchAddress = new InetSocketAddress(config.SWITCH_IP.toString(), config.SWITCH_PORT);
        serverAddress = switchAddress;
    }

    public static Config getConfig() {
        return config;
    }

    public static StunInfo getStunInfo() {
        return stunInfo;
    }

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
        return context;
    }

    public void onPacketReceived(ByteArray data, InetSocketAddress from) {
    }

    public void onDatagramReceived(ByteArray data, InetSocketAddress from) {
        onPacketReceived(data, from);
    }

    public void onStreamDataReceived(ByteArray data) {
        onPacketReceived(data, switchAddress);
    }

    public void endFileTransfer(String callId) {
    }

    public void endFileTransferCall(String callId) {
        endFileTransfer(callId);
    }
}
