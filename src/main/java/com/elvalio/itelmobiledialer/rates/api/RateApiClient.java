/*
 * Fetches rates for a destination over HTTP with Ion and reduces the JSON reply to three display
 * strings for a RateCallback. The Ion callback goes to handleResponse, which runs parseRates
 * through ThreadUtils.execute; parseRates then posts its outcome through MainThreadExecutor. A
 * failed request, a null response or malformed JSON ends without calling the callback. A reply
 * with no usable rate reports "n/a" for all three. The value 100000.0 is used throughout as the
 * "no rate seen" marker.
 */
package com.elvalio.itelmobiledialer.rates.api;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.rates.RateCallback;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppAccess;
import com.elvalio.itelmobiledialer.util.MainThreadExecutor;
import com.elvalio.itelmobiledialer.util.ThreadUtils;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.AppLogger;

public final class RateApiClient {
    /**
     * Appended to DialerService.baseUrl; the query string carries the username and the country.
     */
    private static String API_PATH = "/api/checkRateJSON.jsp";

    public static void fetchRates(final String destination, final RateCallback callback) {
        new HashMap<>();
        // Both the username and the destination are URL-encoded.
        final String url = DialerService.baseUrl + API_PATH + "?username=" + URLEncoder.encode(UserSession.getUsername()) + "&country=" + URLEncoder.encode(destination);
        AppLogger.logInfo("Rate Api url " + url);

        Ion.with(AppAccess.getInstance().getContext())
                .load(url).asString()
                .withResponse()
                .setCallback((e, result) -> handleResponse(destination, callback, e, result));
    }

    private static void handleResponse(String destination, RateCallback callback, Exception e, Response<String> result){
        // On a network error or a missing response the callback is never invoked.
        if(e != null || result == null){
            return;
        }
        ThreadUtils.execute(()->{
            parseRates(result, callback, destination);
        });
    }

    private static void parseRates(Response<String> result, RateCallback callback, String destination){
        try {
            AppLogger.logInfo("Rate Api : "+result.getResult());
            JSONArray array = new JSONArray(result.getResult());
            AppLogger.logInfo("Rate Api Values : "+result.getResult());

            // Each minimum starts at the marker, so a rate at or above 100000.0 cannot be told
            // apart from no rate.
            double fixedRate = 100000.0;
            double mobileRate = 100000.0;
            double smsRate = 100000.0;
            double allRategeneRal = 100000.0;
            double tempRate = 100000.0;

            for (int index = 0; index < array.length(); index++) {
                JSONObject element = array.getJSONObject(index);

                String type = element.getString("name");
                // tempRate briefly holds this entry's rate and is restored below if that rate is
                // not lower. For example, rates 0.05 then 0.08 leave 0.05.
                double previousLowest = tempRate;
                tempRate = element.getDouble("rate");

                AppLogger.logInfo("Rate Api Values : "+type + " " + tempRate);

                // Checks run in this order, so a name containing both "SMS" and "MOBILE" counts
                // only as SMS. Names matching none of the three feed allRategeneRal.
                if (type.toUpperCase().contains("SMS")) {
                    if (tempRate < smsRate) {
                        smsRate = tempRate;
                    }
                } else if (type.toUpperCase().contains("MOBILE")) {
                    if (tempRate < mobileRate) {
                        mobileRate = tempRate;
                    }
                } else if (type.toUpperCase().contains("FIXED")) {
                    if (tempRate < fixedRate) {
                        fixedRate = tempRate;
                    }
                } else if (tempRate < allRategeneRal) {
                    allRategeneRal = tempRate;
                }

                // after each entry tempRate holds the lowest rate seen so far
                if (!(tempRate < previousLowest)) {
                    tempRate = previousLowest;
                }
            }

            AppLogger.logInfo("Rate Api Values : "+fixedRate + " " + mobileRate + " " + smsRate + " " + allRategeneRal + " " + tempRate);

            // Still at the marker only if the array was empty or every rate was 100000.0 or more.
            if (tempRate == 100000.0) {
                MainThreadExecutor.getInstance().execute(()->reportNoRates(callback, destination));
                return;
            }

            AppLogger.logInfo("Rate Api Values : "+fixedRate + " " + mobileRate + " " + smsRate + " " + allRategeneRal + " " + tempRate);

            // Without a MOBILE entry, mobile falls back to the lowest uncategorized rate. That
            // rate may itself still be the marker, and then "n/a" is shown.
            if (mobileRate == 100000.0) {
                mobileRate = allRategeneRal;
            }

            AppLogger.logInfo("Rate Api Values : "+fixedRate + " " + mobileRate + " " + smsRate + " " + allRategeneRal + " " + tempRate);

            // Example: 0.02 formats as "0.020000", is trimmed to "0.02" and gets the
            // SIPProvider.currency suffix. %f follows the default locale, and where the decimal
            // separator is a comma there is no "." and nothing is trimmed.
            String fixed = fixedRate == 100000.0 ?
                    "n/a" :
                    stripTrailingZeros(String.format("%f", fixedRate)) + " " + SIPProvider.currency;

            String mobile = mobileRate == 100000.0 ?
                    "n/a" :
                    stripTrailingZeros(String.format("%f", mobileRate)) + " " + SIPProvider.currency;

            String sms = smsRate == 100000.0 ?
                    "n/a" :
                    stripTrailingZeros(String.format("%f", smsRate)) + " " + SIPProvider.currency;

            MainThreadExecutor.getInstance().execute(()->reportRates(callback, destination, fixed, mobile, sms));
        } catch (JSONException e) {
            // Parse errors are only printed, and the callback is not called.
            e.printStackTrace();
        }
    }

    private static void reportNoRates(RateCallback callback, String destination){
        callback.onRates(destination, "n/a", "n/a", "n/a");
    }

    private static void reportRates(RateCallback callback, String destination, String fixed, String mobile, String sms){
        callback.onRates(destination, fixed, mobile, sms);
    }

    /**
     * Only zeros after a '.' are removed, and the '.' too if nothing follows it. For example,
     * "0.500000" becomes "0.5".
     */
    private static String stripTrailingZeros(String str) {
        if (!str.contains(".")) {
            return str;
        }

        // The "." check above ensures this loop stops at the "." at the latest, so the string
        // never runs empty.
        while (str.charAt(str.length() - 1) == '0') {
            str = str.substring(0, str.length() - 1);
        }

        if (str.charAt(str.length() - 1) == '.') {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }
}
