package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement of the account server's profile and payment endpoints, on the accounts of
 * StubAccounts: the checks of reported PayPal payments (/api/rechargeAPI.jsp, through
 * PackageEndpoints), the card payment page (/api/payWithECMobile.jsp), the carrier's OTP billing
 * (/api/carrierAPI.jsp), the profile and its picture (/profilePictureHandler.do) and the country
 * list (/api/signupPin.jsp). It knows no paid payment and no carrier user until a test adds one.
 */
public final class ProfileEndpoints {
    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final Set<String> carrierUsers = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> otps = new ConcurrentHashMap<>();
    private static final Map<String, String[]> profiles = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    static final String[][] COUNTRIES = {{"1", "Bangladesh"}, {"2", "India"}, {"3", "Singapore"}, {"4", "United Kingdom"}, {"5", "United States"}};

    /** Marks a payment as paid: a PayPal payment id, or a user's next card or carrier payment. */
    public static void confirmPayment(String reference) {
        paid.add(reference);
    }

    /** A number that the carrier bills. */
    public static void addCarrierUser(String user) {
        carrierUsers.add(user);
    }

    /** The one-time code that the carrier last sent to the user by SMS. */
    public static String otp(String user) {
        return otps.get(user);
    }

    public static void register(HttpStubServer server) {
        server.handle("/api/payWithECMobile.jsp", ProfileEndpoints::paymentPage);
        server.handle("/api/carrierAPI.jsp", ProfileEndpoints::carrier);
        server.handle("/profilePictureHandler.do", ProfileEndpoints::profile);
        server.handle("/api/signupPin.jsp", exchange -> {
            StringBuilder page = new StringBuilder("<select name=\"country\">\n");
            for (String[] country : COUNTRIES) {
                page.append("<option value=\"").append(country[0]).append("\">").append(country[1]).append("</option>\n");
            }
            HttpStubServer.reply(exchange, 200, "text/html", page.append("</select>").toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** A reported payment (rechargeAPI.jsp): credit, or a package, once its reference is paid. */
    static String recharge(Map<String, String> p) {
        StubAccounts.Account account = StubAccounts.get(p.get("CustomerID"));
        String reference = p.get("Transaction_Ref");
        if (account == null) {
            return "109<br/>Invalid user";
        }
        if (reference == null || !paid.remove(reference)) {
            return "120<br/>Payment not received";
        }
        double amount = Double.parseDouble(p.get("Amount"));
        StubAccounts.addCredit(account.user, amount);
        if (p.get("packageID") != null && !PackageEndpoints.subscribe(account, p.get("packageID"), null).startsWith("0")) {
            return "130<br/>Package not applied";
        }
        return "0<br/>Payment successful";
    }

    private static void paymentPage(HttpExchange exchange) throws IOException {
        Map<String, String> p = HttpStubServer.params(exchange);
        if (p.containsKey("username")) {
            p.put("user", p.get("username"));
            StubAccounts.Login login = StubAccounts.login(p);
            String result;
            if (login.account == null) {
                result = "Payment refused (" + login.status + ")";
            } else if (paid.remove(login.account.user)) {
                StubAccounts.addCredit(login.account.user, Double.parseDouble(p.get("amount")));
                String packageId = p.get("packageID");
                result = packageId == null || packageId.isEmpty() || PackageEndpoints.subscribe(login.account, packageId, null).startsWith("0")
                        ? "Payment successful" : "Payment received, package not applied";
            } else {
                result = "Payment not completed: the card was declined";
            }
            HttpStubServer.reply(exchange, 200, "text/html", ("<html><body><h1>" + result + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubAccounts.Login login = StubAccounts.login(p);
        HttpStubServer.reply(exchange, "status=" + login.status + ",nonce=" + login.nonce);
    }

    private static void carrier(HttpExchange exchange) throws IOException {
        Map<String, String> p = HttpStubServer.params(exchange);
        StubAccounts.Login login = StubAccounts.login(p);
        if (login.account == null) {
            HttpStubServer.reply(exchange, "status=" + login.status + ",nonce=" + login.nonce);
            return;
        }
        String user = login.account.user;
        String type = String.valueOf(p.get("type"));
        if (!carrierUsers.contains(user)) {
            HttpStubServer.reply(exchange, "status=1");
        } else if (type.equals("checkSingtel")) {
            HttpStubServer.reply(exchange, "status=0");
        } else if (type.equals("sendOTP")) {
            otps.put(user, String.format("%04d", random.nextInt(10000)));
            HttpStubServer.reply(exchange, "status=0");
        } else if (type.equals("purchaseSingtelPackage")) {
            if (p.get("otpToken") == null || !p.get("otpToken").equals(otps.get(user))) {
                HttpStubServer.reply(exchange, "1<br/>The code is not valid");
            } else if (!paid.remove(user)) {
                HttpStubServer.reply(exchange, "1<br/>The carrier declined the charge");
            } else {
                otps.remove(user);
                StubAccounts.addCredit(user, PackageEndpoints.price(p.get("packageID")));
                String reply = PackageEndpoints.subscribe(login.account, p.get("packageID"), null);
                HttpStubServer.reply(exchange, reply.startsWith("0") ? "0" : "1<br/>Package not applied");
            }
        } else {
            HttpStubServer.reply(exchange, "status=114");
        }
    }

    private static void profile(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
            FileEndpoints.parseMultipart(HttpStubServer.readAll(exchange.getRequestBody()), boundary, p, parts);
        } else {
            p = HttpStubServer.params(exchange);
        }
        String user = p.containsKey("username") ? p.get("username") : p.get("user");
        p.put("user", user);
        String request = p.get("requesttype");
        StubAccounts.Login login = p.containsKey("nonce") ? StubAccounts.login(p) : null;
        if (StubAccounts.get(user) == null) {
            status(exchange, "status=109");
        } else if (login == null) {
            // A login request: a new nonce for the next request.
            status(exchange, "status=110,nonce=" + StubAccounts.issueNonce(user));
        } else if (login.account == null) {
            status(exchange, "status=" + login.status + (login.nonce.isEmpty() ? "" : ",nonce=" + login.nonce));
        } else if ("1".equals(p.get("updateData"))) {
            String[] old = profiles.getOrDefault(user, new String[]{"", "", "", ""});
            profiles.put(user, new String[]{p.getOrDefault("name", old[0]), p.getOrDefault("emailID", old[1]),
                    p.getOrDefault("nationality", old[2]), p.getOrDefault("dateOfBirth", old[3])});
            status(exchange, "status=110,nonce=" + StubAccounts.issueNonce(user));
        } else if ("getProfileInfo".equals(request)) {
            // The profile holds the nationality's id; the app is sent its name.
            String[] info = profiles.getOrDefault(user, new String[]{"", "", "", ""});
            String nationality = "";
            for (String[] country : COUNTRIES) {
                nationality = country[0].equals(info[2]) ? country[1] : nationality;
            }
            status(exchange, "status=0,name=" + info[0] + "<br>emailID=" + info[1] + "<br>nationality=" + nationality + "<br>dateOfBirth=" + info[3]);
        } else if ("uploadImage".equals(request) && parts.containsKey("imageFile")) {
            pictures.put(user, parts.get("imageFile"));
            status(exchange, "status=0");
        } else if ("downloadImage".equals(request)) {
            String target = p.get("targetUsername");
            byte[] picture = pictures.get(target == null || target.isEmpty() ? user : target);
            if (picture == null) {
                status(exchange, "status=115");
            } else {
                HttpStubServer.reply(exchange, 200, "image/jpeg", picture);
            }
        } else {
            status(exchange, "status=113");
        }
    }

    private static void status(HttpExchange exchange, String reply) throws IOException {
        HttpStubServer.reply(exchange, 200, "text/html", reply.getBytes(StandardCharsets.UTF_8));
    }
}
