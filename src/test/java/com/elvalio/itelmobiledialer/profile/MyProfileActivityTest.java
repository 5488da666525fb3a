/*
 * Runs the profile screen's account, purchase, share, history, picture and voucher jobs against
 * stub servers, and exports signIn, register, await and dialogText for other tests. signIn points
 * the app at the shared HTTP stub and creates a fresh signed-in account; register adds a switch
 * stub and a bound dialer service for tests that need the live balance. Each opened screen
 * controller is recorded, and close destroys them together with any switch and service, so
 * receivers from one test do not hear the next. The text and find helpers walk view trees so tests
 * can wait on what the screens display.
 */
package com.elvalio.itelmobiledialer.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.api.FileApiInitializer;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog;
import com.elvalio.itelmobiledialer.dialogues.RedeemDialog;
import com.elvalio.itelmobiledialer.profile.Purchase.PurchaseConfirmationActivity;
import com.elvalio.itelmobiledialer.profile.Purchase.SingtelPackageSubscriptionActivity;
import com.elvalio.itelmobiledialer.profile.ShareCredit.ShareCreditFragment;
import com.elvalio.itelmobiledialer.profile.ShareCredit.ShareCreditMemberSelectionActivity;
import com.elvalio.itelmobiledialer.profile.ShareCredit.ShareCreditPackageSelectionActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.PackageEndpoints;
import stubs.server.PaymentEndpoints;
import stubs.server.ProfileEndpoints;
import stubs.server.StubAccounts;
import stubs.server.StubServers;
import stubs.server.SwitchStub;

