/*
 * Tests GoogleBillingController in a JVM with no billing service, so connecting answers
 * BILLING_UNAVAILABLE. A java.lang.reflect.Proxy implements the response handler and records each
 * call as "method:last argument" in got. The tests drive the controller, advance the main looper's
 * clock with idle, and compare counts or exact entries. The negative numbers are the controller's
 * own result codes, as the calls return or report them.
 */
package com.obtefen.googleBillingSystem;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.obtefen.main.CustomMainUnityActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingControllerTest {
    // Each callback the game would get, as "name:last argument" (the code for failures).
    private final List<String> got = new ArrayList<>();
    private final IGoogleBillingSystemResponseHandler handler = (IGoogleBillingSystemResponseHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{IGoogleBillingSystemResponseHandler.class}, (p, m, a) -> {
                // Object methods are answered here so the controller can compare or hash the
                // handler without them being recorded as callbacks.
                if (m.getDeclaringClass() == Object.class)
                    return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "handler";
                // a is null for callbacks without arguments, which are recorded as "name:".
                // Otherwise the last argument is kept, which is the code for failures.
                got.add(m.getName() + ":" + (a == null ? "" : a[a.length - 1]));
                return null;
            });
    private ActivityController<CustomMainUnityActivity> activity;
    private GoogleBillingController billing;

    @Before
    public void startGame() {
        // As on Android, unbinding (the library drops its never-bound connection on each new
        // startConnection) calls no onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        activity = Robolectric.buildActivity(CustomMainUnityActivity.class).setup();
        billing = (GoogleBillingController) activity.get().getGoogleBillingController();
        billing.setResponseHandler(handler);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long count(String callback) {
        // Matching on "name:" stops a count from also picking up another callback whose name
        // merely starts with the same text.
        return got.stream().filter(s -> s.startsWith(callback + ":")).count();
    }

    @Test
    public void clientIsCreatedOnce() {
        // Returns 0 on first creation and -100 when a client already exists. The -104 that follows
        // shows the client was kept but is not connected.
        assertEquals(0, billing.createBillingClient());
        assertEquals(-100, billing.createBillingClient());
        assertEquals(-104, billing.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)); // client kept
    }

    @Test
    public void unavailableBillingIsRetriedEvery10sUpToTheLimit() {
        billing.createBillingClient();
        billing.startConnection(); // the library answers 3 (BILLING_UNAVAILABLE) at once
        // One onStartConnectionSuccess is recorded for each connection attempt: the first at once,
        // then one per retry.
        assertEquals(List.of("onStartConnectionSuccess:"), got);
        // 9,999 ms is one short of the 10 s retry delay, so no new attempt has happened yet. One
        // more millisecond triggers it.
        idle(9_999);
        assertEquals(1, count("onStartConnectionSuccess"));
        idle(1);
        assertEquals(2, count("onStartConnectionSuccess"));
        // 170 s more brings 17 further retries, so 2 + 17 = 19 attempts.
        idle(170_000);
        assertEquals(19, count("onStartConnectionSuccess"));
        assertEquals(0, count("onConnectionFailure"));
        idle(10_000); // the 20th unavailable answer ends the retries
        assertEquals(20, count("onStartConnectionSuccess"));
        assertEquals(1, count("onConnectionFailure"));
        assertTrue(got.contains("onConnectionFailure:" + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        // A minute more adds nothing: 20 attempts plus one failure make the 21 entries.
        idle(60_000);
        assertEquals(21, got.size());
        billing.startConnection(); // its call budget is spent too
        assertEquals("onStartConnectionFailure:-106", got.get(got.size() - 1));
    }

    @Test
    public void isReadyAndDisconnectAnswerByState() {
        // Without a client, isReady is false and disconnect gives -101. With a client that never
        // connected, disconnect gives -104.
        assertFalse(billing.isReady());
        assertEquals(-101, billing.disconnect());
        billing.createBillingClient();
        billing.startConnection();
        assertFalse(billing.isReady());
        assertEquals(-104, billing.disconnect());
        assertEquals(-100, billing.createBillingClient()); // a client not connected is not dropped
    }

    @Test
    public void guardRefusesWithoutHandlerClientOrConnection() {
        // Each row holds the failure callback to expect, or null for a call that returns its code
        // instead of calling back, followed by the call itself.
        Object[][] table = {
                {null, (IntSupplier) () -> billing.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)},
                {null, (IntSupplier) () -> billing.purchase("gold", null)},
                {"onProductsDetailsReceivingFailure", (Runnable) () -> billing.queryAllProductsDetails(new String[]{"gold"}, new String[]{"vip"})},
                {"onPurchaseConsumingFailure", (Runnable) () -> billing.consumePurchase("gold", "tok")},
                {"onPurchaseAcknowledgingFailure", (Runnable) () -> billing.acknowledgePurchase("gold", "tok")},
                {"onPurchasesReceivingFailure", (Runnable) billing::queryPurchases},
        };
        billing.setResponseHandler(null);
        // The same calls run three times as each precondition is met in turn. Without a handler
        // they give -112. With a handler but no client they give -101. With a client that is not
        // connected they give -104.
        for (int expected : new int[]{-112, -101, -104}) {
            if (expected == -101) billing.setResponseHandler(handler);
            if (expected == -104) billing.createBillingClient();
            for (Object[] row : table) {
                got.clear();
                if (row[0] == null) {
                    assertEquals(expected, ((IntSupplier) row[1]).getAsInt());
                    assertEquals(List.of(), got);
                } else {
                    ((Runnable) row[1]).run();
                    // Without a handler nothing can be reported, so the void calls log nothing.
                    // Otherwise the code arrives through the row's failure callback.
                    assertEquals(expected == -112 ? List.of() : List.of(row[0] + ":" + expected), got);
                }
            }
        }
        // the refused purchase released its lock: the next one meets the guard, not -115
        assertEquals(-104, billing.purchase("vip", null));
    }

    private static Purchase purchase(String token) throws Exception {
        // Purchase parses its fields from this JSON. The tests later check the token, the product
        // and the purchase state.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.obtefen.main\",\"productId\":\"gold\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("library").build();
    }

    @Test
    public void purchaseUpdatesReachTheHandler() throws Exception {
        // The controller itself is the library's PurchasesUpdatedListener, so the test calls it
        // the way the library would.
        PurchasesUpdatedListener library = billing;
        library.onPurchasesUpdated(result(0), List.of(purchase("tok-1")));
        // A successful update passes the purchase JSON as the last argument. Its products array
        // comes from productId.
        JSONObject json = new JSONObject(got.get(0).substring("onPurchaseUpdated:".length()));
        assertEquals("tok-1", json.getString("purchaseToken"));
        assertEquals("gold", json.getJSONArray("products").getString(0));
        assertEquals(Purchase.PurchaseState.PURCHASED, json.getInt("purchaseState"));
        // Two purchases and an empty list each fail with -114, and a user cancel fails with the
        // library's own code.
        library.onPurchasesUpdated(result(0), List.of(purchase("tok-1"), purchase("tok-2")));
        library.onPurchasesUpdated(result(0), List.of());
        library.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(List.of("onPurchaseUpdatingFailure:-114", "onPurchaseUpdatingFailure:-114",
                "onPurchaseUpdatingFailure:" + BillingClient.BillingResponseCode.USER_CANCELED), got.subList(1, 4));
    }

    @Test
    public void pauseDropsTheRetryAndResumeConnectsAgain() {
        billing.createBillingClient();
        billing.startConnection(); // a retry now waits 10 s
        // Pausing drops the pending retry, so a minute later there is still only one attempt.
        // Resuming connects again at once.
        activity.pause();
        idle(60_000);
        assertEquals(1, count("onStartConnectionSuccess"));
        activity.resume();
        assertEquals(2, count("onStartConnectionSuccess"));
    }

    @Test
    public void signaturesMadeByNoOneOrMalformedAreRefused() throws Exception {
        // The key pair is made here and is unknown to the controller, so a valid SHA1withRSA
        // signature over the data must still be refused. A string that is not Base64 must be
        // refused without throwing.
        String data = "{\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok-1\"}";
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.generateKeyPair().getPrivate());
        signer.update(data.getBytes());
        assertFalse(billing.verifySignature(Base64.encodeToString(signer.sign(), Base64.NO_WRAP), data));
        assertFalse(billing.verifySignature("not a signature %%", data));
    }

    @Test
    @Config(instrumentedPackages = "com.obtefen.googleBillingSystem.GoogleBillingController") // its System.nanoTime() follows the looper clock
    public void subscriptionTimerFiresOnce30sAfterItsStartAcrossTwoPauses() {
        // 30 s from the start on the looper clock. Two rounds of 5 s running and 5 s paused use 20
        // s, so the timer is due 10 s later.
        billing.startTimerToQueryPurchasesToCheckActiveSubscriptions("vip_month", 30_000);
        for (int round = 0; round < 2; round++) {
            idle(5_000);
            activity.pause();
            idle(5_000); // paused time counts; the cancelled timer does not fire
            activity.resume();
        }
        // This brings the total since the start to 29,999 ms, one short of 30 s.
        idle(9_999);
        assertEquals(0, count("onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished"));
        idle(1);
        assertEquals(1, count("onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished"));
        // A minute more still gives one call, because the timer does not repeat.
        idle(60_000);
        assertEquals(1, count("onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished"));
    }
}
