/*
 * Builds each account-server address by appending a page path to DialerService.baseUrl when the
 * class is first initialized, so a later change to baseUrl does not reach these fields.
 * isSuccessResponse reads the status part of a plain reply from these pages.
 */
package com.elvalio.itelmobiledialer.profile.subscription;

import com.elvalio.itelmobiledialer.service.DialerService;

// The account server's package, payment and history addresses, all under DialerService.baseUrl.
public final class ApiEndpoints {
    public static String packageApiUrl = DialerService.baseUrl + "/api/packageAPI.jsp";
    public static String packageHandlerUrl = DialerService.baseUrl + "/api/packageHandler.jsp";
    public static String rechargeUrl = DialerService.baseUrl + "/api/rechargeAPI.jsp";
    public static String addFundUrl = DialerService.baseUrl + "/api/addFund.jsp";
    public static String allowedToRechargeUrl = DialerService.baseUrl + "/api/allowedToRecharge.jsp";
    public static String callHistoryUrl = DialerService.baseUrl + "/api/callHistory.jsp";
    public static String smsHistoryUrl = DialerService.baseUrl + "/api/smsHistory.jsp";
    public static String packageHistoryUrl = DialerService.baseUrl + "/api/packageHistory.jsp";
    public static String packageShareHistoryUrl = DialerService.baseUrl + "/api/packageShareHistory.jsp";
    public static String creditShareHistoryUrl = DialerService.baseUrl + "/api/creditShareHistory.jsp";
    public static String rechargeHistoryUrl = DialerService.baseUrl + "/api/rechargeHistory.jsp";

    // A plain reply such as "0<br/>text" whose status is 0.
    public static boolean isSuccessResponse(String response) {
        // Only the text before the first "<br/>" counts, and every non-digit is removed from it.
        // So "status=0<br/>done" passes, while "10<br/>x" reduces to "10" and fails.
        return response.split("<br/>")[0].replaceAll("[^0-9]", "").equals("0");
    }
}