// The jobs of the profile screen, run from MyProfileActivity against the server replacement.
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {
    /**
     * Shared by all tests in the run, so every signIn gets a distinct account.
     */
    private static final AtomicInteger numbers = new AtomicInteger();

    // A signed-in account with the PIN 4321 and the given credit.
    public static String signIn(String prefix, double credit) throws Exception {
        // The shared server; the addresses that the app built when its classes loaded point at it.
        StubServers.http().pointApp();
        // Prefix plus a seven-digit counter: the first call with "88017" gives "880171000001".
        String user = prefix + (1000000 + numbers.incrementAndGet());
        StubAccounts.register(user, "4321");
        // Zero or negative credit adds nothing, so the account starts empty.
        if (credit > 0) {
            StubAccounts.addCredit(user, credit);
        }
        // The session holds the last signed-in account, so a second signIn switches the user.
        UserSession.setUsername(user);
        UserSession.setPassword("4321");
        return user;
    }

    /**
     * Every controller from open, torn down in close.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<MyProfileActivity>> opened = new java.util.ArrayList<>();
    /**
     * Set only through openShareTab, which also sets service.
     */
    private SwitchStub switchStub;
    private ServiceController<DialerService> service;

    // The dialer service, registered with the switch replacement as the signed-in user and bound
    // by the screens: the balance that the app shows and checks comes from the switch.
    public static ServiceController<DialerService> register(SwitchStub stub) throws Exception {
        // The stub must be started before its port is read and stored under "switch_port".
        stub.start();
        AppPreferences.putString("switch_port", String.valueOf(stub.port()));
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        // Makes bindService calls for DialerService return this instance's binder, so screens talk
        // to the same service that registered.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
                RuntimeEnvironment.getApplication(), DialerService.class), service.get().onBind(null));
        // Returns only once the service is registered with the switch.
        await(() -> SIPProvider.registered);
        return service;
    }

    private MyProfileActivity open() {
        opened.add(Robolectric.buildActivity(MyProfileActivity.class).setup());
        // Keeps the controller so close can run the lifecycle down.
        return opened.get(opened.size() - 1).get();
    }

    // Closed screens unregister their receivers, which would otherwise hear the next tests.
    @org.junit.After
    public void close() throws Exception {
        // Without a share tab no switch was started, so there is nothing to stop.
        if (service != null) {
            service.destroy();
            switchStub.stop();
        }
        for (org.robolectric.android.controller.ActivityController<MyProfileActivity> screen : opened) {
            screen.pause().stop().destroy();
        }
    }

    // Runs the main looper until the condition holds, while the requests run on their threads.
    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds, each advancing the main looper by 25 ms and sleeping 25 ms so request
        // threads progress, about 10 seconds in all.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    public static String dialogText(Dialog dialog) {
        // A missing dialog or one without a standard message view gives "", so waits can compare
        // strings safely.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    // The visible text of a view and everything in it.
    static String text(android.view.View view) {
        // Any TextView, including buttons and edit fields, yields its text and a newline without
        // being checked for visibility.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // A hidden group contributes nothing, but a hidden TextView directly under a visible one
        // still does.
        if (view instanceof android.view.ViewGroup && view.getVisibility() == android.view.View.VISIBLE) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void theAccountTabShowsTheNumberThePresenceAndTheSubscribedPackages() throws Exception {
        String user = signIn("88017", 10);
        // Gives the account package "101", which the account tab must then list.
        PackageEndpoints.subscribe(StubAccounts.get(user), "101", null);
        AtomicInteger statusChanges = new AtomicInteger();
        // Counts broadcasts carrying "changestatus", the presence change sent to the dialer
        // service.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("changestatus")) {
                    statusChanges.incrementAndGet();
                }
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        MyProfileActivity activity = open();
        android.view.View tab = activity.findViewById(R.id.rl_container_my_account);

        // "BD 100" is the package's name; the minutes-left label and "30 days" must appear beside
        // it.
        await(() -> text(tab).contains("BD 100"));
        assertTrue(find(tab, activity.getString(R.string.mins_left)) != null && find(tab, "30 days") != null);
        // Strips formatting from the shown number so it matches the bare account number.
        assertTrue(((TextView) activity.findViewById(R.id.tvMyPhoneNumber)).getText().toString().replaceAll("\\D", "").equals(user));

        activity.findViewById(R.id.ibOnlineOfflineStatus).performClick();
        assertEquals(activity.getString(R.string.offline), ((TextView) activity.findViewById(R.id.tvOnlineOfflineStatus)).getText().toString());
        assertEquals("offline", activity.getSharedPreferences("MobileDialer", 0).getString("presence_status", ""));
        // The broadcast is only delivered once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // One toggle gives exactly one status broadcast.
        assertEquals(1, statusChanges.get());

        activity.findViewById(R.id.buttonBuy).performClick();
        // Buy moves the pager to the purchase tab at index 1.
        assertEquals(1, activity.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void theHistoryTabShowsThePaymentsAndSmsOfThePickedDateRange() throws Exception {
        String user = signIn("88017", 10);
        // Records an SMS costing 0.05 so the SMS history type has an entry.
        StubAccounts.recordSms(user, "8801900000001", "Hello, there", 0.05);
        MyProfileActivity activity = open();
        // Tab 3 is the history tab.
        activity.tabLayout.getTabAt(3).select();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Today's recharge, with no package bought.
        await(() -> text(list).contains("10.00"));
        android.widget.Spinner type = activity.findViewById(R.id.spinner);
        // Type 3 lists SMS and needs a search press to reload; the type is then reset to 0 for the
        // date check.
        type.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_search).performClick();
        await(() -> text(list).contains("Hello, there"));
        type.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        // An end date of yesterday leaves out today's recharge.
        activity.findViewById(R.id.relativeLayoutEndDate).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_yesterday).performClick();
        picker.findViewById(R.id.done_button).performClick();
        // The day label must show yesterday's day of month, such as 14 if today is the 15th.
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        assertEquals(String.valueOf(yesterday.get(java.util.Calendar.DATE)), ((TextView) activity.findViewById(R.id.textview_day_ending)).getText().toString());
        activity.findViewById(R.id.btn_search).performClick();
        // With the range ending yesterday, the payment list is empty.
        await(() -> text(list).contains("No Payments Yet"));
    }

    // The first view under root that shows exactly this text.
    static android.view.View find(android.view.View root, String label) {
        // Depth-first in child order and an exact match; visibility is not checked.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(label)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // What PayPal's payment screen hands back for a payment with this id.
    static Intent payPalResult(String id) throws Exception {
        // The confirmation and proof constructors are not public, so reflection builds the objects
        // the payment screen would return.
        java.lang.reflect.Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        java.lang.reflect.Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        confirmation.setAccessible(true);
        proof.setAccessible(true);
        // A 4.99 USD sale named "BD 100", with a proof marked approved and carrying the given
        // payment id.
        PayPalPayment payment = new PayPalPayment(new java.math.BigDecimal("4.99"), "USD", "BD 100", PayPalPayment.PAYMENT_INTENT_SALE);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation.newInstance("mock", payment, proof.newInstance("approved", id, "2026-01-01T00:00:00Z", "sale", null)));
    }

    /** On the purchase tab, opens the Bangladesh group and picks its $4.99 package. */
    private static void pickBangladeshPackage(MyProfileActivity activity) throws Exception {
        activity.tabLayout.getTabAt(1).select();
        // The list lives in the pager's fragment at index 1, not directly in the activity.
        android.view.View list = activity.pagerAdapter.getItem(1).getView().findViewById(R.id.recycler_view_purchased_packages);
        await(() -> find(list, "Bangladesh") != null);
        ((android.view.View) find(list, "Bangladesh").getParent()).performClick();
        await(() -> find(list, "$4.99") != null);
        find(list, "$4.99").performClick();
    }

    @Test
    public void aPackageIsPickedConfirmedWithTaxAndPaidOnlyWhenThePaymentIsConfirmed() throws Exception {
        signIn("88017", 0);
        MyProfileActivity activity = open();
        pickBangladeshPackage(activity);

        // Picking the package first shows a confirmation dialog quoting the cost.
        await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmationDialog);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("It will cost US $"));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        // OK launches the confirmation screen for a result, and that intent must carry package id
        // "101".
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent confirmation = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals("101", confirmation.getStringExtra("package_id"));
        PurchaseConfirmationActivity confirm = Robolectric.buildActivity(PurchaseConfirmationActivity.class, confirmation).setup().get();
        assertEquals("Bangladesh", ((TextView) confirm.findViewById(R.id.textViewPackageName)).getText().toString());

        // PayPal's answer is checked by the server, which knows no payment until the test confirms one.
        shadowOf(activity).receiveResult(confirmation, Activity.RESULT_OK, payPalResult("PAY-UNPAID"));
        // The server does not know "PAY-UNPAID", so the app shows the support message and applies
        // nothing.
        await(() -> dialogText(ShadowDialog.getLatestDialog()).equals("Please contact support(120)"));
        ProfileEndpoints.confirmPayment("PAY-PAID");
        // Delivered straight to the purchase fragment with request code 1, now with a payment id
        // the server has confirmed.
        activity.pagerAdapter.getItem(1).onActivityResult(1, Activity.RESULT_OK, payPalResult("PAY-PAID"));
        await(() -> dialogText(ShadowDialog.getLatestDialog()).contains("The pack has been applied"));
    }

    @Test
    public void aCarrierNumberBuysWithTheCarriersOneTimeCodeAndIsChargedOnlyWhenTheCarrierPays() throws Exception {
        // The "6581" prefix, together with the carrier flag set on the server, makes this a
        // carrier account.
        String user = signIn("6581", 0);
        ProfileEndpoints.addCarrierUser(user);
        MyProfileActivity activity = open();
        // The screen learns the carrier status from the server and stores it, and the purchase
        // path below depends on it.
        await(() -> activity.getSharedPreferences("MobileDialer", 0).getBoolean("is_singtel_user", false));
        pickBangladeshPackage(activity);
        // For a carrier account the package pick opens the one-time-code screen instead of the
        // PayPal flow.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent otpScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SingtelPackageSubscriptionActivity.class.getName(), otpScreen.getComponent().getClassName());
        assertEquals("Bangladesh", otpScreen.getStringExtra("group_name"));

        SingtelPackageSubscriptionActivity purchase = Robolectric.buildActivity(SingtelPackageSubscriptionActivity.class, otpScreen).setup().get();
        ((TextView) purchase.findViewById(R.id.editText)).setText(ProfileEndpoints.otp(user));
        purchase.findViewById(R.id.buttonSubmit).performClick();
        // The carrier has not yet paid, so the first submit is declined and nothing is charged.
        await(() -> dialogText(ShadowDialog.getLatestDialog()).endsWith("Reason: The carrier declined the charge"));
        // Carrier payments are confirmed by account number, not by payment id.
        ProfileEndpoints.confirmPayment(user);
        purchase.findViewById(R.id.buttonSubmit).performClick();
        await(() -> dialogText(ShadowDialog.getLatestDialog()).endsWith("The pack has been applied to your account"));
    }

    @Test
    public void aPlanIsSharedFromTheBalanceButNotWithOneselfAndTheFormNeedsFourAndAHalf() throws Exception {
        // 4.49 is just under the 4.5 the share form needs.
        String user = signIn("88017", 4.49);
        String friend = signIn("88019", 0);
        ShareCreditFragment share = openShareTab(user);
        MyProfileActivity activity = (MyProfileActivity) share.getActivity();
        TextView number = share.getView().findViewById(R.id.dialedNumber);
        // Below the threshold the number field stays hidden.
        assertEquals(android.view.View.GONE, number.getVisibility());
        // Raises the balance to 10.00; the switch must report it before the view is refreshed.
        StubAccounts.addCredit(user, 5.51);
        IntentUtil.sendUpdateBalance(activity);
        await(() -> "10.00".equals(SIPProvider.balanceText));
        // Called by hand so the view rereads the new balance.
        share.updateViewsForBalance();
        assertEquals(android.view.View.VISIBLE, number.getVisibility());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.buttonPurchaseSend).getVisibility());

        // The user's own number is refused with a toast before any request.
        number.setText("+" + user);
        activity.findViewById(R.id.buttonPurchaseSend).performClick();
        assertEquals("You shall not be able to share credit to yourself.", ShadowToast.getTextOfLatestToast());

        share.getView().findViewById(R.id.ll_selected_country).performClick();
        // The country row and the add-contact icon each launch their picker screen for a result.
        assertEquals(CountrySelectionActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        share.getView().findViewById(R.id.imageview_add_contact_share_credit).performClick();
        assertEquals(ShareCreditMemberSelectionActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        pickBd100(activity, share, friend);
        activity.findViewById(R.id.buttonPurchaseSend).performClick();
        await(() -> dialogText(ShadowDialog.getLatestDialog()).startsWith("Your attempt to share BD 100:100 min:$0.05/min with +" + friend + " has been successful."));
        // 10 minus the 4.99 plan leaves 5.01 on the server, and the switch later reports the same.
        assertEquals(10 - 4.99, StubAccounts.get(user).balance(), 0.001);
        await(() -> "5.01".equals(SIPProvider.balance));
    }

    // The profile screen's share tab, for the user registered on the switch.
    private ShareCreditFragment openShareTab(String user) throws Exception {
        // The friend's signIn replaced the session user, so the sharer is restored before
        // registering.
        UserSession.setUsername(user);
        // Stores the stub and service in the fields that close tears down.
        service = register(switchStub = new SwitchStub());
        MyProfileActivity activity = open();
        activity.tabLayout.getTabAt(2).select();
        return (ShareCreditFragment) activity.pagerAdapter.getItem(2);
    }

    // The friend's number and the $4.99 Bangladesh plan, picked on the share tab.
    private static void pickBd100(MyProfileActivity activity, ShareCreditFragment share, String friend) throws Exception {
        ((TextView) share.getView().findViewById(R.id.dialedNumber)).setText("+" + friend);
        share.getView().findViewById(R.id.relative_layout_selected_plan).performClick();
        ShadowActivity.IntentForResult plans = shadowOf(activity).getNextStartedActivityForResult();
        // The plan screen receives the friend's number without its "+".
        assertEquals(friend, plans.intent.getStringExtra("number"));
        ShareCreditPackageSelectionActivity selection = Robolectric.buildActivity(ShareCreditPackageSelectionActivity.class, plans.intent).setup().get();
        android.view.View list = selection.findViewById(R.id.recycler_view_purchased_packages);
        await(() -> find(list, "Bangladesh") != null);
        ((android.view.View) find(list, "Bangladesh").getParent()).performClick();
        await(() -> find(list, "$4.99") != null);
        find(list, "$4.99").performClick();
        // Picking a price finishes the selection screen, whose result is then handed to the
        // profile screen.
        assertTrue(selection.isFinishing());
        shadowOf(activity).receiveResult(plans.intent, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
    }

    @Test
    public void aShareRefusedAfterTheScreenIsClosedShowsNothing() throws Exception {
        String user = signIn("88017", 10);
        String friend = signIn("88019", 0);
        ShareCreditFragment share = openShareTab(user);
        MyProfileActivity activity = (MyProfileActivity) share.getActivity();
        // Waits for the switch balance and refreshes the view so the send button is available.
        await(() -> "10.00".equals(SIPProvider.balanceText));
        share.updateViewsForBalance();
        pickBd100(activity, share, friend);
        // Lets the picked plan settle into the form before the balance is changed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Drops the balance to 1, below the 4.99 plan, so the server refuses the share.
        StubAccounts.addCredit(user, -9);
        activity.findViewById(R.id.buttonPurchaseSend).performClick();
        // The screen is destroyed right after the send and removed from the list so close does not
        // destroy it twice.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        // Lets the refused request finish on a destroyed screen, about two seconds of looper and
        // real time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The refusal leaves the reduced balance of 1 untouched.
        assertEquals(1, StubAccounts.get(user).balance(), 0.001);
    }

    @Test
    public void aNumberWithoutTheAppGetsTheNotAUserDialog() throws Exception {
        signIn("88017", 10);
        MyProfileActivity activity = open();
        activity.tabLayout.getTabAt(2).select();
        ShareCreditFragment share = (ShareCreditFragment) activity.pagerAdapter.getItem(2);
        ((TextView) share.getView().findViewById(R.id.dialedNumber)).setText("+8801999999999");
        share.getView().findViewById(R.id.relative_layout_selected_plan).performClick();
        ShadowActivity.IntentForResult plans = shadowOf(activity).getNextStartedActivityForResult();
        ShareCreditPackageSelectionActivity selection = Robolectric.buildActivity(ShareCreditPackageSelectionActivity.class, plans.intent).setup().get();
        // The selection screen finishes on its own when the number has no account.
        await(selection::isFinishing);
        shadowOf(activity).receiveResult(plans.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        // The screen then shows the not-a-user string.
        await(() -> dialogText(ShadowDialog.getLatestDialog()).equals(activity.getString(R.string.is_not_airtel_talk_user)));
    }

    @Test
    public void aGalleryPictureIsCroppedUploadedAndFetchedBackAsTheOwnPicture() throws Exception {
        signIn("88017", 0);
        FileApiInitializer.initFileApi();
        // Reading the picked file and saving the crop both need storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // A 300x200 JPEG at quality 90, the picture returned from the gallery.
            android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        MyProfileActivity activity = open();

        activity.findViewById(R.id.ivProfilePicture).performClick();
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser is the gallery, started with request code 52.
        chooser.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(52, gallery.requestCode);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery result starts the cropper with its request code 203.
        assertEquals(203, crop.requestCode);
        Activity cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity.class, crop.intent).setup().get();
        // The cropper's button is found by its "Crop" label.
        find(cropper.getWindow().getDecorView(), "Crop").performClick();
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        java.io.File own = ProfilePictureManager.getProfilePictureFile(activity, null);
        // The upload is taken as done once the own-picture file is non-empty.
        await(() -> own.length() > 0);
    }

    /**
     * Opens the redeem dialog, types the code and presses OK, returning the dialog.
     */
    private RedeemDialog redeem(MyProfileActivity activity, String code) {
        activity.findViewById(R.id.btn_redeem).performClick();
        RedeemDialog dialog = (RedeemDialog) ShadowDialog.getLatestDialog();
        dialog.codeField.setText(code);
        dialog.findViewById(R.id.buttonOK).performClick();
        return dialog;
    }

    @Test
    public void aVoucherOfTwelveCharactersRaisesTheBalanceAndAnotherLengthIsRefused() throws Exception {
        String user = signIn("88017", 0);
        MyProfileActivity activity = open();

        // Eleven digits are refused by a toast before any request.
        redeem(activity, "60001111222");
        assertEquals(activity.getString(R.string.redeem_code_invalid_please_enter_twelve_digit), ShadowToast.getTextOfLatestToast());

        // A voucher worth 10.0 is registered with the server.
        PaymentEndpoints.addVoucher("600011112222", "S-0600", 10.0);
        redeem(activity, "600011112222");
        await(() -> StubAccounts.get(user).balance() == 10.0);

        redeem(activity, "600011112222");
        // The second redemption of the same voucher is refused with the server's message.
        await(() -> dialogText(ShadowDialog.getLatestDialog()).equals("This voucher is already used. Please contact customer support"));
        // The refused reuse adds nothing, so the balance stays at 10.0.
        assertEquals(10.0, StubAccounts.get(user).balance(), 0);
    }
}
