package stubs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the app store's in-app purchase screen, which is not rebuilt. It answers unpaid
 * (RESULT_CANCELED); only a test's own call to setPaid(true) makes a purchase go through, with a
 * new order id.
 */
public class StoreBilling extends Activity {
    public static final String EXTRA_PRODUCT_ID = "productId";
    public static final String EXTRA_ORDER_ID = "orderId";
    private static volatile boolean paid = false;

    public static void setPaid(boolean paid) {
        StoreBilling.paid = paid;
    }

    public static Intent purchaseIntent(Context context, String productId) {
        return new Intent(context, StoreBilling.class).putExtra(EXTRA_PRODUCT_ID, productId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (paid) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PRODUCT_ID, getIntent().getStringExtra(EXTRA_PRODUCT_ID))
                    .putExtra(EXTRA_ORDER_ID, "order-" + UUID.randomUUID()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
