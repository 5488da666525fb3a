package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account server's top-up API: recharge cards and credit sharing (addFund.jsp), reports of store purchases
 * (rechargeAPI.jsp, through PackageEndpoints) and auto-recharge (autoRechargeAPI.jsp). Cards are
 * read from stubs/server/data/vouchers.txt; each can be used once.
 */
public final class PaymentEndpoints {
    private static final Map<String, String[]> vouchers = new ConcurrentHashMap<>();
    private static final Set<String> used = ConcurrentHashMap.newKeySet();
    private static final Set<String> transactions = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> autoRecharge = new ConcurrentHashMap<>();

    public static void register(HttpStubServer server) throws IOException {
        vouchers.clear();
        used.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/vouchers.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (!line.startsWith("#") && f.length == 3) {
                vouchers.put(f[0], f);
            }
        }
        server.handle("/api/addFund.jsp", exchange -> HttpStubServer.reply(exchange, addFund(HttpStubServer.params(exchange))));
        server.handle("/api/autoRechargeAPI.jsp", exchange -> HttpStubServer.reply(exchange, autoRecharge(HttpStubServer.params(exchange))));
    }

    /** Turns an account's auto-recharge on or off, as a card payment that asks for it would. */
    public static void setAutoRecharge(String user, boolean on) {
        autoRecharge.put(user, on ? "1" : "0");
    }

    // Step one carries only the user and gets a nonce; step two is checked like every login.
    private static String addFund(Map<String, String> p) {
        if (!p.containsKey("nonce")) {
            String nonce = StubAccounts.issueNonce(p.get("user"));
            return nonce == null ? "errorCode=109" : "errorCode=110,nonce=" + nonce;
        }
        StubAccounts.Login login = StubAccounts.login(p);
        if (login.account == null) {
            return "errorCode=" + login.status + (login.nonce.isEmpty() ? "" : ",nonce=" + login.nonce);
        }
        if ("balanceTransfer".equals(p.get("type"))) {
            boolean done = StubAccounts.transferCredit(login.account.user, p.get("pinNoToRecharge"), Double.parseDouble(p.getOrDefault("transferAmount", "0")));
            return done ? "errorCode=118" : "errorCode=120,description=Transfer refused";
        }
        if (!"recharge".equals(p.get("type")) || !"1".equals(p.get("paymentType"))) {
            return "errorCode=114,description=Invalid parameter";
        }
        String[] card = vouchers.get(p.getOrDefault("cardNo", ""));
        if (card == null || (p.containsKey("cardSerial") && !card[1].equals(p.get("cardSerial")))) {
            return "errorCode=119,description=Invalid card";
        }
        if (!used.add(card[0])) {
            return "errorCode=120,description=Card already used";
        }
        StubAccounts.addCredit(login.account.user, Double.parseDouble(card[2]));
        return "errorCode=118,description=Recharge successful";
    }

    /** A store purchase reported by the app: each transaction credits the customer once. */
    static String onlineRecharge(Map<String, String> p) {
        String user = p.get("CustomerID");
        String reference = p.get("Transaction_Ref");
        if (StubAccounts.get(user) == null || reference == null || !"inAppPurchase".equals(p.get("paymentType"))) {
            return "errorCode=114,description=Invalid parameter";
        }
        if (!transactions.add(reference)) {
            return "errorCode=125,description=Duplicate request";
        }
        StubAccounts.addCredit(user, Double.parseDouble(p.getOrDefault("Amount", "0")));
        return "0<br/>Recharge successful";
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
