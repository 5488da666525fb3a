/*
 * Sends commands to other parts of the app as in-process local broadcasts. Most go out on the
 * dialer GUI action, and the command is encoded as the extra's key; receivers tell commands apart
 * by which key is present. sendDataChanged and sendExitIntent use their own actions instead.
 * IntentSender does the same through a stored LocalBroadcastManager, which init() must set before
 * any send, and it looks up keys in the extraNames map.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public final class IntentUtil {

    /**
     * Broadcasts a request to start a call to the given number.
     *
     * @param context Context of the sender.
     * @param number  Phone number to call.
     * */
    public static void sendStartCall(Context context, String number) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The key names the command and the value carries the number unchanged.
        intent.putExtra("startcall", number);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendPaidCall(Context context, String number) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Strips every non-digit, e.g. "+1 (555) 010-2000" becomes "15550102000"; a null number
        // throws here. Only this method normalises the number.
        number = number.replaceAll("\\D", "");
        intent.putExtra("startpaidcall", number);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendVideoCall(Context context, String number) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startvideocall", number);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendIms(Context context, String number) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startims", number);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendSms(Context context, String number) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startsms", number);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendManualSubscription(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // An empty value: the receiver acts on the key being present, not on its content.
        intent.putExtra("manual_subscription", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDataChanged(Context context) {
        // A separate action with no extras, so receivers registered only for the dialer action do
        // not get it.
        Intent intent = new Intent("async_task_loader_data_changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendUpdateBalance(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("UPDATE_BALANCE_PACKAGE", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRegistration(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("SEND_REGISTRATION", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendExit(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLogOut(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Unlike the other methods, the command goes in the value, and the key "requesttype" stays
        // generic.
        intent.putExtra("requesttype", "log_out_request");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendExitIntent(Context context) {
        // The same "exit" key as sendExit(), but on a different action, so it reaches a different
        // set of receivers.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.exitintent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendSubscribeRequest(Context context, String number) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("KEY_SEND_SUBSCRIBE_FOR_NUMBER", number);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendWakeup(Context context, String from, boolean isGroup) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("wakeup", from);
        // Carries two extras: the sender as a string and a boolean saying whether it came from a
        // group.
        intent.putExtra("isGroup", isGroup);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Static sender; init() must be called first, because until then broadcastManager is null and
     * every send method throws.
     */
    public static final class IntentSender {
        private static LocalBroadcastManager broadcastManager;
        public static void init(Context context) {
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }
        public static void send(IntentType type, String value) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // Every IntentType has a key in the static block below, e.g. LEAVE_GROUP goes out
            // under "leavegroup".
            intent.putExtra(extraNames.get(type), value);
            broadcastManager.sendBroadcast(intent);
        }
        /**
         * For example, sendPair(ADD_MEMBER_TO_GROUP, a, b) sends the two-element array {a, b}
         * under "addgroupmember".
         */
        public static void sendPair(IntentType type, String... details) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // The values go out as a single String[] extra under the type's key.
            intent.putExtra(extraNames.get(type), details);
            broadcastManager.sendBroadcast(intent);
        }

        /** callerId is the chat row that the SMS's status goes to, or null. */
        public static void sendSmsWithType(String number, String content, String callerId) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("sendsmsWithType", "");
            // The single recipient is wrapped in a one-element array under "to1".
            intent.putExtra("to1", new String[] { number });
            intent.putExtra("compose", content);
            intent.putExtra("type", 6);
            intent.putExtra("callerid", callerId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public enum IntentType {
        LEAVE_GROUP,
        ADD_MEMBER_TO_GROUP,
        REMOVE_MEMBER_FROM_GROUP,
        OUTGOING_MESSAGE,
        OUTGOING_FILE,
        CHANGE_GROUP_NAME,
        OUTGOING_GROUP_MESSAGE,
        OUTGOING_SMS_MESSAGE,
    }

    /**
     * Must stay declared above the static block, which fills it with one key for each of the eight
     * IntentType constants.
     */
    private static HashMap<IntentType, String> extraNames = new HashMap<>();

    static {
        extraNames.put(IntentType.LEAVE_GROUP, "leavegroup");
        extraNames.put(IntentType.ADD_MEMBER_TO_GROUP, "addgroupmember");
        extraNames.put(IntentType.OUTGOING_MESSAGE, "outgoingmessage");
        extraNames.put(IntentType.OUTGOING_FILE, "outgoingfile");
        extraNames.put(IntentType.CHANGE_GROUP_NAME, "changegroupname");
        extraNames.put(IntentType.OUTGOING_GROUP_MESSAGE, "outgoinggroupmessage");
        extraNames.put(IntentType.REMOVE_MEMBER_FROM_GROUP, "removegroupmember");
        extraNames.put(IntentType.OUTGOING_SMS_MESSAGE, "sendsms");
    }
}
