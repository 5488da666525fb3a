package com.elvalio.itelmobiledialer.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.subscription.ApiEndpoints;

import stubs.billing.StoreBilling;

/**
 * The dashboard's top-up page: recharge by card, buy credit in the store, and see or switch off
 * auto-recharge. Store results come back through the dashboard, which hands request 10001 here.
 */
public class PaymentFragment extends Fragment implements RechargeCallback {
    private static final int REQUEST_PURCHASE = 10001;

    private static PaymentFragment instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View rootView;
    private String purchaseAmount;

    /**
     * Returns one shared fragment, created on the first call and reused on every later call.
     */
    public static PaymentFragment getInstance() {
        if (instance == null) {
            instance = new PaymentFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_payment, container, false);

        final EditText cardNumber = rootView.findViewById(R.id.card_number);
        final EditText cardSerial = rootView.findViewById(R.id.card_serial);
        rootView.findViewById(R.id.button_recharge_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The serial is optional: an empty field sends none.
                String serial = cardSerial.getText().toString().trim();
                new RechargeClient(getActivity()).rechargeByCard(ApiEndpoints.addFundUrl, UserSession.getUsername(),
                        UserSession.getPassword(), cardNumber.getText().toString().trim(), serial.isEmpty() ? null : serial);
            }
        });

        final Spinner amounts = rootView.findViewById(R.id.recharge_amount);
        amounts.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.recharge_amounts,
                android.R.layout.simple_spinner_dropdown_item));
        rootView.findViewById(R.id.button_recharge_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity, so the result reaches the dashboard with this code.
                purchaseAmount = amounts.getSelectedItem().toString();
                getActivity().startActivityForResult(
                        StoreBilling.purchaseIntent(getActivity(), "credit_" + purchaseAmount), REQUEST_PURCHASE);
            }
        });

        rootView.findViewById(R.id.button_stop_auto_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autorecharge().startDisableAutorecharge();
            }
        });
        autorecharge().startStatusCheck();
        return rootView;
    }

    private AutorechargeManager autorecharge() {
        return new AutorechargeManager(getActivity(), handler, UserSession.getUsername(), UserSession.getPassword(), this);
    }

    /**
     * A paid store purchase is reported to the account server, which credits it; anything else
     * is an unsuccessful payment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            new RechargeClient(getActivity()).rechargeOnline(ApiEndpoints.rechargeUrl, UserSession.getUsername(),
                    UserSession.getPassword(), purchaseAmount, data.getStringExtra(StoreBilling.EXTRA_ORDER_ID),
                    data.getStringExtra(StoreBilling.EXTRA_PRODUCT_ID), "USD");
        } else {
            Toast.makeText(getActivity(), R.string.error_payment_unsuccessful, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Auto-recharge answers arrive on a background thread: code 2 carries the server's reply
     * ("status=1" when on), any other code a failure.
     */
    @Override
    public void onResult(final int code, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rootView == null) {
                    return;
                }
                boolean on = code == 2 && message.contains("status=1");
                ((TextView) rootView.findViewById(R.id.auto_recharge_status)).setText(code != 2
                        ? R.string.auto_recharge_unknown : on ? R.string.auto_recharge_on : R.string.auto_recharge_off);
                rootView.findViewById(R.id.button_stop_auto_recharge).setVisibility(on ? View.VISIBLE : View.GONE);
            }
        });
    }
}
