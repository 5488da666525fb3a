/*
 * Shows the details of a chosen package and lets the user pick how to pay for it. onCreate sets up
 * the toolbar, binds the views, then fills them from the launching Intent's extras and from the
 * session's number and token. When payment_type is "pro", the card button and the btn_paypal
 * button both start the same in-app payment helper. Otherwise both open WebPaymentActivity with
 * the amount and package id, differing only in the credit_card_option flag, and this screen closes
 * with result 10. A result that reaches this activity with request code 1 is passed on to its own
 * caller.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.logging.AppLogger;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.subscription.PayPalPaymentHelper;

public class PurchaseConfirmationActivity extends AppCompatActivity implements View.OnClickListener {

    Button cancelButton;
    TextView packageNameText;
    TextView numberText;
    TextView subtitleText;
    Toolbar toolbar;
    TextView localCurrencyText;
    ImageButton buyWithCardButton;
    ImageButton paypalButton;
    /**
     * Filled from Intent extras in loadPackageData; amount, packageId and packageValue are what
     * the payment paths pass on.
     */
    String packageName;
    String packageId;
    String packageValue;
    String thumbnail;
    String packagePeriod;
    String packageSubtitle;
    String groupName;
    int purchaseState;
    private String userNumber;
    private String userToken;
    String amount;
    private SharedPreferences preferences;
    private String clientCurrencyValue;
    String paymentType;
    String groupId;
    String packageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_purchase_confirmation);

        setupToolbar();

        // Must run before loadPackageData, which writes into these views.
        bindViews();

        loadPackageData();
    }

    private void bindViews() {
        packageNameText = (TextView) this.findViewById(R.id.textViewPackageName);
        numberText = (TextView) this.findViewById(R.id.textViewNumber);
        subtitleText = (TextView) this.findViewById(R.id.textViewsubtile);
        localCurrencyText = (TextView) this.findViewById(R.id.textViewInfoInLocalCurrency);

        cancelButton = (Button) this.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        buyWithCardButton = (ImageButton) this.findViewById(R.id.btn_buy_with_card);
        buyWithCardButton.setOnClickListener(this);

        paypalButton = (ImageButton) this.findViewById(R.id.btn_paypal);
        paypalButton.setOnClickListener(this);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(2131231522);
            getSupportActionBar().setTitle("");
        }
    }

    private void loadPackageData() {
        userNumber = UserSession.getUserNumber();
        userToken = UserSession.getUserToken();
        // getExtras() is dereferenced for every key, so the activity must be started with an
        // extras Bundle; a key that is absent only yields null here.
        packageName = this.getIntent().getExtras().getString("package_name");
        packageId = this.getIntent().getExtras().getString("package_id");
        packageValue = this.getIntent().getExtras().getString("package_value");
        thumbnail = this.getIntent().getExtras().getString("thumbnail");
        packagePeriod = this.getIntent().getExtras().getString("package_period");
        packageSubtitle = this.getIntent().getExtras().getString("package_subtitle");
        groupName = this.getIntent().getExtras().getString("group_name");
        amount = this.getIntent().getExtras().getString("amount");
        paymentType = this.getIntent().getExtras().getString("payment_type");
        groupId = this.getIntent().getExtras().getString("group_id");
        packageType = this.getIntent().getExtras().getString("package_type");
        clientCurrencyValue = this.getIntent().getExtras().getString("PackageValueInClientCurrency");

        packageNameText.setText(groupName);
        // groupId and packageType are dereferenced, so both extras must be present. Group id
        // "-1111" or a package type of "4" (spaces ignored) shows the package as having unlimited
        // validity.
        if (groupId.equalsIgnoreCase("-1111") || packageType.trim().equalsIgnoreCase("4")) {
            subtitleText.setText(packageName + " (Unlimited Validity)");
        } else {
            // Example: packageName "Gold", packageValue "$5", packagePeriod "30" gives "Gold - $5
            // (valid for 30 days)", with two spaces before the parenthesis.
            subtitleText.setText(packageName + " - " + packageValue + "  (valid for " + packagePeriod + " days)");
        }
        numberText.setText(userNumber);

        // The converted-price line is shown only when that extra is non-empty; otherwise the view
        // is removed from the layout.
        if (clientCurrencyValue != null && clientCurrencyValue.length() > 0) {
            localCurrencyText.setText("You will be charged approximately " + clientCurrencyValue.trim() + " for this Transaction");
        } else {
            localCurrencyText.setVisibility(View.GONE);
        }

        preferences = this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                // Cancel leaves the screen the same way system back does, without setting a result
                // here.
                super.onBackPressed();
                break;

            case R.id.btn_paypal:
                startPaypalPurchase();
                break;

            case R.id.btn_buy_with_card:
                startCardPurchase();
                break;
        }
    }

    private void startCardPurchase() {
        // Only payment_type "pro" (any case) uses the in-app helper. Any other value sends this
        // button to the web flow with the card option on.
        if (paymentType.equalsIgnoreCase("pro")) {
            AppLogger.debug("Starting purchase with  Pro");

            purchaseState = 0;
            // The regex keeps only digits, '.', '?' and '!'; for example "$4.99 USD" becomes
            // "4.99" before it reaches the helper.
            new PayPalPaymentHelper(this, packageName, packageId, amount).startPayment(packageValue.replaceAll("[^0-9?!\\.]", ""));

        } else {
            AppLogger.debug("Starting purchase with  Express");

            // true makes openWebPayment send credit_card_option "true".
            openWebPayment(true);
        }
    }

    private void startPaypalPurchase() {
        // Same "pro" branch as startCardPurchase. Only the web fallback differs, sending
        // credit_card_option "false".
        if (paymentType.equalsIgnoreCase("pro")) {
            AppLogger.debug("Starting purchase with  Pro");

            purchaseState = 0;
            new PayPalPaymentHelper(this, packageName, packageId, amount).startPayment(packageValue.replaceAll("[^0-9?!\\.]", ""));

        } else {
            AppLogger.debug("Starting purchase with  Express");

            openWebPayment(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled: its result code and data go unchanged to this activity's
        // caller, and the screen closes.
        if (requestCode == 1) {
            setResult(resultCode, data);
            finish();
        }
    }

    private void openWebPayment(boolean isWorldPayment) {
        Intent intent = new Intent(this, WebPaymentActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("package_id", packageId);
        // Sent as the strings "true"/"false", not as a boolean; WebPaymentActivity reads it with
        // getString and forwards it as creditCardOption.
        if (isWorldPayment) {
            intent.putExtra("credit_card_option", "true");
        } else {
            intent.putExtra("credit_card_option", "false");
        }

        AppLogger.debug("Starting web payment for: amount: " + amount + " packageId: " + packageId + "credit_card_option: " + isWorldPayment);

        startActivity(intent);
        // Result 10 is set right after the web screen is launched, so the caller learns only that
        // the web flow started. This screen closes at once, so it never sees the web payment
        // outcome.
        this.setResult(10);
        finish();
    }
}
