/*
 * Drives the payment fragment in a bare host activity against stub HTTP and billing servers. Setup
 * registers an account with PIN 1234 and auto recharge switched on, signs it in, and reports a
 * connected WiFi network before the fragment is attached. Each test then pushes a button and uses
 * await to poll, idling the main looper, until the stubbed account or the view shows the expected
 * result. Teardown detaches the fragment and resets the static paid flag of the store billing stub
 * so later tests start unpaid.
 */
package com.elvalio.itelmobiledialer.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.MyProfileActivityTest;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.billing.StoreBilling;
import stubs.server.PaymentEndpoints;
import stubs.server.ProfileEndpoints;
import stubs.server.StubAccounts;
import stubs.server.StubServers;
import stubs.server.SwitchStub;

@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {
    private static final String USER = "8801711000001";
    private FragmentActivity host;
    private PaymentFragment fragment;

    @Before
    public void setUp() throws Exception {
        StubServers.http();
        StubAccounts.register(USER, "1234");
        UserSession.setUsername(USER);
        UserSession.setPassword("1234");
        PaymentEndpoints.setAutoRecharge(USER, true);

        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Marks WiFi as connected, so that code which queries connectivity sees a working network.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        fragment = PaymentFragment.getInstance();
        // commitNow attaches the fragment synchronously, so its view exists when the tests look up
        // buttons.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @After
    public void tearDown() {
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The paid flag is static and outlives the test, so it is reset here.
        StoreBilling.setPaid(false);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of idling plus a 50 ms sleep, about 10 seconds, before the final
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String autoRechargeText() {
        return ((TextView) fragment.getView().findViewById(R.id.auto_recharge_status)).getText().toString();
    }

    @Test
    public void cardAndStoreRechargesCreditTheAccountOnlyWhenPaid() throws Exception {
        SwitchStub stub = new SwitchStub();
        // Starts the switch stub and binds a dialer service registered with it, because the
        // balance below is read from the switch.
        ServiceController<DialerService> service = MyProfileActivityTest.register(stub);
        // A voucher worth 5.0 is registered with the server under this card number.
        PaymentEndpoints.addVoucher("111122223333", "S-0001", 5.0);
        ((TextView) fragment.getView().findViewById(R.id.card_number)).setText("111122223333");
        fragment.getView().findViewById(R.id.button_recharge_card).performClick();
        // The app asks the switch for the new balance.
        await(() -> "5.00".equals(SIPProvider.balance));
        // The switch is only needed for the card part, so it is shut down before the store
        // purchase.
        service.destroy();
        stub.stop();

        fragment.getView().findViewById(R.id.button_recharge_online).performClick();
        // The online button starts the store's purchase screen for a result; its intent is
        // replayed into the billing stub twice.
        Intent purchase = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity unpaid = Robolectric.buildActivity(StoreBilling.class, purchase).setup().get();
        // The result is fed to the fragment by hand with request code 10001, here the unpaid
        // outcome, which must raise the failure toast.
        fragment.onActivityResult(10001, shadowOf(unpaid).getResultCode(), shadowOf(unpaid).getResultIntent());
        assertEquals(host.getString(R.string.error_payment_unsuccessful), ShadowToast.getTextOfLatestToast());

        StoreBilling.setPaid(true);
        Activity paid = Robolectric.buildActivity(StoreBilling.class, purchase).setup().get();
        // The server is told about the order id that the paid billing screen returns, so
        // verification of that purchase can succeed.
        ProfileEndpoints.confirmPayment(shadowOf(paid).getResultIntent().getStringExtra(StoreBilling.EXTRA_ORDER_ID));
        fragment.onActivityResult(10001, shadowOf(paid).getResultCode(), shadowOf(paid).getResultIntent());
        // The account reaches 10.0, up from the 5.0 the voucher gave.
        await(() -> StubAccounts.get(USER).balance() == 10.0);
    }

    @Test
    public void anUnknownCardIsRefusedWithTheServersReason() throws Exception {
        ((TextView) fragment.getView().findViewById(R.id.card_number)).setText("999900001111");
        fragment.getView().findViewById(R.id.button_recharge_card).performClick();
        String refused = host.getString(R.string.error_recharge_invalid_card_serial);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // A refused card leaves the balance at zero.
        assertEquals(0.0, StubAccounts.get(USER).balance(), 0.0);
    }

    @Test
    public void autoRechargeShowsItsStatusAndCanBeSwitchedOff() throws Exception {
        // Setup switched auto recharge on, so the status text must read the on string first.
        await(() -> autoRechargeText().equals(host.getString(R.string.auto_recharge_on)));
        fragment.getView().findViewById(R.id.button_stop_auto_recharge).performClick();
        await(() -> autoRechargeText().equals(host.getString(R.string.auto_recharge_off)));
    }
}
