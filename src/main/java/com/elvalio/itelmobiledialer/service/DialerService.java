package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.api.FileApiInitializer;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.UnseenImsCounter;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataRecord;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberInfo;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialog;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialogLowBalance;
import com.elvalio.itelmobiledialer.dialogues.SMSResendDialog;
import com.elvalio.itelmobiledialer.ims.CsSettings;
import com.elvalio.itelmobiledialer.ims.ImsSettings;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.AppLogger;

/**
 * Owns the SIPProvider, registers the stored user with the switch, carries out the commands that
 * the screens send on dialerguiintent and broadcasts the state back to them.
 */
public class DialerService extends Service {
    public enum BuildType { PRODUCTION, STAGING }

    public enum DialerBrand { AIRTELTALK, TOLKFREE, MAXCALL, SAIF2GLOBAL, PIDIPOMPI, TIKTALK, CEBUFONE }

    public static final String GUI_INTENT = "com.elvalio.itelmobiledialer.dialerguiintent";
    public static final String DASHBOARD_INTENT = "com.elvalio.itelmobiledialer.dashboardintent";
    public static final String DIALPAD_INTENT = "com.elvalio.dialer.dialpad_intent_filter";
    /** A balance at or below this is low: the call-finished notice offers a top-up. */
    private static final double LOW_BALANCE = .15;

    public static boolean firstLaunch = true;
    public static boolean loggingEnabled = true;
    public static boolean outgoingCallAllowed = true;
    public static ArrayList<String> recentMessages = null;
    /** The app's HTTP server, from the setting "base_url". */
    public static String baseUrl = AppPreferences.getString("base_url", "http://127.0.0.1:8080");

    private final IBinder binder = new LocalBinder();
    private SIPProvider sipProvider;
    /** The number of each call in progress, by Call-ID. */
    private final Map<String, String> callNumbers = new ConcurrentHashMap<>();

