/*
 * Runs each PackageSubscriber job against the StubServers HTTP server and checks the result code,
 * the package list or the reply text it hands back. Every job reports through one ResponseCallback
 * that funnels into answer, which keeps only the first reply and releases the one-shot latch that
 * await waits on. Because that latch cannot be reused, a test needing a second job, such as
 * reading held packages afterwards, runs it on a fresh instance with its own latch, list and
 * fields. Each account call registers a new number with PIN 4321, so tests never share balances or
 * packages.
 */
package com.elvalio.itelmobiledialer.profile.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StubAccounts;
import stubs.server.StubServers;

// Each job of the package API, started as its screen starts it, against the account server replacement.
@RunWith(RobolectricTestRunner.class)
public class PackageSubscriberTest {
    /**
     * Static so numbers stay unique across every instance, including the helper instances some
     * tests create; the first call yields 880171000001.
     */
    private static final AtomicInteger numbers = new AtomicInteger();

    /**
     * The subscriber is handed this list, and tests read the packages from it once the callback
     * has answered.
     */
    private final ArrayList<ServicePackage> packages = new ArrayList<>();
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * code and message are written under the instance lock before the latch counts down, and are
     * read only after await returns.
     */
    private int code;
    private String message;

    private final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onResult(int result) {
            answer(result, null);
        }

