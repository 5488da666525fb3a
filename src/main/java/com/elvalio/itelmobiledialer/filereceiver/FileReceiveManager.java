/*
 * Tracks incoming file transfers per call id and records each one in the dialer database.
 * startReceiving builds and starts a FileReceiver whose listener routes success to onFileReceived
 * and failure to onFileTransferFailed, then saves a chat entry marked as receiving. Those
 * callbacks run on the receiver's thread. They stop the receiver, update or delete the saved
 * entry, drop the call id from the map and tell the SIP provider the transfer ended. The receivers
 * map is shared across threads, and every access locks on it.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberInfo;
import com.elvalio.itelmobiledialer.ims.CsSettings;
import com.elvalio.itelmobiledialer.ims.ImsSettings;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.logging.AppLogger;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

public final class FileReceiveManager {
    private boolean receiving = false;
    private DialerDatabase db;

    /**
     * Active receivers keyed by call id; an entry exists from startReceiving until a success or
     * failure callback removes it.
     */
    private HashMap<String, FileReceiver> receivers = new HashMap<>();
    private SIPProvider sipProvider;

    public FileReceiveManager(SIPProvider provider) {
        this.sipProvider = provider;
        db = DialerDatabase.getInstance(provider.getContext());
    }

    /**
     * True while a receiver is registered under the given key, which is compared against call ids.
     */
    public final boolean isReceiving(String callee) {
        synchronized (receivers) {
            return (receivers.containsKey(callee));
        }
    }

    private FileReceiver getReceiver(String callId) {
        synchronized (receivers) {
            return receivers.get(callId);
        }
    }

    public final void startReceiving(FileInfo info, int port, InetSocketAddress address,
                                     final String number, final String callId) {

        // A null address or an existing receiver for this call id makes the call do nothing, so a
        // repeated start request does not open a second transfer.
        if (address != null && getReceiver(callId) == null) {

            AppLogger.info("File receiving started :  CallID: " + callId);

            receiving = true;
            // The FileReceiver constructor parses the size string and can throw before put runs;
            // the outer catch logs that, and nothing is registered, started or saved.
            try {
                synchronized (receivers) {
                receivers.put(callId, new FileReceiver(info, port, address,
                        new FileReceiver.FileReceiveListener() {

                            @Override
                            public final void onReceived() {

                                onFileReceived(number, callId);
                            }


                            @Override
                            public final void onFailed() {
                                onFileTransferFailed(number, callId);

                            }
                        }));
                }

                // start only spawns a background thread that binds the socket, so this returns
                // before any data arrives.
                getReceiver(callId).start();

                // The saved entry stores the destination path in imageHash, the sender number in
                // name and the call id in presenceNote; the later update and delete find it by
                // number and call id.
                SubscriberInfo chatLogEntry = new SubscriberInfo();
                chatLogEntry.imageHash = getReceiver(callId).getFilePath();
                chatLogEntry.lastOnlineTime = System.currentTimeMillis();

                chatLogEntry.name = number;
                chatLogEntry.number = "";

                try {

                    // Because number was just set to empty, the IMS branch matches when the sender
                    // equals the configured IMS number, and the CS branch matches only when the
                    // configured CS number is empty; a match gives type 0, otherwise 1, and any
                    // exception falls back to 0.
                    if ((ImsSettings.enabled && chatLogEntry.number.length() == 0
                            && chatLogEntry.name.equalsIgnoreCase(ImsSettings.number)) ||
                            (CsSettings.enabled && chatLogEntry.number
                                    .equalsIgnoreCase(CsSettings.number))) {
                        chatLogEntry.subscriberType = 0;
                    } else {
                        chatLogEntry.subscriberType = 1;
                    }
                } catch (Exception e) {
                    chatLogEntry.subscriberType = 0;
                }

                chatLogEntry.lookupKey = sipProvider.getContext().
                        getString(R.string.receiving_a_file);

                chatLogEntry.presenceState = 1;

                chatLogEntry.presenceNote = callId;

                chatLogEntry.maxPresence = 2;

                db.saveReceivedMessage(chatLogEntry);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }


    }

    /**
     * Called from the receiver thread on success: stops the receiver, updates the saved entry with
     * code 200 and the received text, then unregisters the receiver and ends the transfer; a call
     * id with no receiver does nothing.
     */
    public final void onFileReceived(String number, String callerId) {
        AppLogger.info("onFileReceived :  CallID: " + callerId);
        try {
            receiving = false;
            FileReceiver receiver = getReceiver(callerId);
            if (receiver != null) {
                receiver.stop();


                String msg = sipProvider.getContext().getString(R.string.you_have_received_a_file);

                File file = new File(receiver.getFilePath());

                db.updateMessageByNumberAndCallerId(number, callerId, 200, sipProvider.getContext()
                        .getString(R.string.you_have_received_a_file));

                synchronized (receivers) {
                    receivers.remove(callerId);
                }

                sipProvider.endFileTransfer(callerId);
            }

        } catch (Exception e) {
            AppLogger.logException(e);

        }

    }

    /**
     * Mirrors onFileReceived, but deletes the saved entry instead of updating it.
     */
    public final void onFileTransferFailed(String number, String callerId) {
        AppLogger.info("onFileTransferFailed :  CallID: " + callerId);
        try {
            receiving = false;
            FileReceiver receiver = getReceiver(callerId);
            if (receiver != null) {
                receiver.stop();

                String msg = sipProvider.getContext().getString(R.string.sorry_file_reiving_failed);

                File file = new File(receiver.getFilePath());

                db.deleteMessageByNumberAndCallerId(number, callerId);

                synchronized (receivers) {
                    receivers.remove(callerId);
                }

                sipProvider.endFileTransfer(callerId);
            }

        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

}
