package stubs.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement of the IP information service that ConnectionService asks on Wi-Fi: "/json" answers
 * the caller's address and, when it is known, the organisation that holds it.
 */
public final class IspEndpoints {
    /** Address to organisation, for example "AS64500 Example Net". */
    public static final Map<String, String> ORGANISATIONS = new HashMap<>();

    private IspEndpoints() {
    }

    public static void register(HttpStubServer server) {
        server.handle("/json", exchange -> {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            String org = ORGANISATIONS.get(ip);
            HttpStubServer.reply(exchange, 200, "application/json", ("{\"ip\":\"" + ip + "\""
                    + (org == null ? ",\"bogon\":true}" : ",\"org\":\"" + org + "\"}")).getBytes("UTF-8"));
        });
    }
}