        @Override
        public void onError(int result, String text) {
            answer(result, text);
        }
    };

    /**
     * Once the latch is at zero, later replies are dropped, so a job that answers twice cannot
     * overwrite its first result.
     */
    private synchronized void answer(int result, String text) {
        if (answered.getCount() == 1) {
            code = result;
            message = text;
            answered.countDown();
        }
    }

    // A new account with a PIN and no credit, on a server started once for these tests.
    private static String account() throws Exception {
        // The class lock serializes calls to StubServers.http when tests run at the same time.
        synchronized (PackageSubscriberTest.class) {
            StubServers.http();
        }
        String user = "88017" + (1000000 + numbers.incrementAndGet());
        StubAccounts.register(user, "4321");
        return user;
    }

    private PackageSubscriber subscriber(String user) {
        return new PackageSubscriber(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), user, "4321", packages, callback);
    }

    private void await() throws InterruptedException {
        // Fails the test if no reply comes within 20 seconds rather than hanging.
        assertTrue(answered.await(20, TimeUnit.SECONDS));
    }

    private ArrayList<ServicePackage> subscribed(String user) throws Exception {
        // A separate instance is needed because this one's latch has already been released by the
        // job under test; 41 is the code expected for the list of held packages.
        PackageSubscriberTest other = new PackageSubscriberTest();
        other.subscriber(user).startRequestSubscribedPackages();
        other.await();
        assertEquals(41, other.code);
        return other.packages;
    }

    @Test
    public void packagesForSaleListEveryPackage() throws Exception {
        subscriber(account()).startRequestPackagesJson();
        await();
        assertEquals(21, code);
        assertEquals(3, packages.size());
        assertEquals("BD 100:100 min:$0.05/min", packages.get(0).getPackageName());
        assertEquals("4.99", packages.get(0).getPrice());
        assertEquals("Bangladesh", packages.get(0).getGroupName());
    }

    @Test
    public void oneGroupListsOnlyItsPackages() throws Exception {
        // The extra "20" argument selects a group, and of the three packages for sale only one
        // comes back.
        new PackageSubscriber(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), account(), "4321", packages, callback, "20").startRequestPackagesByGroup();
        await();
        assertEquals(21, code);
        assertEquals(1, packages.size());
        assertEquals("IN 200:200 min:$0.03/min", packages.get(0).getPackageName());
    }

    @Test
    public void packagesShareableWithANumberLeaveTheOthersOut() throws Exception {
        String friend = account();
        // This constructor takes the friend's number and a byte flag; two of the three packages
        // come back, with 102 second.
        new PackageSubscriber(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), account(), "4321", packages, callback, friend, (byte) 0).startRequestAvailablePackagesForShare();
        await();
        assertEquals(21, code);
        assertEquals(2, packages.size());
        assertEquals("102", packages.get(1).getPackageId());
    }

    @Test
    public void subscribingLowersTheBalanceAndListsThePackage() throws Exception {
        String user = account();
        StubAccounts.addCredit(user, 10);
        subscriber(user).startSubscribePackage(101);
        await();
        assertEquals(31, code);
        // 10 in credit minus the 4.99 price of package 101 leaves 5.01.
        assertEquals(5.01, StubAccounts.get(user).balance(), 0.001);
        ArrayList<ServicePackage> held = subscribed(user);
        assertEquals(1, held.size());
        assertEquals("101", held.get(0).getPackageId());
        assertEquals("100", held.get(0).getUnUsedMin());
    }

    @Test
    public void aSubscriptionIsRefusedForWantOfCredit() throws Exception {
        String user = account();
        // A fresh account has no credit, so the job is refused and nothing may be held afterwards.
        subscriber(user).startSubscribePackage(101);
        await();
        assertEquals(32, code);
        assertEquals("Insufficient balance", message);
        assertEquals(0, subscribed(user).size());
    }

    @Test
    public void autoRenewIsSwitchedOnForTheHeldPackages() throws Exception {
        String user = account();
        // 5 in credit covers one 4.99 purchase of package 101, so there is a held package whose
        // flag can be read afterwards.
        StubAccounts.addCredit(user, 5);
        PackageSubscriberTest buyer = new PackageSubscriberTest();
        buyer.subscriber(user).startSubscribePackage(101);
        buyer.await();
        subscriber(user).startUpdateAutoRenew(1);
        await();
        assertEquals(51, code);
        assertEquals("1", subscribed(user).get(0).getAutoRenew());
    }

    @Test
    public void aSharedPackageIsPaidByTheSenderAndHeldByTheFriend() throws Exception {
        String user = account();
        String friend = account();
        StubAccounts.addCredit(user, 10);
        subscriber(user).startRequestSharePackage("102", friend);
        await();
        assertEquals(71, code);
        // The sender's 10 drops to 0.01, so sharing 102 cost 9.99; the package lands with the
        // friend and not the sender.
        assertEquals(0.01, StubAccounts.get(user).balance(), 0.001);
        assertEquals("102", subscribed(friend).get(0).getPackageId());
        assertEquals(0, subscribed(user).size());
    }

    @Test
    public void gatewayAndTaxAreLookedUpForThePackage() throws Exception {
        subscriber(account()).startFetchPaymentGateway("5.99", "201");
        await();
        assertEquals(271, code);
        // message is only set on the onError path, so this JSON text shows the gateway reply
        // arrives that way even with code 271.
        JSONObject reply = new JSONObject(message);
        assertEquals("pro", reply.getString("gatewayType"));
        assertEquals("VAT", reply.getString("taxType"));
        assertEquals("0.30", reply.getString("taxAmount"));
    }

    @Test
    public void rechargeIsAllowedWithinTheLimitOnAKnownGateway() throws Exception {
        String user = account();
        // Amount 20 on gateway 17 gets 231, while 500 on the same gateway, run on a second
        // instance, gets 241.
        subscriber(user).startTaskCode19("20", "17");
        await();
        assertEquals(231, code);
        PackageSubscriberTest tooMuch = new PackageSubscriberTest();
        tooMuch.subscriber(user).startTaskCode19("500", "17");
        tooMuch.await();
        assertEquals(241, tooMuch.code);
    }

    @Test
    public void aWrongPinEndsInTheNonceStepError() throws Exception {
        // PIN 0000 differs from the 4321 the account was registered with, so the job stops with
        // code 3 and text 108.
        new PackageSubscriber(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), account(), "0000", packages, callback).startRequestPackagesJson();
        await();
        assertEquals(3, code);
        assertEquals("108", message);
    }

    @Test
    public void callHistoryListsTheBilledCalls() throws Exception {
        String user = account();
        StubAccounts.addCredit(user, 1);
        StubAccounts.recordCall(user, "8801999000111", 65, "Bangladesh", 0.12);
        subscriber(user).startFetchOutgoingCalls("2000-01-01 00:00:00", "2100-01-01 23:59:59");
        await();
        assertEquals(111, code);
        // The reply is one call's fields joined by semicolons, with the dialled number, the
        // recorded 65 and the 0.12 charge at indexes 1, 3 and 5.
        String[] call = message.split(";");
        assertEquals("1", call[0]);
        assertEquals("8801999000111", call[1]);
        assertEquals("65", call[3]);
        assertEquals("0.12", call[5]);
    }

    @Test
    public void packageHistoryListsTheSubscriptions() throws Exception {
        String user = account();
        StubAccounts.addCredit(user, 5);
        PackageSubscriberTest buyer = new PackageSubscriberTest();
        buyer.subscriber(user).startSubscribePackage(101);
        buyer.await();
        // The range 0 to Long.MAX_VALUE takes in any timestamp, so the purchase just made is
        // included; rows are split on <br/> and fields on commas, with the purchase at index 2.
        subscriber(user).startFetchPackageHistory("0", String.valueOf(Long.MAX_VALUE), "0");
        await();
        assertEquals(131, code);
        String[] row = message.split("<br/>")[2].split(",");
        assertEquals("BD 100:100 min:$0.05/min", row[0]);
        assertTrue(Long.parseLong(row[6]) > 0);
    }

    @Test
    public void packageShareHistoryShowsBothEnds() throws Exception {
        String user = account();
        String friend = account();
        StubAccounts.addCredit(user, 5);
        PackageSubscriberTest sender = new PackageSubscriberTest();
        sender.subscriber(user).startRequestSharePackage("101", friend);
        sender.await();
        subscriber(friend).startFetchPackageShareHistory("0", String.valueOf(Long.MAX_VALUE), "0");
        await();
        assertEquals(151, code);
        String[] row = message.split("<br/>")[2].split(",");
        // In the friend's history, the second and third fields hold the sender's and the
        // receiver's numbers.
        assertEquals(user, row[1]);
        assertEquals(friend, row[2]);
    }

    @Test
    public void creditShareHistoryListsTransfers() throws Exception {
        String user = account();
        String friend = account();
        StubAccounts.addCredit(user, 5);
        StubAccounts.transferCredit(user, friend, 2);
        subscriber(user).startFetchCreditShareHistory("0", String.valueOf(Long.MAX_VALUE), "0");
        await();
        assertEquals(171, code);
        // Credit share rows start at index 1 of the split; the first field is the amount with two
        // decimals and the third names the receiver after "To".
        assertEquals("2.00", message.split("<br/>")[1].split(",")[0]);
        assertEquals("To " + friend, message.split("<br/>")[1].split(",")[2]);
    }

    @Test
    public void rechargeHistoryListsTheCredit() throws Exception {
        String user = account();
        StubAccounts.addCredit(user, 9.99);
        subscriber(user).startFetchRechargeHistory("0", String.valueOf(Long.MAX_VALUE), "0");
        await();
        assertEquals(191, code);
        assertEquals("9.99", message.split("<br/>")[1].split(",")[0]);
    }

    @Test
    public void smsHistoryListsTheSentMessages() throws Exception {
        String user = account();
        StubAccounts.addCredit(user, 1);
        StubAccounts.recordSms(user, "8801999000222", "hello", 0.05);
        subscriber(user).startFetchSmsHistory("0", String.valueOf(Long.MAX_VALUE));
        await();
        assertEquals(211, code);
        assertTrue(message.contains("8801999000222,hello,"));
    }
}
