package stubs.server;

import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.profile.Purchase.WebPaymentActivity;
import com.elvalio.itelmobiledialer.profile.response.ApiResponseParser;
import com.elvalio.itelmobiledialer.profile.subscription.ApiEndpoints;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the app's HTTP servers (account, package, payment, rate and file APIs), run on
 * this machine. Each area registers its endpoints with {@link #handle}; DialerService.baseUrl is
 * pointed at {@link #baseUrl()}.
 */
public final class HttpStubServer {
    private final HttpServer server;

    public HttpStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Points the app at this server: DialerService.baseUrl, and the addresses that classes built
     * from it when they loaded (a test JVM loads them once, for whichever server came first).
     */
    public void pointApp() throws IllegalAccessException {
        DialerService.baseUrl = baseUrl();
        for (Field field : ApiEndpoints.class.getFields()) {
            if (field.getType() == String.class) {
                String url = (String) field.get(null);
                field.set(null, baseUrl() + url.substring(url.indexOf("/api/")));
            }
        }
        ProfilePictureManager.profilePictureUrl = baseUrl() + ProfilePictureManager.profilePictureHandlerPath;
        ProfilePictureManager.signupPinCountryUrl = baseUrl() + "/api/signupPin.jsp?type=country";
        WebPaymentActivity.PAYMENT_URL = baseUrl() + "/api/payWithECMobile.jsp";
        ApiResponseParser.carrierApiUrl = baseUrl() + "/api/carrierAPI.jsp?";
    }

    /** The query string and a url-encoded body, merged into one map. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void reply(HttpExchange exchange, String text) throws IOException {
        reply(exchange, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
