/*
 * Callback that receives a destination with its fixed, mobile and SMS rates as display strings.
 */
package com.elvalio.itelmobiledialer.rates;

public interface RateCallback {
    void onRates(final String destination, final String fixedRate, final String mobileRate, final String sms);
}
