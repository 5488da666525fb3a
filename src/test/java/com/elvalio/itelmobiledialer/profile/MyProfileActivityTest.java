package com.elvalio.itelmobiledialer.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog;
import com.elvalio.itelmobiledialer.dialogues.RedeemDialog;
import com.elvalio.itelmobiledialer.profile.Purchase.PurchaseConfirmationActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.PackageEndpoints;
import stubs.server.PaymentEndpoints;
import stubs.server.ProfileEndpoints;
import stubs.server.StubAccounts;
import stubs.server.StubServers;

// The jobs of the profile screen, run from MyProfileActivity against the server replacement.
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {
    private static final AtomicInteger numbers = new AtomicInteger();

    // A signed-in account with the given PIN and credit, on a server started once for these tests.
    static String signIn(String prefix, double credit) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        synchronized (MyProfileActivityTest.class) {
            StubServers.http();
        }
        String user = prefix + (1000000 + numbers.incrementAndGet());
        StubAccounts.register(user, "4321");
        if (credit > 0) {
            StubAccounts.addCredit(user, credit);
        }
        UserSession.setUsername(user);
        UserSession.setPassword("4321");
        return user;
    }

    // Runs the main looper until the condition holds, while the requests run on their threads.
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    static String dialogText(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    // The visible text of a view and everything in it.
    static String text(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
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
        PackageEndpoints.subscribe(StubAccounts.get(user), "101", null);
        AtomicInteger statusChanges = new AtomicInteger();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("changestatus")) {
                    statusChanges.incrementAndGet();
                }
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        MyProfileActivity activity = Robolectric.setupActivity(MyProfileActivity.class);
        android.view.View tab = activity.findViewById(R.id.rl_container_my_account);

        await(() -> text(tab).contains("BD 100"));
        assertTrue(((TextView) activity.findViewById(R.id.tvMyPhoneNumber)).getText().toString().replaceAll("\\D", "").equals(user));

        activity.findViewById(R.id.ibOnlineOfflineStatus).performClick();
        assertEquals(activity.getString(R.string.offline), ((TextView) activity.findViewById(R.id.tvOnlineOfflineStatus)).getText().toString());
        assertEquals("offline", activity.getSharedPreferences("MobileDialer", 0).getString("presence_status", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, statusChanges.get());

        activity.findViewById(R.id.buttonBuy).performClick();
        assertEquals(1, activity.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void theHistoryTabShowsThePaymentsOfThePickedDateRange() throws Exception {
        String user = signIn("88017", 10);
        PackageEndpoints.subscribe(StubAccounts.get(user), "101", null);
        MyProfileActivity activity = Robolectric.setupActivity(MyProfileActivity.class);
        activity.tabLayout.getTabAt(3).select();
        android.view.View list = activity.findViewById(R.id.recycler_view);
        await(() -> text(list).contains("BD 100"));

        // An end date of yesterday leaves out today's purchase.
        activity.findViewById(R.id.relativeLayoutEndDate).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_yesterday).performClick();
        picker.findViewById(R.id.done_button).performClick();
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        assertEquals(String.valueOf(yesterday.get(java.util.Calendar.DATE)), ((TextView) activity.findViewById(R.id.textview_day_ending)).getText().toString());
        activity.findViewById(R.id.btn_search).performClick();
        await(() -> text(list).contains("No Payments Yet"));
    }

    // The first view under root that shows exactly this text.
    static android.view.View find(android.view.View root, String label) {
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
        java.lang.reflect.Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        java.lang.reflect.Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        confirmation.setAccessible(true);
        proof.setAccessible(true);
        PayPalPayment payment = new PayPalPayment(new java.math.BigDecimal("4.99"), "USD", "BD 100", PayPalPayment.PAYMENT_INTENT_SALE);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation.newInstance("mock", payment, proof.newInstance("approved", id, "2026-01-01T00:00:00Z", "sale", null)));
    }

    @Test
    public void aPackageIsPickedConfirmedWithTaxAndPaidOnlyWhenThePaymentIsConfirmed() throws Exception {
        signIn("88017", 0);
        MyProfileActivity activity = Robolectric.setupActivity(MyProfileActivity.class);
        activity.tabLayout.getTabAt(1).select();
        android.view.View list = activity.pagerAdapter.getItem(1).getView().findViewById(R.id.recycler_view_purchased_packages);
        await(() -> find(list, "Bangladesh") != null);
        ((android.view.View) find(list, "Bangladesh").getParent()).performClick();
        await(() -> find(list, "$4.99") != null);
        find(list, "$4.99").performClick();

        await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmationDialog);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("It will cost US $"));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent confirmation = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals("101", confirmation.getStringExtra("package_id"));

        // PayPal's answer is checked by the server, which knows no payment until the test confirms one.
        shadowOf(activity).receiveResult(confirmation, Activity.RESULT_OK, payPalResult("PAY-UNPAID"));
        await(() -> dialogText(ShadowDialog.getLatestDialog()).equals("Please contact support(120)"));
        ProfileEndpoints.confirmPayment("PAY-PAID");
        activity.pagerAdapter.getItem(1).onActivityResult(1, Activity.RESULT_OK, payPalResult("PAY-PAID"));
        await(() -> dialogText(ShadowDialog.getLatestDialog()).contains("The pack has been applied"));
    }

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
        MyProfileActivity activity = Robolectric.setupActivity(MyProfileActivity.class);

        redeem(activity, "44445555666");
        assertEquals(activity.getString(R.string.redeem_code_invalid_please_enter_twelve_digit), ShadowToast.getTextOfLatestToast());

        PaymentEndpoints.addVoucher("444455556666", "S-0002", 10.0);
        redeem(activity, "444455556666");
        await(() -> StubAccounts.get(user).balance() == 10.0);

        redeem(activity, "444455556666");
        await(() -> dialogText(ShadowDialog.getLatestDialog()).equals("This voucher is already used. Please contact customer support"));
        assertEquals(10.0, StubAccounts.get(user).balance(), 0);
    }
}
