package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.payment.RechargeClient;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

// Connection set-up and the url-encoded form body of the account server's requests.
public final class HttpUtils {

    // Makes HTTPS connections trust the platform's certificate store.
    public static void setupTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            app.logging.AppLogger.logException(e);
        }
    }

    // Keeps HTTPS connections on the platform's check of the host name against the certificate.
    public static void setupHostnameVerifier() {
        HttpsURLConnection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }

    public static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        return RechargeClient.buildQuery(params);
    }
}
