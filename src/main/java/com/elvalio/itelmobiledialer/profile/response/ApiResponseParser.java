/*
 * Reduces raw server replies to a bare status code and tests it against "0"; carrierApiUrl is
 * fixed once, when the class loads, from the service base URL.
 */
package com.elvalio.itelmobiledialer.profile.response;

import app.logging.AppLogger;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class ApiResponseParser {
    public static String carrierApiUrl = DialerService.baseUrl + "/api/carrierAPI.jsp?";

    /**
     * Parses the status response and returns whether it reports success
     */
    public static boolean isSuccessResponse(String response) {
        AppLogger.debug("Response Before Parsing: " + response);
        // Removes every "status=" and comma, so "status=0," becomes "0" and returns true, while
        // "status=10" becomes "10" and returns false; a null response throws NullPointerException
        // here.
        response = response.replaceAll("status=", "");
        response = response.replaceAll(",", "");
        response = response.trim();
        AppLogger.debug("Response After Parsing: " + response);
        if (response.trim().equalsIgnoreCase("0"))
            return true;
        else
            return false;
    }

    public static boolean isSuccessHtmlResponse(String response) {
        AppLogger.debug("Response Before Parsing: " + response);
        response = response.replaceAll("<br/>","");
        response = response.trim();
        response = response.replaceAll(",","");
        // Keeps only digits, '?', '!' and '.', so "status=0<br/>" reduces to "0".
        response = response.replaceAll("[^0-9?!\\.]", "");
        response = response.trim();
        if (response.equalsIgnoreCase("0"))
            return true;
        else
            return false;
    }
    
    public static String cleanResponse(String response) {
        AppLogger.debug(response);
        response = response.replaceAll("status=", "");
        response = response.replaceAll(",","");
        return response.trim();
    }
}