    final Handler serviceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                AppLogger.info("service message: " + msg.obj);
            } else if (msg.what == 7) {
                AppLogger.info("dashboard closed");
            }
        }
    };

    private final BroadcastReceiver guiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleGuiIntent(intent);
        }
    };

    public final class LocalBinder extends Binder {
        public DialerService getService() {
            return DialerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseUrl = AppPreferences.getString("base_url", baseUrl);
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver, new IntentFilter(GUI_INTENT));
        FileApiInitializer.initFileApi();
        startProvider();
    }

    private void startProvider() {
        sipProvider = new SIPProvider(this);
        sipProvider.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A push means someone is calling or writing: register again so the switch can reach us.
        if (intent != null && intent.hasExtra("got_push")) {
            sipProvider.register();
        }
        if (intent != null && intent.hasExtra("startvideocall")) {
            handleGuiIntent(intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        sipProvider.stop();
        super.onDestroy();
    }

    public Handler getServiceHandler() {
        return serviceHandler;
    }

    public SIPProvider getSipProvider() {
        return sipProvider;
    }

    /** Carries out one command that a screen sent on dialerguiintent. */
    void handleGuiIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        AppLogger.debug("gui intent: " + extras);
        if (extras.containsKey("startvideocall") && PermissionHelper.getUngrantedCallVideoPermissions(this).length > 0) {
            // The permission screen starts this service again once the camera and microphone are allowed.
            startActivity(new Intent(this, VideoPermissionRequestActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("activity_opened_from", DialerService.class.getCanonicalName())
                    .putExtra("startvideocall", extras.getString("startvideocall")));
        } else if (extras.containsKey("startcall") || extras.containsKey("startvideocall")) {
            String number = extras.containsKey("startcall") ? extras.getString("startcall") : extras.getString("startvideocall");
            startCall(number);
        } else if (extras.containsKey("startpaidcall")) {
            startCall(extras.getString("startpaidcall"));
        } else if (extras.containsKey("startims") || extras.containsKey("startsms")) {
            boolean sms = extras.containsKey("startsms");
            startActivity(new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber",
                            extras.getString(sms ? "startsms" : "startims"))
                    .putExtra("KEY_SMS_SIGNAL", sms));
        } else if (extras.containsKey("startgroupims")) {
            startActivity(new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("group_id", extras.getString("startgroupims")));
        } else if (extras.containsKey("sendsms") || extras.containsKey("sendsmsWithType")) {
            String[] numbers = extras.getStringArray("to1");
            if (numbers != null) {
                for (String number : numbers) {
                    sipProvider.sendSms(number, extras.getString("compose", ""), extras.getString("callerid", SIPProvider.newCallId()));
                }
            }
        } else if (extras.containsKey("outgoingmessage")) {
            String[] numberAndText = extras.getStringArray("outgoingmessage");
            sipProvider.sendMessage(numberAndText[0], numberAndText[1], sentRow(numberAndText, false));
        } else if (extras.containsKey("outgoinggroupmessage")) {
            String[] groupAndText = extras.getStringArray("outgoinggroupmessage");
            String callId = sentRow(groupAndText, true);
            DialerDatabase database = DialerDatabase.getInstance(this);
            String[] members = database.getGroupNumbers(groupAndText[0]);
            if (members != null) {
                sipProvider.sendGroupMessage(groupAndText[0], database.getGroupName(groupAndText[0]), members, groupAndText[1], callId);
            }
        } else if (extras.containsKey("outgoingfile")) {
            String[] numberAndPath = extras.getStringArray("outgoingfile");
            sipProvider.sendFile(numberAndPath[0], numberAndPath[1]);
        } else if (extras.containsKey("changestatus")) {
            boolean offline = AppPreferences.getString("presence_status", "available").equals("offline");
            sipProvider.publishPresence(offline ? 4 : 1);
            sendToDashboard(new Intent(DASHBOARD_INTENT).putExtra("changestatus", ""));
        } else if (extras.containsKey("restart_sip_provider")) {
            sipProvider.stop();
            startProvider();
        } else if (extras.containsKey("SEND_REGISTRATION") || extras.containsKey("wakeup")) {
            sipProvider.register();
        } else if (extras.containsKey("UPDATE_BALANCE_PACKAGE")) {
            sipProvider.requestBalance();
        } else if (extras.containsKey("KEY_SEND_SUBSCRIBE_FOR_NUMBER")) {
            sipProvider.subscribe(extras.getString("KEY_SEND_SUBSCRIBE_FOR_NUMBER"));
        } else if ("log_out_request".equals(extras.getString("requesttype"))) {
            sipProvider.unregister();
        } else if (extras.containsKey("exit")) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
            sendToDashboard(new Intent(DASHBOARD_INTENT).putExtra("exit", ""));
            sendToDashboard(new Intent("splash_intent").putExtra("exit", ""));
            stopSelf();
        }
    }

    /**
     * The chat row of a message that this user sends ({number or group, text, row id}): a chat
     * screen stored it and gives its id; another screen (a shared contact) gives none, so it is
     * stored here, as a typed one is.
     */
    private String sentRow(String[] command, boolean group) {
        if (command.length > 2) {
            return command[2];
        }
        SubscriberInfo message = ImsSettings.sentMessage(command[0], group ? UserSession.getUserName() : command[0], command[1]);
        if (group) {
            message.number = command[0];
            DialerDatabase.getInstance(this).saveGroupMessage(message);
        } else {
            DialerDatabase.getInstance(this).saveMessage(message);
        }
        return message.presenceNote;
    }

    private void startCall(String number) {
        if (number == null || number.isEmpty()) {
            return;
        }
        // Kept before the INVITE goes out: the switch's answer may come at once.
        String callId = SIPProvider.newCallId();
        callNumbers.put(callId, number);
        sendToDashboard(new Intent(DIALPAD_INTENT).putExtra("com.elvalio.itelmobiledialer.message.enable_call_button", false));
        sipProvider.startCall(number, callId);
    }

    private void sendToDashboard(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The switch answered a registration: the screens get the state, the balance and the tabs. */
    public void onRegistrationChanged(String operator) {
        sendToDashboard(new Intent(DASHBOARD_INTENT)
                .putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", SIPProvider.registered));
        onBalanceChanged();
        sendToDashboard(new Intent(DASHBOARD_INTENT).putExtra("update_tabs", true));
        if (SIPProvider.registered) {
            sendToDashboard(new Intent("splash_intent").putExtra("operator_name", operator));
            subscribeToContacts();
        }
        if (SIPProvider.getStunInfo().dialerVersion.length > 0) {
            sendToDashboard(new Intent(DASHBOARD_INTENT).putExtra("check_for_update", ""));
        }
    }

    /** Asks the presence of each mirrored number; the switch answers for the app's users only (onPresenceChanged). */
    private void subscribeToContacts() {
        DialerDatabase database = DialerDatabase.getInstance(this);
        ArrayList<String> numbers = database.getSubscriberNumbers();
        numbers.addAll(database.getContactNumbersNotSubscribed());
        for (String number : numbers) {
            sipProvider.subscribe(number);
        }
    }

    public void onBalanceChanged() {
        sendToDashboard(new Intent(DASHBOARD_INTENT)
                .putExtra("com.elvalio.itelmobiledialer.message.update_balance", SIPProvider.balance));
    }

    /**
     * A call ended (status 200, after seconds) or the switch refused it (402 without credit): the
     * call log gets its outgoing row, the balance reaches the screens and the call-finished notice
     * opens, the low-balance one when the balance is low.
     */
    public void onCallFinished(String callId, int seconds, int status, double rate) {
        String number = callNumbers.remove(callId);
        if (number == null) {
            return;
        }
        DataRecord log = new DataRecord();
        log.name = number;
        log.flags = 0;
        log.timestamp = System.currentTimeMillis() - seconds * 1000L;
        log.startTime = seconds;
        log.amount = rate;
        DialerDatabase.getInstance(this).insertCallLog(log);
        sendToDashboard(new Intent(DIALPAD_INTENT).putExtra("com.elvalio.itelmobiledialer.message.enable_call_button", true));
        sendToDashboard(new Intent(DIALPAD_INTENT).putExtra("com.elvalio.itelmobiledialer.message.reset_text", ""));
        onBalanceChanged();
        boolean low = SIPProvider.getBalance() <= LOW_BALANCE;
        Intent notice = new Intent(this, low ? CallFinishedDialogLowBalance.class : CallFinishedDialog.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("number", number)
                .putExtra("title", getString(status == 200 ? R.string.call_ended : R.string.call_not_connected))
                .putExtra("message", getString(status == 402 ? R.string.call_refused_no_credit : R.string.balance_after_call,
                        SIPProvider.balanceText + " " + SIPProvider.currency));
        if (status == 200) {
            notice.putExtra("show_duration", String.format("%d:%02d", seconds / 60, seconds % 60));
        }
        startActivity(notice);
    }

    /**
     * The switch's answer to a sent IM, group message or SMS goes to its chat row: 200 delivered,
     * else the refusal (480 a user not online, 402 an SMS without credit, which is offered for
     * resending). A group's row takes the answer for each member in turn.
     */
    public void onMessageStatus(String callId, int status) {
        DialerDatabase database = DialerDatabase.getInstance(this);
        database.updateMessageDeliveryStatus(callId, (short) status);
        database.updateGroupMessageStatus(callId, status);
        if (status == 402 && database.getMessageByCallerId(callId) != null) {
            startActivity(new Intent(this, SMSResendDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("request_id", callId).putExtra("message", getString(R.string.sms_refused_no_credit)));
        }
    }

    /** An IM from another user: stored unread in messages, and the unread badge is updated. */
    public void onMessageReceived(String from, String text, String callId) {
        SubscriberInfo message = receivedMessage(from, text, callId, ImsSettings.enabled && from.equals(ImsSettings.number));
        DialerDatabase.getInstance(this).saveReceivedMessage(message);
        UnseenImsCounter.broadcastUnseenImsCount();
    }

    /** A message received from another user, unread (type 1) unless its chat is open. */
    private SubscriberInfo receivedMessage(String from, String text, String callId, boolean chatOpen) {
        SubscriberInfo message = new SubscriberInfo();
        message.name = from;
        message.lookupKey = text;
        message.presenceNote = callId;
        message.presenceState = 1;
        message.subscriberType = (short) (chatOpen ? 0 : 1);
        message.maxPresence = 2;
        message.lastOnlineTime = System.currentTimeMillis();
        return message;
    }

    /** A group's message: the group is made on its first message, then the message is stored. */
    public void onGroupMessageReceived(String groupId, String groupName, String members, String from, String text, String callId) {
        DialerDatabase database = DialerDatabase.getInstance(this);
        if (!database.hasGroup(groupId)) {
            database.createGroup(groupId, groupName, members, from, 0, "");
        }
        SubscriberInfo message = receivedMessage(from, text, callId, CsSettings.enabled && groupId.equals(CsSettings.number));
        message.number = groupId;
        database.saveGroupMessage(message);
        UnseenImsCounter.broadcastUnseenImsCount();
    }

    /** A NOTIFY comes for the app's users only: the number is stored as one, then its presence, and the screens are told. */
    public void onPresenceChanged(String number) {
        int status = SIPProvider.subscriberStatus.get(number);
        DialerDatabase.getInstance(this).addSubscriber(number);
        DialerDatabase.getInstance(this).updateSubscriberPresence(number, status, status == 4 ? "offline" : "available",
                System.currentTimeMillis());
        // An open contact's screen reloads its online mark.
        sendToDashboard(new Intent("com.elvalio.itelmobiledialer.messageintent").putExtra("status_changed", number));
    }
}
