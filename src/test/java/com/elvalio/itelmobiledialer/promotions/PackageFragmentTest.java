/*
 * Drives the dashboard's packages page under Robolectric against SwitchStub and the HTTP stub
 * servers. buyBd100 signs a user up with 10 of credit, opens the packages page, waits for the BD
 * 100 row and confirms buying it. Each test then checks what follows from that purchase. row scans
 * the list's laid-out children by their package_details text, and await keeps the main looper
 * running between polls because server answers arrive asynchronously. buyBd100 assigns the service
 * and stub fields that stop tears down, so every test calls it first.
 */
package com.elvalio.itelmobiledialer.promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialogues.BundlePackageDetailsDialogue;
import com.elvalio.itelmobiledialer.payment.PaymentFragment;
import com.elvalio.itelmobiledialer.profile.MyProfileActivityTest;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.server.StubAccounts;
import stubs.server.StubServers;
import stubs.server.SwitchStub;

@RunWith(RobolectricTestRunner.class)
public class PackageFragmentTest {
    /**
     * The PackageFragment singleton's view, set by buyBd100; row and the assertions look views up
     * inside it.
     */
    private View root;
    private SwitchStub stub;
    private ServiceController<DialerService> service;

    @After
    public void stop() throws Exception {
        service.destroy();
        stub.stop();
    }

    /**
     * Polls up to 200 times, idling the main looper and then sleeping 50 ms, so it waits about 10
     * seconds at most. Idling first lets posted callbacks update the views before the next check,
     * and the final assertTrue fails the test if the condition still does not hold.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * Only rows the RecyclerView has laid out are its children, so a package that is scrolled away
     * returns null just as a missing one does. Children without a package_details view are
     * skipped.
     */
    private View row(String name) {
        RecyclerView list = root.findViewById(R.id.available_package_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView details = list.getChildAt(i).findViewById(R.id.package_details);
            if (details != null && details.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The dashboard's packages page for a signed-up user with 10 of credit, BD 100 bought from it. */
    private DashboardActivity buyBd100(String user) throws Exception {
        StubServers.http();
        StubAccounts.register(user, "4321");
        StubAccounts.addCredit(user, 10);
        UserSession.setUsername(user);
        UserSession.setPassword("4321");
        // The new SwitchStub is kept in stub, and the returned controller in service, so stop can
        // shut both down.
        service = MyProfileActivityTest.register(stub = new SwitchStub());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Item 7 is the packages page; idling lets the fragment transaction commit before the
        // singleton's view is read.
        dashboard.selectNavigationItem(7);
        shadowOf(Looper.getMainLooper()).idle();
        root = PackageFragment.getInstance().getView();
        // The package list fills from the server asynchronously, so the BD 100 row is awaited
        // before it is clicked.
        await(() -> row("BD 100") != null);

        row("BD 100").findViewById(R.id.package_radio_button).performClick();
        Dialog activate = ShadowDialog.getLatestDialog();
        if (activate.findViewById(R.id.ok_button) == null) {
            // The page is one for the whole app and still holds the bundle of a test before.
            ((AlertDialog) activate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling after the positive button lets the activation dialog appear before
            // getLatestDialog is read again.
            shadowOf(Looper.getMainLooper()).idle();
            activate = ShadowDialog.getLatestDialog();
        }
        // This click starts the purchase, and buyBd100 returns without waiting for it, so callers
        // await its effects.
        activate.findViewById(R.id.ok_button).performClick();
        return dashboard;
    }

    @Test
    public void aBundleBoughtJustBeforeLeavingThePageIsStillConfirmed() throws Exception {
        // Navigating to item 2 straight after confirming checks that the success toast still comes
        // after the packages page is left.
        DashboardActivity dashboard = buyBd100("8801711000022");
        dashboard.selectNavigationItem(2);
        await(() -> dashboard.getString(R.string.package_subscription_successful).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBundleIsBoughtFromTheBalanceAndTooLittleBalanceOffersTopUp() throws Exception {
        DashboardActivity dashboard = buyBd100("8801711000021");
        // The placeholder is hidden once the bought bundle is shown, which is the sign that the
        // purchase has completed.
        await(() -> root.findViewById(R.id.not_subscribed_place_holder).getVisibility() == View.GONE);
        assertEquals("BD 100", ((TextView) root.findViewById(R.id.package_details)).getText().toString());
        // The 4.99 price comes off the credit of 10 and leaves 5.01, which the dashboard's balance
        // view must then show as "$5.01".
        assertEquals(10 - 4.99, StubAccounts.get("8801711000021").balance(), 0.001);
        TextView balance = dashboard.findViewById(R.id.balance_text_view);
        await(() -> balance.getText().toString().equals("$5.01"));

        // An offered bundle's details show its minutes and rate.
        row("BD 300").performClick();
        // The row click only starts the details activity; the test builds it from the intent the
        // dashboard recorded.
        Activity offer = Robolectric.buildActivity(BundlePackageDetailsDialogue.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        assertFalse(offer.isFinishing());
        assertEquals("$0.03/min", ((TextView) offer.findViewById(R.id.rate_per_minute)).getText().toString());

        // The bundle card's details return the auto-renew switch, which the fragment sends on.
        root.findViewById(R.id.bundle_background).performClick();
        Intent details = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(BundlePackageDetailsDialogue.class.getName(), details.getComponent().getClassName());
        Activity card = Robolectric.buildActivity(BundlePackageDetailsDialogue.class, details).setup().get();
        assertTrue(((TextView) card.findViewById(R.id.expire_date)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4}"));
        card.findViewById(R.id.buttonCancel).performClick();
        // Robolectric does not route a started activity's result back to its caller, so the
        // fragment's onActivityResult is called by hand with request code 200 and the card's
        // result.
        PackageFragment.getInstance().onActivityResult(200, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        await(() -> dashboard.getString(R.string.auto_renew_status_changed_successfully).equals(ShadowToast.getTextOfLatestToast()));

        // Choosing BD 300 with the 5.01 that is left shows the low-balance confirmation, and its
        // OK button puts PaymentFragment in the container.
        row("BD 300").findViewById(R.id.package_radio_button).performClick();
        Dialog lowBalance = ShadowDialog.getLatestDialog();
        assertEquals(dashboard.getString(R.string.low_balance_bundle_purchase),
                ((TextView) lowBalance.findViewById(R.id.confirmation_message)).getText().toString());
        lowBalance.findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PaymentFragment);
    }
}
