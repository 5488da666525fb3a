/*
 * Callback that receives a recharge result as an integer code and a message.
 */
package com.elvalio.itelmobiledialer.payment;

public interface RechargeCallback {

    void onResult(int code, String message);
}
