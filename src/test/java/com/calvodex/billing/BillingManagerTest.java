/*
 * Exercises BillingManager under Robolectric through the AppActivity that creates it, both with no
 * Play connection and with a mocked BillingClient. launchConnected swaps the static
 * BillingClient.newBuilder for a builder returning a mock whose connection, consume and
 * acknowledge calls answer at once, while product-detail listeners are only stored so a test can
 * answer them later. Tests then feed purchases and catalogue responses straight into the manager's
 * callbacks and read the status codes and messages the game polls. The static mock is closed after
 * each test so the next one starts from the real builder.
 */
package com.calvodex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final int OK = BillingClient.BillingResponseCode.OK;
    /**
     * Opened only by launchConnected; while open, BillingClient.newBuilder on this thread returns
     * the mocked builder.
     */
    private MockedStatic<BillingClient> mPlay;
    /** Test-side fake of a connected Play client: the only place where purchases can succeed. */
    private BillingClient mClient;
    /**
     * Product-detail listeners in the order the manager queried; answering them by index drives
     * the catalogue.
     */
    private final List<ProductDetailsResponseListener> mDetailsQueries = new ArrayList<>();
    /**
     * Read when each acknowledgement is answered, so a test can switch it to ERROR just before
     * acknowledging to reach the failure path.
     */
    private int mAcknowledgeCode = OK;

    @After
    public void closePlay() {
        // Tests that call launch directly never open the static mock, leaving this null.
        if (mPlay != null) {
            mPlay.close();
        }
    }

    private static BillingManager launch() {
        // setup runs create, start and resume; idling the main looper then lets any posted work
        // finish before the static field is read.
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return AppActivity.mBillingManager;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private BillingManager launchConnected() {
        mClient = mock(BillingClient.class);
        // RETURNS_SELF makes every chained setter return the same mock, so whatever options the
        // manager sets, build() still yields mClient.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(mClient);
        mPlay = mockStatic(BillingClient.class);
        mPlay.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        // Setup finishes with OK inside startConnection itself, so the manager sees a connected
        // client before launch returns.
        doAnswer(call -> {
            ((BillingClientStateListener) call.getArgument(0)).onBillingSetupFinished(result(OK));
            return null;
        }).when(mClient).startConnection(any());
        // The listener is argument 1; the lambda's boolean from add is ignored because
        // queryProductDetailsAsync is void.
        doAnswer(call -> mDetailsQueries.add(call.getArgument(1))).when(mClient).queryProductDetailsAsync(any(), any());
        doAnswer(call -> {
            ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(result(OK), "");
            return null;
        }).when(mClient).consumeAsync(any(), any());
        doAnswer(call -> {
            ((AcknowledgePurchaseResponseListener) call.getArgument(1)).onAcknowledgePurchaseResponse(result(mAcknowledgeCode));
            return null;
        }).when(mClient).acknowledgePurchase(any(), any());
        return launch();
    }

    /**
     * Builds a real Purchase from JSON; raw purchaseState 4 reads as PENDING and 0 as PURCHASED,
     * and the order ID is GPA. plus the token, so token a gives GPA.a.
     */
    private static Purchase purchase(String token, String productId, int state, boolean acknowledged) throws JSONException {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + productId + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}", "signature");
    }

    /**
     * ProductDetails has no public constructor, so its private JSON constructor is opened by
     * reflection; offers lands inside the object and must start with a comma or be empty.
     */
    private static ProductDetails details(String productId, String type, String offers) throws Exception {
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance("{\"productId\":\"" + productId + "\",\"type\":\"" + type + "\",\"title\":\"t\",\"name\":\"n\","
                + "\"description\":\"d\",\"skuDetailsToken\":\"token\"" + offers + "}");
    }

    private static String oneTime(String price, String currency) {
        return ",\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"" + price + "\",\"priceAmountMicros\":1,\"priceCurrencyCode\":\""
                + currency + "\"}";
    }

    /**
     * A monthly pricing phase; the catalogue test puts a Free phase before a paid one.
     */
    private static String phase(String price, String currency) {
        return "{\"formattedPrice\":\"" + price + "\",\"priceAmountMicros\":1,\"priceCurrencyCode\":\"" + currency
                + "\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1,\"billingCycleCount\":1}";
    }

    /**
     * Launched without the mocked builder, setup must still record some response code, and a
     * purchase attempt then reports status -1 with that same code appended to its message.
     */
    @Test
    public void startWithoutPlayStoreStaysUnpaid() {
        BillingManager billing = launch();
        int code = billing.getBillingClientResponseCode();
        assertNotEquals(BillingManager.BILLING_MANAGER_NOT_INITIALIZED, code);

        billing.initiatePurchaseFlow("rubies500", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, billing.getPurchaseStatus());
        assertEquals("Could not connect to Google Play. Please try again. Code:" + code, billing.getPurchaseStatusError());
    }

    @Test
    public void purchaseOutcomes() throws JSONException {
        BillingManager billing = launch();
        Purchase bought = purchase("a", "rubies500", 0, false);
        // The same purchase listed twice is queued once, and a purchased item sets status 2.
        billing.onPurchasesUpdated(result(OK), Arrays.asList(bought, bought));
        assertEquals(1, billing.mPurchasesNeedingVerification.size());
        assertEquals(2, billing.getPurchaseStatus());

        // A pending purchase sets status 5 and adds nothing, so the queue still holds the single
        // entry from before.
        billing.onPurchasesUpdated(result(OK), Collections.singletonList(purchase("b", "rubies80", 4, false)));
        assertEquals(5, billing.getPurchaseStatus());
        assertTrue(billing.getPurchaseStatusError().startsWith("Your payment is pending with Google Play."));
        assertEquals(1, billing.mPurchasesNeedingVerification.size());

        // Play's JSON always reads as PURCHASED or PENDING, so the unspecified state needs a mock.
        Purchase unspecified = mock(Purchase.class);
        when(unspecified.getPurchaseState()).thenReturn(Purchase.PurchaseState.UNSPECIFIED_STATE);
        billing.onPurchasesUpdated(result(OK), Collections.singletonList(unspecified));
        assertEquals(-1, billing.getPurchaseStatus());
        assertEquals("Failed to finalize purchase. May need additional billing actions", billing.getPurchaseStatusError());

        // A null purchase list with a non-OK code is accepted; cancelling has its own message,
        // while other codes such as ITEM_ALREADY_OWNED get a generic one ending in the code, here
        // 7.
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("User Cancelled", billing.getPurchaseStatusError());

        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(-1, billing.getPurchaseStatus());
        assertEquals("Error when purchasing. Failed with code:7", billing.getPurchaseStatusError());
    }

    @Test
    public void handOffConsumesOrAcknowledges() throws JSONException {
        BillingManager billing = launchConnected();
        billing.onPurchasesUpdated(result(OK), Collections.singletonList(purchase("a", "rubies500", 0, false)));
        // The hand-off joins token, product and order ID with ~$#=, and a second call returns an
        // empty string because the queue is drained.
        assertEquals("a~$#=rubies500~$#=GPA.a", billing.getNewPurchaseNeedingVerified());
        assertEquals("", billing.getNewPurchaseNeedingVerified());

        // An unknown token changes nothing, so status stays 2 from the purchase.
        billing.acknowledgePurchaseGettingVerified("unknown");
        assertEquals(2, billing.getPurchaseStatus());

        // rubies500 is consumed rather than acknowledged; the mock answers OK at once, so status
        // becomes 4 and the token leaves the map.
        billing.acknowledgePurchaseGettingVerified("a");
        verify(mClient).consumeAsync(any(), any());
        assertEquals(4, billing.getPurchaseStatus());
        assertFalse(billing.mPurchasesGettingVerified.containsKey("a"));

        // black30 goes to acknowledgePurchase instead, and with ERROR, code 6, status is -1 and
        // the message says acknowledgement may retry next startup.
        mAcknowledgeCode = BillingClient.BillingResponseCode.ERROR;
        billing.onPurchasesUpdated(result(OK), Collections.singletonList(purchase("b", "black30", 0, false)));
        billing.getNewPurchaseNeedingVerified();
        billing.acknowledgePurchaseGettingVerified("b");
        verify(mClient).acknowledgePurchase(any(), any());
        assertEquals(-1, billing.getPurchaseStatus());
        assertEquals("Purchased, but acknowledgement may retry next startup. Response Code:6", billing.getPurchaseStatusError());

        // An already acknowledged item reaches status 4 without another consume, since verify's
        // default of exactly one call still counts only the consume of a.
        billing.onPurchasesUpdated(result(OK), Collections.singletonList(purchase("c", "rubies80", 0, true)));
        billing.getNewPurchaseNeedingVerified();
        billing.acknowledgePurchaseGettingVerified("c");
        assertEquals(4, billing.getPurchaseStatus());
        verify(mClient).consumeAsync(any(), any());

        billing.onPurchasesUpdated(result(OK), Collections.singletonList(purchase("d", "rubies80", 0, false)));
        billing.getNewPurchaseNeedingVerified();
        // Deleting drops the token without consuming or acknowledging it.
        billing.deletePurchaseGettingVerified("d");
        assertTrue(billing.mPurchasesGettingVerified.isEmpty());
    }

    @Test
    public void catalogueSetsPricesAndGuardsPurchases() throws Exception {
        BillingManager billing = launchConnected();
        // Startup queries owned purchases twice and product details twice; index 0 is answered
        // with a subscription and index 1 with one-time products.
        verify(mClient, times(2)).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        assertEquals(2, mDetailsQueries.size());
        // One base plan whose first phase is Free; black30 must be priced from the paid phase,
        // 3,99 € EUR, so the free phase is skipped.
        String offer = ",\"subscriptionOfferDetails\":[{\"basePlanId\":\"m\",\"offerIdToken\":\"offer\",\"pricingPhases\":["
                + phase("Free", "EUR") + "," + phase("3,99 €", "EUR") + "]}]";
        mDetailsQueries.get(0).onProductDetailsResponse(result(OK), QueryProductDetailsResult.create(
                Collections.singletonList(details("black30", "subs", offer)), Collections.emptyList()));
        // rubies500 carries both offer kinds yet gets its one-time price, coins100 in USD gets no
        // currency suffix while EUR prices do, and goldpass with no offers stays out of the
        // details lookup.
        mDetailsQueries.get(1).onProductDetailsResponse(result(OK), QueryProductDetailsResult.create(Arrays.asList(
                details("rubies500", "inapp", oneTime("€4,99", "EUR") + offer),
                details("coins100", "inapp", oneTime("$0.99", "USD")),
                details("goldpass", "inapp", "")), Collections.emptyList()));
        assertEquals("3,99 € EUR", billing.mPriceLookup.get("black30"));
        assertEquals("€4,99 EUR", billing.mPriceLookup.get("rubies500"));
        assertEquals("$0.99", billing.mPriceLookup.get("coins100"));
        assertFalse(billing.mDetailsLookup.containsKey("goldpass"));

        // A refused launch puts Play's code in the message, here ITEM_UNAVAILABLE as 4.
        when(mClient.launchBillingFlow(any(), any())).thenReturn(result(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
        billing.initiatePurchaseFlow("coins100", null);
        assertEquals("Could not start the purchase. Code:4", billing.getPurchaseStatusError());

        // Replacing black30's details with ones holding only a one-time offer leaves no
        // subscription offer to buy.
        billing.mDetailsLookup.put("black30", details("black30", "subs", oneTime("$1", "USD")));
        billing.initiatePurchaseFlow("black30", null);
        assertEquals(-1, billing.getPurchaseStatus());
        assertEquals("Subscription is not currently available", billing.getPurchaseStatusError());

        // Buying a product missing from the lookup clears both lookups and queries details again,
        // recording two more listeners for four in all.
        billing.initiatePurchaseFlow("goldpass", null);
        assertEquals("The store was not ready. Please try again in a moment.", billing.getPurchaseStatusError());
        assertTrue(billing.mDetailsLookup.isEmpty() && billing.mPriceLookup.isEmpty());
        assertEquals(4, mDetailsQueries.size());
    }

    @Test
    public void subscriptionsSupportedFollowsPlay() {
        BillingManager billing = launchConnected();
        // Re-stubbing between calls flips the answer, so support is read from isFeatureSupported
        // on each call.
        when(mClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)).thenReturn(result(OK));
        assertTrue(billing.areSubscriptionsSupported());
        when(mClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS))
                .thenReturn(result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
        assertFalse(billing.areSubscriptionsSupported());
    }

    @Test
    public void destroyEndsAnUnreadyConnection() {
        // isReady is never stubbed, so the mock reports false, and destroy must still call
        // endConnection.
        launchConnected().destroy();
        verify(mClient).endConnection();
    }
}
