package com.elvalio.itelmobiledialer.profile.subscription;

import android.app.Activity;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

/**
 * Starts PayPal's payment screen for one package, in US dollars. The result comes back to the
 * activity under request code 1 and its PaymentConfirmation id goes to PurchaseManager, whose
 * server checks it.
 */
public final class PayPalPaymentHelper {
    private final Activity activity;
    private final String packageName;
    private final String packageId;

    public PayPalPaymentHelper(Activity activity, String packageName, String packageId, String amount) {
        this.activity = activity;
        this.packageName = packageName;
        this.packageId = packageId;
    }

    /** amountDigits is the price in US dollars with only digits and the point, e.g. "4.99". */
    public void startPayment(String amountDigits) {
        PayPalConfiguration config = new PayPalConfiguration().environment(PayPalConfiguration.ENVIRONMENT_NO_NETWORK);
        PayPalPayment payment = new PayPalPayment(new BigDecimal(amountDigits), "USD", packageName, PayPalPayment.PAYMENT_INTENT_SALE).custom(packageId);
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        activity.startActivityForResult(intent, 1);
    }
}
