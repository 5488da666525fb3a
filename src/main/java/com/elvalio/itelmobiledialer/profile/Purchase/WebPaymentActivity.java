/*
 * Runs a web checkout inside a WebView. onCreate reads the package id, amount and
 * credit_card_option extras, shows a loading dialog, enables JavaScript and asks PackageSubscriber
 * to start the pay flow. Its reply arrives through the ResponseCallback methods. An onError with
 * status 221 carries a nonce, which is hashed with the user number and token and posted with the
 * payment fields to PAYMENT_URL. Every other outcome, including every onResult status, shows
 * "Recharge is currently unavailable", and all except onResult status 4 close the screen.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.LoadingDialog;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.subscription.PackageSubscriber;
import com.elvalio.itelmobiledialer.profile.subscription.ResponseCallback;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.service.DialerService;

public class WebPaymentActivity extends AppCompatActivity implements ResponseCallback {

    WebView webView;
    Toolbar toolbar;
    String packageId;
    String amount;
    String creditCardOption;
    Handler handler;
    Dialog progressDialog;
    String postData;

    /**
     * Concatenated once, when the class is initialized, from DialerService.baseUrl.
     */
    public static String PAYMENT_URL = DialerService.baseUrl + "/api/payWithECMobile.jsp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_payment);
        webView = findViewById(R.id.webView);

        setupToolbar();

        // These three extras are the ones PurchaseConfirmationActivity.openWebPayment puts in;
        // they are used later only to build the POST body.
        packageId = this.getIntent().getExtras().getString("package_id");
        amount = this.getIntent().getExtras().getString("amount");
        creditCardOption = this.getIntent().getExtras().getString("credit_card_option");

        // Stays up until onResult or onError dismisses it.
        progressDialog = LoadingDialog.show(this);

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Passing this as the callback target means the reply comes back through onResult or
        // onError below.
        new PackageSubscriber(this, handler, UserSession.getUserNumber(), UserSession.getUserToken(), null, this).startPayWithEcMobile();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history and closes the screen only when there
        // is nothing left to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow skips the web history and closes the screen directly.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onResult(final int status) {
        // Dismissal is posted to the main looper, so it runs on the UI thread whichever thread
        // delivers the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        // Every status shows the same toast. Status 4 alone leaves the screen open; the others
        // close it right after posting the toast.
        switch (status) {
            case 3:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                    }
                });
                finish();

                break;
            case 4:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case 5:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                    }
                });
                finish();

                break;
            default:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
                break;
        }
    }

    @Override
    public final void onError(int status, final String nonce) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

        switch (status) {
            case 221:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The password field is the hash from ServicePackage.computeMd5Hash over
                        // the nonce, the user number and the token, not the token itself.
                        String password = ServicePackage.computeMd5Hash(nonce, UserSession.getUserNumber(), UserSession.getUserToken());
                        // Values are joined as they are. For example amount "5", packageId "12"
                        // and creditCardOption "true" end the body with
                        // "&amount=5&packageID=12&nonce=<nonce>&creditCardOption=true".
                        postData = "username=" + UserSession.getUserNumber() + "&password=" + password + "&amount=" + amount + "&packageID=" + packageId + "&nonce=" + nonce + "&creditCardOption=" + creditCardOption;
                        // postUrl loads the page as a POST with this body, using the platform
                        // default charset from getBytes().
                        webView.postUrl(PAYMENT_URL, postData.getBytes());
                    }
                });

                break;
            default:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                    }
                });

                // Any other error status ends the checkout after the toast is posted.
                finish();
                break;
        }
    }
}
