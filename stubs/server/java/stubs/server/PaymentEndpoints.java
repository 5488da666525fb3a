package stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account server's auto-recharge API (autoRechargeAPI.jsp). Recharge cards and reported
 * payments are ProfileEndpoints'.
 */
public final class PaymentEndpoints {
    private static final Map<String, String> autoRecharge = new ConcurrentHashMap<>();

    public static void register(HttpStubServer server) {
        server.handle("/api/autoRechargeAPI.jsp", exchange -> HttpStubServer.reply(exchange, autoRecharge(HttpStubServer.params(exchange))));
    }

    /** Turns an account's auto-recharge on or off, as a card payment that asks for it would. */
    public static void setAutoRecharge(String user, boolean on) {
        autoRecharge.put(user, on ? "1" : "0");
    }

    private static String autoRecharge(Map<String, String> p) {
        StubAccounts.Login login = StubAccounts.login(p);
        if (login.account == null) {
            return "errorCode=" + login.status + ",nonce=" + login.nonce;
        }
        String user = login.account.user;
        if ("setAutoRecharge".equals(p.get("type"))) {
            setAutoRecharge(user, "1".equals(p.get("status")));
        } else if (!"statusCheck".equals(p.get("type"))) {
            return "errorCode=114,description=Invalid parameter";
        }
        return "errorCode=0,status=" + autoRecharge.getOrDefault(user, "0");
    }
}
