package stubs.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement of the account server's accounts, shared by the HTTP endpoints: each account has a
 * PIN, a balance (none at the start), its packages and the records of what was done with it, and
 * answers the two-step nonce login (password = md5hex(nonce + user + pin)).
 */
public final class StubAccounts {
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static final class Account {
        public final String user;
        final String pin;
        double balance;
        final Set<String> nonces = new HashSet<>();
        String autoRenew = "2";
        final List<String[]> packages = new ArrayList<>();
        // Each record: {time millis, the fields its history shows}
        final List<String[]> calls = new ArrayList<>();
        final List<String[]> sms = new ArrayList<>();
        final List<String[]> subscriptions = new ArrayList<>();
        final List<String[]> packageShares = new ArrayList<>();
        final List<String[]> creditShares = new ArrayList<>();
        final List<String[]> recharges = new ArrayList<>();

        Account(String user, String pin) {
            this.user = user;
            this.pin = pin;
        }

        public synchronized double balance() {
            return balance;
        }
    }

    /** The outcome of a login step: status "0" with the account, or a status and a new nonce. */
    public static final class Login {
        public final String status;
        public final String nonce;
        public final Account account;

        Login(String status, String nonce, Account account) {
            this.status = status;
            this.nonce = nonce;
            this.account = account;
        }
    }

    public static Account register(String user, String pin) {
        Account account = new Account(user, pin);
        accounts.put(user, account);
        return account;
    }

    public static Account get(String user) {
        return user == null ? null : accounts.get(user);
    }

    /** A recharge of the account, as a payment would make it. */
    public static void addCredit(String user, double amount) {
        Account account = accounts.get(user);
        synchronized (account) {
            account.balance += amount;
            account.recharges.add(new String[]{now(), money(amount)});
        }
    }

    /** A call that the switch connected and billed. */
    public static boolean recordCall(String user, String dialed, int seconds, String region, double cost) {
        return charge(user, cost, account -> account.calls, dialed, String.valueOf(seconds), region, money(cost));
    }

    /** An SMS that the switch sent and billed. */
    public static boolean recordSms(String user, String to, String text, double cost) {
        return charge(user, cost, account -> account.sms, to, text, money(cost));
    }

    /** Moves credit from one account to another. */
    public static boolean transferCredit(String from, String to, double amount) {
        Account target = accounts.get(to);
        if (target == null || !charge(from, amount, account -> account.creditShares, money(amount), "To " + to)) {
            return false;
        }
        synchronized (target) {
            target.balance += amount;
            target.creditShares.add(new String[]{now(), money(amount), "From " + from});
        }
        return true;
    }

    interface Records {
        List<String[]> of(Account account);
    }

    static boolean charge(String user, double cost, Records records, String... fields) {
        Account account = accounts.get(user);
        synchronized (account) {
            if (account.balance < cost) {
                return false;
            }
            account.balance -= cost;
            String[] record = new String[fields.length + 1];
            record[0] = now();
            System.arraycopy(fields, 0, record, 1, fields.length);
            records.of(account).add(record);
            return true;
        }
    }

    /** The first step of the user-only login (card recharge): a new nonce, or null for no such user. */
    public static String issueNonce(String user) {
        Account account = get(user);
        if (account == null) {
            return null;
        }
        synchronized (account) {
            return newNonce(account);
        }
    }

    /** Checks one step of the nonce login from the request's user, password and nonce. */
    public static Login login(Map<String, String> params) {
        Account account = get(params.get("user"));
        if (account == null) {
            return new Login("109", "", null);
        }
        synchronized (account) {
            String nonce = params.getOrDefault("nonce", "");
            if (!nonce.isEmpty() && !account.nonces.remove(nonce)) {
                return new Login("106", newNonce(account), null);
            }
            if (!md5hex(nonce + account.user + account.pin).equals(params.get("password"))) {
                return new Login("108", "", null);
            }
            if (nonce.isEmpty()) {
                return new Login("110", newNonce(account), null);
            }
            return new Login("0", "", account);
        }
    }

    /** The records of a kind made between two times, given as millis or "yyyy-MM-dd HH:mm:ss". */
    static List<String[]> between(Account account, Records records, String from, String to) {
        long start = time(from, 0);
        long end = time(to, Long.MAX_VALUE);
        List<String[]> found = new ArrayList<>();
        synchronized (account) {
            for (String[] record : records.of(account)) {
                long at = Long.parseLong(record[0]);
                if (at >= start && at <= end) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    private static long time(String value, long otherwise) {
        if (value == null || value.isEmpty()) {
            return otherwise;
        }
        if (value.matches("\\d+")) {
            return Long.parseLong(value);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value).getTime();
        } catch (ParseException e) {
            return otherwise;
        }
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    static String md5hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Each request has its own nonce, so one account's requests can run side by side.
    private static String newNonce(Account account) {
        String nonce = Long.toHexString(random.nextLong());
        account.nonces.add(nonce);
        return nonce;
    }
}
