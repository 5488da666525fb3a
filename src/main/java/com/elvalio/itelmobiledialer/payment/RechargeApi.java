/*
 * Holds the auto-recharge endpoint URL, built from DialerService.baseUrl and ending in "?" for
 * query parameters.
 */
package com.elvalio.itelmobiledialer.payment;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class RechargeApi {

    public static final String autoRechargeUrl = DialerService.baseUrl
            + "/api/autoRechargeAPI.jsp?";
}
