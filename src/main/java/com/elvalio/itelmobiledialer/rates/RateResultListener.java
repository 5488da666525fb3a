/*
 * Single-method callback that is handed one RateListSingleItem through onResult.
 */
package com.elvalio.itelmobiledialer.rates;

public interface RateResultListener {

    public void onResult(RateListSingleItem item);
}
