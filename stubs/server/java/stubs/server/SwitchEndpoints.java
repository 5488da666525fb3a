package stubs.server;

import java.util.Locale;

/**
 * The switch's rate lookup on the HTTP server: checkRate.jsp takes username and dialedNumber and
 * answers the call rate a minute, in US$, of the longest matching prefix in rates.csv.
 */
public final class SwitchEndpoints {
    private SwitchEndpoints() {
    }

    public static void register(HttpStubServer server) {
        server.handle("/api/checkRate.jsp", exchange -> {
            RateEndpoints.Rate rate = SwitchStub.rate(HttpStubServer.params(exchange).getOrDefault("dialedNumber", ""), false);
            if (rate == null) {
                HttpStubServer.reply(exchange, 404, "text/plain", "no rate".getBytes());
            } else {
                HttpStubServer.reply(exchange, String.format(Locale.US, "%.4f", rate.rate));
            }
        });
    }
}
