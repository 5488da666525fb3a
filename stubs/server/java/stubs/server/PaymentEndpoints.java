package stubs.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account server's top-up API: recharge cards and credit sharing (addFund.jsp), reports of store purchases
 * (rechargeAPI.jsp, through PackageEndpoints to ProfileEndpoints) and auto-recharge
 * (autoRechargeAPI.jsp). Each card can be used once.
 */
public final class PaymentEndpoints {
    private static final Map<String, String[]> vouchers = new ConcurrentHashMap<>();
    private static final Set<String> used = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> autoRecharge = new ConcurrentHashMap<>();

    public static void register(HttpStubServer server) {
        server.handle("/api/addFund.jsp", exchange -> HttpStubServer.reply(exchange, addFund(HttpStubServer.params(exchange))));
        server.handle("/api/autoRechargeAPI.jsp", exchange -> HttpStubServer.reply(exchange, autoRecharge(HttpStubServer.params(exchange))));
    }

    /** A recharge card that the server will take once; it knows none until a test adds one. */
    public static void addVoucher(String cardNo, String serial, double amount) {
        vouchers.put(cardNo, new String[]{cardNo, serial, String.valueOf(amount)});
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
