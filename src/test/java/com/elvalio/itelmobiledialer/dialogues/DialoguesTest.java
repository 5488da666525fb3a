/*
 * Drives each of the app's small dialog activities under Robolectric: it launches each one with
 * the intent extras it reads, then checks the views it fills, the button it reacts to and how it
 * ends. An activity can end with a result intent, a started activity, a local broadcast, a sent
 * text or a stored preference. For the broadcast cases, dialerBroadcasts registers a collector
 * before the button is pressed, and the main looper is idled afterwards so queued deliveries run
 * before the list is read. Dialogs shown on top of an activity are reached through
 * ShadowDialog.getLatestDialog, so each lookup must come after the click that shows them.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscribedPackage;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialoguesTest {

    /**
     * Builds an explicit intent for the given activity against the Robolectric application, so
     * each test only adds the extras its screen reads.
     */
    private static Intent intent(Class<?> activity) {
        return new Intent(RuntimeEnvironment.getApplication(), activity);
    }

    @Test
    public void callFinishedDialogShowsTheCallAndClosesOnCancel() {
        // setup runs create, start and resume, so the views are already filled from the extras by
        // the time the assertions run.
        Activity dialog = Robolectric.buildActivity(CallFinishedDialog.class, intent(CallFinishedDialog.class)
                .putExtra("title", "Call ended").putExtra("message", "Balance 1.20 USD").putExtra("show_duration", "00:42"))
                .setup().get();
        assertEquals("Call ended", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Balance 1.20 USD", ((TextView) dialog.findViewById(R.id.confirmation_message)).getText().toString());
        // The duration label is the localized prefix followed directly by the extra, with no
        // separator, so the expected text is that prefix plus "00:42".
        assertEquals(dialog.getString(R.string.call_duration) + "00:42", ((TextView) dialog.findViewById(R.id.call_duration)).getText().toString());
        // With only a title, message and duration supplied, the call-back button is expected to be
        // hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonCallBack).getVisibility());
        dialog.findViewById(R.id.buttonCancel).performClick();
        // isFinishing turns true once finish() has been called, which is how the cancel button
        // closing the dialog becomes observable.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void bundleDetailsReturnsThePackageToActivateOrUnsubscribe() {
        // packageID is put as an int and read back with getIntExtra and a default of 0, so an id
        // of 0 would look the same as a missing one; 7 keeps the two apart.
        Intent details = intent(BundlePackageDetailsDialogue.class).putExtra("packageName", "Talk 100")
                .putExtra("packagePrice", "4.99").putExtra("ratePerMinute", "0.05").putExtra("packageID", 7);
        Activity forSale = Robolectric.buildActivity(BundlePackageDetailsDialogue.class, details).setup().get();
        // The price is shown as the raw string with a dollar sign in front, so "4.99" becomes
        // "$4.99".
        assertEquals("$4.99", ((TextView) forSale.findViewById(R.id.package_price)).getText().toString());
        forSale.findViewById(R.id.buttonActivate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(forSale).getResultCode());
        // For a package that is not yet subscribed, Activate sets RESULT_OK and returns the id
        // under package_id_to_activate.
        assertEquals(7, shadowOf(forSale).getResultIntent().getIntExtra("package_id_to_activate", 0));

        // new Intent(details) copies every extra, so this second launch differs only in
        // isSubscribed and auto_renew_status, both set to 1.
        Activity subscribed = Robolectric.buildActivity(BundlePackageDetailsDialogue.class,
                new Intent(details).putExtra("isSubscribed", 1).putExtra("auto_renew_status", 1)).setup().get();
        TextView second = subscribed.findViewById(R.id.buttonCancel);
        // For a subscribed package that auto-renews, the second button is relabelled to stop auto
        // renewal, and clicking it returns the id under package_id_to_unsubscribe instead.
        assertEquals(subscribed.getString(R.string.stop_auto_renew), second.getText().toString());
        second.performClick();
        assertEquals(7, shadowOf(subscribed).getResultIntent().getIntExtra("package_id_to_unsubscribe", 0));
    }

    @Test
    public void serverNoticeTakesItsTitleAndLinkFromAdditionalData() {
        // additionalData is a JSON string, and the title and launchURL are read from it rather
        // than from separate extras.
        Activity notice = Robolectric.buildActivity(CustomDialogActivity.class, intent(CustomDialogActivity.class)
                .putExtra("message", "Top up now").putExtra("additionalData", "{\"title\":\"Offer\",\"launchURL\":\"http://127.0.0.1/offer\"}"))
                .setup().get();
        assertEquals("Offer", ((TextView) notice.findViewById(R.id.dialog_title)).getText().toString());
        TextView content = notice.findViewById(R.id.dialog_content);
        // The content is the message followed by ". Please visit this link.", and the link becomes
        // a URL span that getUrls reads back; exactly one span is expected.
        assertEquals("Top up now. Please visit this link.", content.getText().toString());
        assertEquals(1, content.getUrls().length);
        assertEquals("http://127.0.0.1/offer", content.getUrls()[0].getURL());

        // With an empty message and no title in the JSON, the link span must still be attached.
        TextView bare = Robolectric.buildActivity(CustomDialogActivity.class, intent(CustomDialogActivity.class)
                .putExtra("message", "").putExtra("additionalData", "{\"launchURL\":\"http://127.0.0.1/offer\"}"))
                .setup().get().findViewById(R.id.dialog_content);
        assertEquals(1, bare.getUrls().length);
    }

    /**
     * Registers a receiver on the local broadcast manager for the dialer GUI action and returns
     * the live list it appends to. Call it before the action under test, and idle the main looper
     * before reading the list.
     */
    private static List<Intent> dialerBroadcasts() {
        final List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        return sent;
    }

    @Test
    public void callOrInviteSendsTheInviteOnlyAfterTheChargeIsAccepted() {
        List<Intent> sent = dialerBroadcasts();
        Activity prompt = Robolectric.buildActivity(CallOrInviteDialog.class,
                intent(CallOrInviteDialog.class).putExtra("number", "+8801711000000")).setup().get();
        prompt.findViewById(R.id.buttonCancel).performClick();
        // Pressing buttonCancel sends nothing yet; it first shows a charge confirmation dialog
        // with its own layout.
        Dialog charge = ShadowDialog.getLatestDialog();
        assertEquals(prompt.getString(R.string.message_sms_charge_alert),
                ((TextView) charge.findViewById(R.id.confirmation_message)).getText().toString());
        // Idling here flushes any queued broadcast, so the empty check proves that nothing was
        // sent before the charge was confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.isEmpty());
        charge.findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        // Recipients travel as a string array under to1 and the body under compose; here there is
        // a single recipient.
        assertEquals("+8801711000000", sent.get(0).getStringArrayExtra("to1")[0]);
        assertEquals(prompt.getString(R.string.sms_body), sent.get(0).getStringExtra("compose"));
    }

    @Test
    public void alertShowsTheMessageAndEndsWithIt() {
        Activity alert = Robolectric.buildActivity(AlertDialogActivity.class,
                intent(AlertDialogActivity.class).putExtra("message", "Your balance is low")).setup().get();
        // AlertDialogActivity shows a platform AlertDialog rather than its own layout, so the
        // message is read through the dialog's shadow.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your balance is low", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets any callbacks posted by the neutral button run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void rateCallPromptLabelsSubmitAndRemembersStopShowing() {
        Activity prompt = Robolectric.buildActivity(RateCallActivity.class,
                intent(RateCallActivity.class).putExtra("number", "+8801711000003")).setup().get();
        // Given only a number extra, the invite button is shown.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.buttonInvite).getVisibility());
        ((RatingBar) prompt.findViewById(R.id.rate_bar)).setRating(3.5f);
        // Once a rating of 3.5 stars has been set, the second button must read as submit.
        assertEquals(prompt.getString(R.string.submit), ((TextView) prompt.findViewById(R.id.buttonCancel)).getText().toString());
        ((CheckBox) prompt.findViewById(R.id.stop_showing_checkbox)).setChecked(true);
        // Ticking the box must already have written false under rate_call_enabled in the
        // MobileDialer preferences, with no submit click; the default of true makes a missing
        // write fail the check.
        assertFalse(prompt.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("rate_call_enabled", true));
    }

    @Test
    public void smsResendSendsTheStoredMessageAgain() {
        // The failed SMS is stored as a SubscribedPackage: groupId holds the request id, packageId
        // the recipient and packageName the text. The dialog finds it through the request_id
        // extra.
        SubscribedPackage failed = new SubscribedPackage();
        failed.groupId = "req-7";
        failed.packageId = "+8801711000004";
        failed.packageName = "See you at eight";
        DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).insertSms(failed);
        // The collector is registered after the insert but before the activity is built, so it
        // catches anything the resend broadcasts.
        List<Intent> sent = dialerBroadcasts();
        Activity resend = Robolectric.buildActivity(SMSResendDialog.class, intent(SMSResendDialog.class)
                .putExtra("request_id", "req-7").putExtra("message", "Your SMS was not sent.")).setup().get();
        assertEquals("Your SMS was not sent.", ((TextView) resend.findViewById(R.id.confirmation_message)).getText().toString());
        resend.findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        assertEquals("+8801711000004", sent.get(0).getStringArrayExtra("to1")[0]);
        assertEquals("See you at eight", sent.get(0).getStringExtra("compose"));
        // OK both rebroadcasts the stored recipient and text and closes the dialog.
        assertTrue(resend.isFinishing());
    }

    @Test
    public void lowBalanceNoticeInvitesByTextAndOpensTopUp() {
        // The same intent launches two separate instances, one per button, because each click ends
        // its own activity.
        Intent notice = intent(CallFinishedDialogLowBalance.class).putExtra("number", "+8801711000005")
                .putExtra("message", "Balance 0.10 USD");
        Activity invite = Robolectric.buildActivity(CallFinishedDialogLowBalance.class, notice).setup().get();
        TextView inviteButton = invite.findViewById(R.id.buttonCancel);
        assertEquals(invite.getString(R.string.menu_invite), inviteButton.getText().toString());
        inviteButton.performClick();
        // Here the invite leaves as a real text through SmsManager rather than as a dialer
        // broadcast; the shadow records the parameters of the last text sent.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+8801711000005", sms.getDestinationAddress());
        assertEquals(invite.getString(R.string.sms_body), sms.getText());

        Activity topUp = Robolectric.buildActivity(CallFinishedDialogLowBalance.class, notice).setup().get();
        topUp.findViewById(R.id.buttonCallBack).performClick();
        // buttonCallBack opens the dashboard with a show_topup extra and then finishes the notice.
        Intent dashboard = shadowOf(topUp).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.hasExtra("show_topup"));
        assertTrue(topUp.isFinishing());
    }

    @Test
    public void addToContactHandsTheNumberToTheContactsApp() {
        Activity add = Robolectric.buildActivity(AddToContactDialogue.class,
                intent(AddToContactDialogue.class).putExtra("number", "+8801711000006")).setup().get();
        // buttonCancel hands the number to the contacts app through ACTION_INSERT_OR_EDIT under
        // Insert.PHONE, then finishes.
        add.findViewById(R.id.buttonCancel).performClick();
        Intent existing = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, existing.getAction());
        assertEquals("+8801711000006", existing.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(add.isFinishing());
    }
}
