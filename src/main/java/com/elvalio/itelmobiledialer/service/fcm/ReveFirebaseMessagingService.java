/*
 * Handles Firebase data messages by their "type" field and stores each new registration token
 * under "gcm_registration_id". Types "0" and "1" start DialerService with a "got_push" extra, or
 * open the splash screen when startup permissions are missing. Type "3" shows a signup
 * notification once per number for a sender found among the contacts. Type "4" turns the payload
 * into a SubscriberInfo message, shows it in a notification and saves it, deduplicated by CallID.
 * Messages without a data payload are only logged, and exceptions from any branch are logged and
 * swallowed.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import app.logging.AppLogger;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberInfo;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.ims.CsSettings;
import com.elvalio.itelmobiledialer.ims.ImsSettings;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.MessageContentUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;

import java.util.ArrayList;

public class ReveFirebaseMessagingService extends FirebaseMessagingService
{
  /**
   * Static, so CallIDs seen are shared by every instance within the process and are lost when the
   * process ends.
   */
  public static ArrayList<String> handledCallIds;
  /**
   * With lastCallId, throttles type 0/1 pushes and stops one CallID from opening the splash screen
   * twice.
   */
  long lastPushTime = 0;
  String lastCallId = "";
  /**
   * Numbers already notified as signups in this process; each appears at most once.
   */
  private static final ArrayList<String> newSignupNumbers = new ArrayList();
  public static String PUSH_TEXT_KEY = "push_text";
  public static String PUSH_SENDER_KEY = "push_sender";
  public static String PUSH_CALLID_KEY = "push_callid";
  
  static
  {
    handledCallIds = new ArrayList();
  }
  
  @Override
  public final void onMessageReceived(RemoteMessage remoteMessage)
  {
    AppLogger.info("From: " + remoteMessage.getFrom());
    if (remoteMessage.getData().size() > 0)
    {
      AppLogger.info("Data Payload: " + remoteMessage.getData().toString());
      try
      {
        String type = remoteMessage.getData().get("type");
        String fromNumber = remoteMessage.getData().get("number");
        String message = remoteMessage.getData().get("message");
        String callId = remoteMessage.getData().get("CallID");

        AppLogger.verbose("GCM Got Push type: " + type + " from_number: " + fromNumber + " message: " + message + " callerId: " + callId);
        if (type != null && (type.equals("0") || type.equals("1")))
        {
          // The window counts from the last accepted push: pushes at 0 ms, 600 ms and 1200 ms give
          // accept, drop, accept.
          if (System.currentTimeMillis() - lastPushTime > 1000L)
          {
            lastPushTime = System.currentTimeMillis();

            // Applies only on API 23 and above. lastCallId starts as "", so a first null CallID
            // opens the splash screen; TextUtils.equals treats two nulls as equal, so a repeat
            // falls through and starts DialerService.
            if ( Build.VERSION.SDK_INT >= 23 && PermissionHelper.getUngrantedStartupPermissions(this).length > 0 && !TextUtils.equals(lastCallId, callId) )
            {
              AppLogger.error("Required permissions not granted. Requesting permissions.");
              lastCallId = callId;
              Intent splashIntent = new Intent(this, SplashScreenActivity.class);
              // A new task is needed to start an activity from a service context.
              splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(splashIntent);
              return;
            }
            Intent serviceIntent = new Intent(this, DialerService.class);
            // The empty value is irrelevant; DialerService sees only the key.
            serviceIntent.putExtra("got_push", "");
            startService(serviceIntent);
          }
          return;
        }
        if ((type != null) && (type.equals("3")))
        {
          AppLogger.info("Got Push notification for new signup from: " + fromNumber);
          if (newSignupNumbers.contains(fromNumber)) {
            return;
          }
          // A number with no contact name is not recorded, so a later push can still notify once
          // the contact exists.
          if (!TextUtils.isEmpty(ContactHelper.getContactName(this, fromNumber)))
          {
            newSignupNumbers.add(fromNumber);
            String str = message;
            // Removes the number from the text, e.g. "123 joined" from "123" becomes " joined",
            // before one more space is prefixed.
            if (message.contains(fromNumber)) {
              str = message.replace(fromNumber, "");
            }
            sendSignupNotification(fromNumber, " " + str);
          }
          return;
        }
        if (type != null && type.equals("4")) {
          // The message text goes in lookupKey, the sender in name and the CallID in presenceNote.
          SubscriberInfo messageEntry = new SubscriberInfo();
          messageEntry.lookupKey = message;
          // A "file:{{...}}" payload is replaced by whatever parseFileMessage extracts from it.
          if (message.contains("file:{{") && message.endsWith("}}"))
            messageEntry.lookupKey = MessageContentUtil.parseFileMessage(message);
          messageEntry.name = TextUtils.isEmpty(fromNumber) ? "Example Messenger" : fromNumber;
          messageEntry.maxPresence = 3210;
          messageEntry.lastOnlineTime = System.currentTimeMillis();
          messageEntry.presenceState = 1;
          messageEntry.version = 0;
          // Type 0 when IMS is enabled, number is empty and name equals ImsSettings.number
          // ignoring case, or when CS is enabled and number equals CsSettings.number ignoring
          // case; otherwise type 1.
          if (!ImsSettings.enabled || !TextUtils.isEmpty(messageEntry.number) || messageEntry.name == null || !messageEntry.name.equalsIgnoreCase(ImsSettings.number))
          {
            if (CsSettings.enabled)
            {
              if (messageEntry.number == null) {
                messageEntry.subscriberType = 1;
              } else if (messageEntry.number.equalsIgnoreCase(CsSettings.number)) {
                messageEntry.subscriberType = 0;
              } else {
                messageEntry.subscriberType = 1;
              }
            }
            else {
              messageEntry.subscriberType = 1;
            }
          }
          else {
            messageEntry.subscriberType = 0;
          }
          messageEntry.presenceNote = callId;
          // Set after subscriberType is chosen, so the notification and the saved message both
          // carry an empty number.
          messageEntry.number = "";

          // Deduplicates by CallID; a null CallID is stored as null, so later messages without one
          // are skipped too.
          if (!handledCallIds.contains(messageEntry.presenceNote))
          {
            handledCallIds.add(messageEntry.presenceNote);
            // recentMessages keeps every shown text, and the notification receives the whole list.
            if (DialerService.recentMessages != null) {
              DialerService.recentMessages.add(messageEntry.lookupKey);
            } else {
              DialerService.recentMessages = new ArrayList(); DialerService.recentMessages.add(messageEntry.lookupKey);
            }
            NotificationHelper.getInstance(this).showNotification(messageEntry.name, DialerService.recentMessages, messageEntry.number);
            DialerDatabase.getInstance(this).saveMessage(messageEntry);
          }
          // Runs even for a duplicate CallID, and the phrase is matched case-insensitively.
          if (messageEntry.lookupKey.toLowerCase().contains("you have received"))
          {
            IntentUtil.sendUpdateBalance(this);
            return;
          }
        }
      } catch (Exception e) {
        AppLogger.logException(e);
      }
    }
  }

  @Override
  public final void onNewToken(String registrationId)
  {
    super.onNewToken(registrationId);
    AppLogger.info("New FCM registration token received");
    saveRegistrationId(registrationId);
  }
  
  private static void saveRegistrationId(String registrationId)
  {
    AppPreferences.putString("gcm_registration_id", registrationId);
  }
  
  private void sendSignupNotification(String fromnumber, String username)
  {
    NotificationHelper.getInstance(this).showNotification(fromnumber, username);
  }
}
