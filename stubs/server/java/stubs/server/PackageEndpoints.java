package stubs.server;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement of the account server's package, payment and history API (ApiEndpoints' paths):
 * packages and groups from stubs/server/data/packages.txt, subscriptions paid from the account's
 * balance, auto-renew, sharing, gateway and tax lookup, the recharge check, and the histories
 * built from StubAccounts' records. JSON on packageHandler.jsp, plain text elsewhere.
 */
public final class PackageEndpoints {
    // The fields of a package, in the order of a plain row and as the keys of a JSON object.
    static final String[] KEYS = {"packageId", "packageName", "subtitle", "clientValue", "totalPackageValue", "autoRenew",
            "activationDate", "deActivationDate", "validityPeriod", "thumbnail", "validity", "imageUrl", "groupId",
            "groupName", "currencySymbol", "packageType", "unUsedMin", "unUsedBalance", "packageMins"};
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final List<String[]> groups = new ArrayList<>();
    private static final List<String[]> packages = new ArrayList<>();
    private static final Map<String, String[]> settings = new LinkedHashMap<>();
    private static final List<String> amounts = new ArrayList<>();

    private enum Style { JSON, COMMA, BR }

    private interface Action {
        String run(StubAccounts.Account account, Map<String, String> params);
    }

    public static void register(HttpStubServer server) throws IOException {
        load();
        server.handle("/api/packageHandler.jsp", secured(Style.JSON, PackageEndpoints::packageHandler));
        server.handle("/api/packageAPI.jsp", secured(Style.COMMA, PackageEndpoints::packageApi));
        server.handle("/api/allowedToRecharge.jsp", secured(Style.COMMA, PackageEndpoints::allowedToRecharge));
        server.handle("/api/rechargeAPI.jsp", exchange -> {
            Map<String, String> p = HttpStubServer.params(exchange);
            HttpStubServer.reply(exchange, "getPossibleAmount".equals(p.get("paymentType"))
                    ? "errorCode=0<br/>" + String.join("<br/>", amounts) : ProfileEndpoints.recharge(p));
        });
        server.handle("/api/callHistory.jsp", secured(Style.BR, (account, p) -> {
            StringBuilder rows = new StringBuilder();
            for (String[] call : StubAccounts.between(account, a -> a.calls, p.get("from_time"), p.get("to_time"))) {
                rows.append(rows.length() == 0 ? "1" : "").append(';').append(call[1]).append(';').append(date(call[0], "yyyy-MM-dd HH:mm:ss"))
                        .append(';').append(call[2]).append(';').append(call[3]).append(';').append(call[4]);
            }
            return "errorCode=0\nsi;dialed_no;connect_time;duration;region;call_cost\n" + rows;
        }));
        server.handle("/api/smsHistory.jsp", secured(Style.BR, (account, p) ->
                "errorCode=0<br/>" + rows(StubAccounts.between(account, a -> a.sms, p.get("from_time"), p.get("to_time")), 1, 2, 0, 3)));
        server.handle("/api/packageHistory.jsp", secured(Style.COMMA, (account, p) -> {
            List<String[]> found = StubAccounts.between(account, a -> a.subscriptions, p.get("from_time"), p.get("to_time"));
            return found.isEmpty() ? "errorCode=1<br/>No record found"
                    : "errorCode=0<br/>Package,Price,PackageID,Date,Status,AutoRenew,Time<br/>" + rows(found, 1, 2, 3, 4, 5, 6, 0);
        }));
        server.handle("/api/packageShareHistory.jsp", secured(Style.COMMA, (account, p) -> "errorCode=0<br/>Description,SharedBy,SharedTo,Time,PackageID<br/>"
                + rows(StubAccounts.between(account, a -> a.packageShares, p.get("from_time"), p.get("to_time")), 1, 2, 3, 0, 4)));
        server.handle("/api/creditShareHistory.jsp", secured(Style.COMMA, (account, p) -> "Amount,Time,MSISDN<br/>"
                + rows(StubAccounts.between(account, a -> a.creditShares, p.get("fromTime"), p.get("toTime")), 1, 0, 2)));
        server.handle("/api/rechargeHistory.jsp", secured(Style.COMMA, (account, p) -> "Amount,Time<br/>"
                + rows(StubAccounts.between(account, a -> a.recharges, p.get("fromTime"), p.get("toTime")), 1, 0)));
    }

