/*
 * Drives the purchase confirmation screen under Robolectric for both payment types and checks
 * where each one hands off. order builds the launch intent for one package; each test clicks the
 * matching button and reads the started activity from the shadow. paymentPage replays the express
 * web payment by posting that screen's own form data to the payment URL. The same express intent
 * is replayed before and after ProfileEndpoints.confirmPayment runs for the signed-in account, so
 * the page text must change between the two calls.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import static com.elvalio.itelmobiledialer.profile.MyProfileActivityTest.await;
import static com.elvalio.itelmobiledialer.profile.MyProfileActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.airtel.airteltalk.R;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.server.HttpStubServer;
import stubs.server.ProfileEndpoints;

// The confirmation screen pays through PayPal ("pro") or the server's payment page ("express").
@RunWith(RobolectricTestRunner.class)
public class PurchaseConfirmationActivityTest {

    /**
     * Both orders are 4.99 for package 101 in group 10, and only payment_type differs; paymentPage
     * later checks that this amount and package id reach the posted form.
     */
    private static Intent order(String paymentType) {
        return new Intent(RuntimeEnvironment.getApplication(), PurchaseConfirmationActivity.class)
                .putExtra("package_name", "BD 100").putExtra("package_id", "101").putExtra("package_value", "$4.99")
                .putExtra("package_period", "30").putExtra("group_name", "Bangladesh").putExtra("amount", "4.99")
                .putExtra("payment_type", paymentType).putExtra("group_id", "10").putExtra("package_type", "1");
    }

    // The page that the payment screen's WebView is sent to with its form.
    private static String paymentPage(Intent web) throws Exception {
        WebPaymentActivity payment = Robolectric.buildActivity(WebPaymentActivity.class, web).setup().get();
        // The screen fills in its form data after setup, so the test waits for it before checking
        // its contents.
        await(() -> payment.postData != null);
        assertTrue(payment.postData.contains("&amount=4.99&packageID=101&"));
        // The request is sent by hand with the screen's exact form body, so the returned page is
        // the server's answer to that form.
        HttpURLConnection connection = (HttpURLConnection) new URL(WebPaymentActivity.PAYMENT_URL).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(payment.postData.getBytes(StandardCharsets.UTF_8));
        }
        return new String(HttpStubServer.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    @Test
    public void proPaysThroughPayPalAndExpressOnThePaymentPageWhichSaysUnpaidUntilConfirmed() throws Exception {
        String user = signIn("88017", 0);
        PurchaseConfirmationActivity pro = Robolectric.buildActivity(PurchaseConfirmationActivity.class, order("pro")).setup().get();
        pro.findViewById(R.id.btn_paypal).performClick();
        // The PayPal screen must be started for a result, with request code 1 and the order's 4.99
        // inside the PayPalPayment extra.
        ShadowActivity.IntentForResult payPal = shadowOf(pro).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), payPal.intent.getComponent().getClassName());
        assertEquals(1, payPal.requestCode);
        assertEquals("4.99", ((PayPalPayment) payPal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject().getString("amount"));

        PurchaseConfirmationActivity express = Robolectric.buildActivity(PurchaseConfirmationActivity.class, order("express")).setup().get();
        express.findViewById(R.id.btn_buy_with_card).performClick();
        Intent web = shadowOf(express).getNextStartedActivity();
        assertEquals("true", web.getStringExtra("credit_card_option"));
        assertEquals(10, shadowOf(express).getResultCode());

        // Each call builds a fresh payment screen from the same intent, so the second page differs
        // only by the confirmation made in between.
        assertTrue(paymentPage(web).contains("the card was declined"));
        ProfileEndpoints.confirmPayment(user);
        assertTrue(paymentPage(web).contains("Payment successful"));
    }
}