    private static void load() throws IOException {
        groups.clear();
        packages.clear();
        settings.clear();
        amounts.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/packages.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (line.startsWith("#") || f.length < 2) {
                continue;
            }
            if (f[0].equals("group")) {
                groups.add(f);
            } else if (f[0].equals("package")) {
                packages.add(f);
            } else if (f[0].equals("amount")) {
                amounts.add(f[1]);
            } else {
                settings.put(f[0], f);
            }
        }
    }

    // Answers the first, nonce-less step and a failed step with the login status; runs the action
    // once the request carries the password hashed with the nonce that was handed out.
    private static HttpHandler secured(Style style, Action action) {
        return exchange -> {
            Map<String, String> params = HttpStubServer.params(exchange);
            StubAccounts.Login login = StubAccounts.login(params);
            String body;
            if (login.account != null) {
                body = action.run(login.account, params);
            } else if (style == Style.JSON) {
                body = json("status", login.status, "nonce", login.nonce);
            } else {
                body = "errorCode=" + login.status + (style == Style.BR ? "<br/>" : ",") + "nonce=" + login.nonce;
            }
            HttpStubServer.reply(exchange, body);
        };
    }

    private static String packageHandler(StubAccounts.Account account, Map<String, String> p) {
        switch (p.getOrDefault("type", "")) {
            case "getAvailablePackages": {
                List<Map<String, String>> offered = offered(p.get("sharedWithClient"), null);
                return offered == null ? json("status", "137") : "{\"status\":\"0\",\"packages\":" + jsonList(offered) + "}";
            }
            case "getSubscribedPackages":
                return "{\"status\":\"0\",\"packages\":" + jsonList(held(account)) + "}";
            case "subscribePackage":
                return json("status", subscribe(account, p.get("packageID"), p.get("sharedWithClient")));
            case "getPaymentGatewayType": {
                String[] tax = tax(p.get("amount"), p.get("packageID"));
                return json("status", "0", "gatewayType", tax[0], "taxType", tax[1], "taxAmount", tax[2]);
            }
            default:
                return json("status", "114");
        }
    }

    private static String packageApi(StubAccounts.Account account, Map<String, String> p) {
        String status;
        switch (p.getOrDefault("type", "")) {
            case "getAvailablePackages":
            case "getAvailablePackagesByGroupID": {
                List<Map<String, String>> offered = offered(p.get("sharedWithClient"), p.get("groupID"));
                return offered == null ? "errorCode=137<br/>Invalid user" : "errorCode=0" + plainList(offered);
            }
            case "getSubscribedPackages":
                return "errorCode=0" + plainList(held(account));
            case "getPackageGroups": {
                StringBuilder body = new StringBuilder("errorCode=0");
                for (String[] group : groups) {
                    body.append("<br/>").append(String.join(";", Arrays.copyOfRange(group, 1, group.length)));
                }
                return body.toString();
            }
            case "subscribePackageID":
            case "subscribePackage":
                status = subscribe(account, p.get("packageID"), p.get("sharedWithClient"));
                break;
            case "updateAutoRenewStatus":
                status = "1".equals(p.get("autorenew")) || "2".equals(p.get("autorenew")) ? "0" : "114";
                if (status.equals("0")) {
                    synchronized (account) {
                        account.autoRenew = p.get("autorenew");
                        for (String[] held : account.packages) {
                            held[5] = account.autoRenew;
                        }
                    }
                }
                break;
            case "getPaymentGatewayType": {
                String[] tax = tax(p.get("amount"), p.get("packageID"));
                return "errorCode=0<br/>gatewayType=" + tax[0] + ",taxType=" + tax[1] + ",taxAmount=" + tax[2];
            }
            default:
                status = "114";
        }
        return "errorCode=" + status + "<br/>" + (status.equals("0") ? "Successful" : status.equals("1") ? "Insufficient balance" : "Failed");
    }

    private static String allowedToRecharge(StubAccounts.Account account, Map<String, String> p) {
        double amount;
        try {
            amount = Double.parseDouble(p.get("amount"));
        } catch (RuntimeException e) {
            amount = -1;
        }
        boolean gateway = Arrays.asList(settings.get("gateway")[2].split(",")).contains(p.get("paymentGatewayType"));
        boolean allowed = gateway && amount > 0 && amount <= Double.parseDouble(settings.get("maxRecharge")[1]);
        return allowed ? "errorCode=0<br/>Allowed to recharge" : "errorCode=114<br/>Not allowed to recharge";
    }

    // The catalogue's packages (of one group, or the shareable ones when shared with a number);
    // null when that number has no account.
    private static List<Map<String, String>> offered(String sharedWithClient, String groupId) {
        if (sharedWithClient != null && StubAccounts.get(sharedWithClient) == null) {
            return null;
        }
        List<Map<String, String>> offered = new ArrayList<>();
        for (String[] f : packages) {
            if ((groupId == null || groupId.equals(f[2])) && (sharedWithClient == null || f[9].equals("yes"))) {
                offered.add(describe(f, null, 0));
            }
        }
        return offered;
    }

    private static String[] item(String packageId) {
        for (String[] f : packages) {
            if (f[1].equals(packageId)) {
                return f;
            }
        }
        return null;
    }

    private static Map<String, String> describe(String[] f, String autoRenew, long activated) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String key : KEYS) {
            p.put(key, "");
        }
        String group = "";
        for (String[] g : groups) {
            group = g[1].equals(f[2]) ? g[2] : group;
        }
        p.put("packageId", f[1]);
        p.put("groupId", f[2]);
        p.put("groupName", group);
        p.put("packageName", f[3]);
        p.put("subtitle", f[4]);
        p.put("clientValue", f[5]);
        p.put("totalPackageValue", f[5]);
        p.put("packageMins", f[6]);
        p.put("validityPeriod", f[7]);
        p.put("packageType", f[8]);
        p.put("currencySymbol", "$");
        if (autoRenew != null) {
            p.put("autoRenew", autoRenew);
            p.put("deActivationDate", String.valueOf(activated + Long.parseLong(f[7]) * DAY));
            p.put("unUsedMin", f[6]);
            p.put("unUsedBalance", "0");
        }
        return p;
    }

    // The account's packages; an expired one is renewed from the balance when auto-renew is on
    // ("1") and dropped otherwise.
    private static List<Map<String, String>> held(StubAccounts.Account account) {
        List<Map<String, String>> held = new ArrayList<>();
        synchronized (account) {
            for (String[] values : new ArrayList<>(account.packages)) {
                if (Long.parseLong(values[7]) <= System.currentTimeMillis()) {
                    account.packages.remove(values);
                    if (values[5].equals("1")) {
                        subscribe(account, values[0], null);
                    }
                }
            }
            for (String[] values : account.packages) {
                Map<String, String> p = new LinkedHashMap<>();
                for (int i = 0; i < KEYS.length; i++) {
                    p.put(KEYS[i], values[i]);
                }
                // The expiry as the date that the bundle details show, the validity as the days left.
                p.put("deActivationDate", date(values[7], "dd/MM/yyyy"));
                p.put("validity", String.valueOf((Long.parseLong(values[7]) - System.currentTimeMillis() + DAY - 1) / DAY));
                held.add(p);
            }
        }
        return held;
    }

    // Pays a package from the account's balance, for itself or for another account; "0" on
    // success, "1" when the balance is short, "137" for an unknown number, "114" for an unknown package.
    /** The catalogue price of a package in US$, or 0 for a package the catalogue doesn't hold. */
    public static double price(String packageId) {
        String[] f = item(packageId);
        return f == null ? 0 : Double.parseDouble(f[5]);
    }

    public static String subscribe(StubAccounts.Account payer, String packageId, String sharedWithClient) {
        String[] f = item(packageId);
        StubAccounts.Account holder = sharedWithClient == null ? payer : StubAccounts.get(sharedWithClient);
        if (f == null) {
            return "114";
        }
        if (holder == null) {
            return "137";
        }
        double price = Double.parseDouble(f[5]);
        String day = date(StubAccounts.now(), "yyyy-MM-dd");
        boolean paid = holder == payer
                ? StubAccounts.charge(payer.user, price, a -> a.subscriptions, f[3], f[5], f[1], day, "Subscribed", payer.autoRenew)
                : StubAccounts.charge(payer.user, price, a -> a.packageShares, f[3], payer.user, holder.user, f[1]);
        if (!paid) {
            return "1";
        }
        synchronized (holder) {
            if (holder != payer) {
                holder.packageShares.add(new String[]{StubAccounts.now(), f[3], payer.user, holder.user, f[1]});
            }
            holder.packages.add(describe(f, holder.autoRenew, System.currentTimeMillis()).values().toArray(new String[0]));
        }
        return "0";
    }

    // {gateway type, tax type, tax on the package's price or on the amount}
    private static String[] tax(String amount, String packageId) {
        String[] f = item(packageId);
        double base;
        try {
            base = Double.parseDouble(f != null ? f[5] : amount);
        } catch (RuntimeException e) {
            base = 0;
        }
        String[] tax = settings.get("tax");
        return new String[]{settings.get("gateway")[1], tax[1], StubAccounts.money(base * Double.parseDouble(tax[2]) / 100)};
    }

    private static String rows(List<String[]> records, int... fields) {
        StringBuilder body = new StringBuilder();
        for (String[] record : records) {
            body.append(body.length() == 0 ? "" : "<br/>");
            for (int i = 0; i < fields.length; i++) {
                body.append(i == 0 ? "" : ",").append(record[fields[i]]);
            }
        }
        return body.toString();
    }

    private static String plainList(List<Map<String, String>> list) {
        StringBuilder body = new StringBuilder();
        for (Map<String, String> p : list) {
            body.append("<br/>").append(String.join(";", p.values()));
        }
        return body.toString();
    }

    private static String jsonList(List<Map<String, String>> list) {
        List<String> items = new ArrayList<>();
        for (Map<String, String> p : list) {
            List<String> pairs = new ArrayList<>();
            p.forEach((key, value) -> {
                pairs.add(key);
                pairs.add(value);
            });
            items.add(json(pairs.toArray(new String[0])));
        }
        return "[" + String.join(",", items) + "]";
    }

    private static String json(String... pairs) {
        StringBuilder body = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":\"")
                    .append(pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return body.append('}').toString();
    }

    private static String date(String millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(Long.parseLong(millis)));
    }
}
