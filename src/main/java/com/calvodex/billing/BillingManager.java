/*
 * Wraps the Play Billing client for an Activity: the constructor connects and, once connected,
 * loads product details into price and details maps and replays already-owned purchases. New and
 * replayed purchases go through onPurchasesUpdated into handlePurchase, which queues completed
 * ones by token. A caller then polls getNewPurchaseNeedingVerified to take one purchase for its
 * own checks, and finishes it with acknowledgePurchaseGettingVerified (consume or acknowledge) or
 * drops it with deletePurchaseGettingVerified. Progress and errors are not returned from these
 * calls; they are written to a shared status code and message that the caller reads through
 * getPurchaseStatus and getPurchaseStatusError. destroy ends the connection and must come last.
 */
package com.calvodex.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PurchasesUpdatedListener because the constructor registers this object with
 * setListener, so every result of a launched purchase flow arrives in onPurchasesUpdated.
 */
public  class BillingManager implements PurchasesUpdatedListener {
    /**
     * Product id to display price from getDisplayPrice; written only together with mDetailsLookup,
     * so both maps hold the same ids, and initiatePurchaseFlow clears both together.
     */
    public ConcurrentHashMap<String, String> mPriceLookup = new ConcurrentHashMap<>();
    /**
     * Product id to fetched details; getProductDetails skips fetching while this is non-empty, and
     * initiatePurchaseFlow refuses any id missing here.
     */
    public ConcurrentHashMap<String, ProductDetails> mDetailsLookup = new ConcurrentHashMap<>();
    /**
     * Keyed by purchase token, so a purchase reported twice, by the startup query and by the
     * listener, still takes one slot.
     */
    public ConcurrentHashMap<String, Purchase> mPurchasesNeedingVerification = new ConcurrentHashMap<>();
    /**
     * Purchases already handed out by getNewPurchaseNeedingVerified, waiting for
     * acknowledgePurchaseGettingVerified or deletePurchaseGettingVerified with the same token.
     */
    public ConcurrentHashMap<String, Purchase> mPurchasesGettingVerified = new ConcurrentHashMap<>();
    public HashMap<String, Boolean> mPurchasesToConsumable = new HashMap<>();
    private static final String TAG = "BillingManager";

    /**
     * Returned by getBillingClientResponseCode until the first onBillingSetupFinished stores a
     * real response code.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Volatile so a status written inside a billing callback is visible to whichever thread polls
     * getPurchaseStatus.
     */
    private volatile int mPurchaseStatus = PURCHASE_STATUS_NONE;
    /**
     * Only set alongside ERROR or PENDING and never cleared, so after a later success it still
     * holds the previous message.
     */
    private volatile String mPurchaseStatusError = "";
    private final Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * Set true on a successful setup and false on disconnect; executeServiceRequest uses it to
     * choose between running a request now and reconnecting first.
     */
    private boolean mIsServiceConnected;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    private Set<String> mTokensToBeConsumed;
    /**
     * Status codes form the path NONE, PURCHASING, NEEDING_VERIFICATION, VERIFIED, ACKNOWLEGED,
     * with PENDING and ERROR as side exits that any step can take.
     */
    private static final int PURCHASE_STATUS_ERROR = -1;
    private final static int PURCHASE_STATUS_NONE = 0;
    private final static int PURCHASE_STATUS_PURCHASING = 1;
    private final static int PURCHASE_STATUS_NEEDING_VERIFICATION = 2;
    private final static int PURCHASE_STATUS_VERIFIED = 3;
    private final static int PURCHASE_STATUS_ACKNOWLEGED = 4;
    private final static int PURCHASE_STATUS_PENDING = 5;

    /**
     * Earnings per product id, looked up after a successful consume; ids not listed fall back to
     * 0.0 there.
     */
    private static final Map<String, Double> productEarningsMap = new HashMap<String, Double>();

    static {
        productEarningsMap.put("goldpass", 4.24);
        productEarningsMap.put("rubies1200", 8.49);
        productEarningsMap.put("rubies1250", 3.493);
        productEarningsMap.put("rubies14000", 84.99);
        productEarningsMap.put("rubies200", 0.69);
        productEarningsMap.put("rubies20000", 34.993);
        productEarningsMap.put("rubies2500", 16.99);
        productEarningsMap.put("rubies3000", 6.993);
        productEarningsMap.put("rubies500", 4.24);
        productEarningsMap.put("rubies6500", 42.49);
        productEarningsMap.put("rubies7000", 13.993);
        productEarningsMap.put("rubies80", 0.84);
        productEarningsMap.put("salebundle1", 0.8415);
        productEarningsMap.put("salebundle10", 8.49);
        productEarningsMap.put("salebundle100", 85.0);
        productEarningsMap.put("salebundle2", 1.69);
        productEarningsMap.put("salebundle20", 16.99);
        productEarningsMap.put("salebundle200", 175.0);
        productEarningsMap.put("salebundle250", 212.5);
        productEarningsMap.put("salebundle3", 2.542);
        productEarningsMap.put("salebundle30", 25.5);
        productEarningsMap.put("salebundle300", 255.0);
        productEarningsMap.put("salebundle5", 4.242);
        productEarningsMap.put("salebundle50", 42.49);

    }

    /**
     * Pending one-time purchases are enabled, so the listener can receive purchases in PENDING
     * state, which handlePurchase reports without queuing.
     */
    public BillingManager(final Activity activity){
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener(this).build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        // New purchases are reported through the onPurchasesUpdated() callback.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Both calls only start asynchronous queries, so details and owned purchases may
                // arrive in either order; nothing retries them if setup itself fails.
                getProductDetails();
                queryPurchases();
            }
        });
    }

    // Handle a result from querying of purchases or from the purchase flow
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // An OK code with a null list fails this test and also the cancel test, so it lands in the
        // last branch and is reported as an error carrying the OK code itself.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // handle purchases
            for (Purchase purchase : purchases) {
                // Also reached from queryPurchases, so purchases owned at startup are queued
                // exactly like fresh ones.
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            mPurchaseStatus = PURCHASE_STATUS_ERROR;
            mPurchaseStatusError = "User Cancelled";
        } else {
            // Handle any other error codes.
            mPurchaseStatus = PURCHASE_STATUS_ERROR;
            mPurchaseStatusError = "Error when purchasing. Failed with code:" + billingResult.getResponseCode();
        }
    }

    /**
     * Status is set to PURCHASING before connecting, so a failed reconnect in
     * startServiceConnection can turn it into an error the caller sees.
     */
    public void initiatePurchaseFlow( final String productId, final String oldToken) {
        mPurchaseStatus = PURCHASE_STATUS_PURCHASING;
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // Clearing both maps lets getProductDetails pass its non-empty guard and refetch
                // everything; the purchase itself is not retried, so the caller must try again
                // later.
                if (mDetailsLookup.isEmpty() || !mDetailsLookup.containsKey(productId)) {
                    Log.d(TAG, "WARNING Details for purchase missing. Trying to refetch.");
                    mDetailsLookup.clear();
                    mPriceLookup.clear();
                    getProductDetails();
                    mPurchaseStatus = PURCHASE_STATUS_ERROR;
                    mPurchaseStatusError = "The store was not ready. Please try again in a moment.";
                } else {
                    ProductDetails productDetails = mDetailsLookup.get(productId);
                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails);

                    // Subscriptions need an offer token; the first offer is used.
                    if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
                        if (productDetails.getSubscriptionOfferDetails() == null ||
                                productDetails.getSubscriptionOfferDetails().isEmpty()) {
                            mPurchaseStatus = PURCHASE_STATUS_ERROR;
                            mPurchaseStatusError = "Subscription is not currently available";
                            Log.w(TAG, "No subscription offer details for " + productId);
                            // Returns before launching, so status stays ERROR and no purchase
                            // callback will follow.
                            return;
                        }
                        productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails()
                                .get(0).getOfferToken());
                    }

                    Log.d(TAG, "Launching in-app purchase flow");
                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(productDetailsParamsBuilder.build());
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                    // This result only says whether the purchase screen opened; the outcome of the
                    // purchase comes later through onPurchasesUpdated.
                    BillingResult purchaseResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                    if (purchaseResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        mPurchaseStatus = PURCHASE_STATUS_ERROR;
                        mPurchaseStatusError = "Could not start the purchase. Code:" + purchaseResult.getResponseCode();
                    }
                }
            }
        };
        executeServiceRequest(purchaseFlowRequest);
    }

    public Context getContext(){
        return mActivity;
    }

    /**
     * The client is ended and nulled, ready or not. The manager must not be used after this call.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * The code from the most recent setup attempt, or -1 if no setup has finished yet.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }



    /**
     * Only PURCHASED purchases are queued; a PENDING one is reported but not stored, so it reaches
     * the queue only if it is reported again in PURCHASED state, as the startup query in
     * queryPurchases can do.
     */
    private void handlePurchase(final Purchase purchase) {
        Log.d(TAG, "Got a purchase to verify: " + purchase);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            mPurchasesNeedingVerification.put(purchase.getPurchaseToken(), purchase);
            mPurchaseStatus = PURCHASE_STATUS_NEEDING_VERIFICATION;
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            mPurchaseStatus = PURCHASE_STATUS_PENDING;
            mPurchaseStatusError = "Your payment is pending with Google Play. Your purchase will be delivered once the payment completes.";
        } else {
            // Any other state, such as an unspecified one, becomes an error with a fixed message.
            mPurchaseStatus = PURCHASE_STATUS_ERROR;
            mPurchaseStatusError = "Failed to finalize purchase. May need additional billing actions";
        }
    }

    /**
     * Returns "" when nothing is queued; otherwise takes one entry in the map's unspecified
     * iteration order, formats it as token, first product id and order id joined by "~$#=", and
     * moves it to mPurchasesGettingVerified. For token "abc", product "rubies500" and order "X"
     * the result is "abc~$#=rubies500~$#=X".
     */
    public String getNewPurchaseNeedingVerified() {
        if (mPurchasesNeedingVerification.size() == 0) {
            return "";
        }
        Purchase entry = mPurchasesNeedingVerification.entrySet().iterator().next().getValue();
        String returnValue = entry.getPurchaseToken() + "~$#=" + entry.getProducts().get(0) + "~$#=" + entry.getOrderId();
        // Inserted before removal, so at every moment the purchase sits in at least one of the two
        // maps.
        mPurchasesGettingVerified.put(entry.getPurchaseToken(), entry);
        //remove it
        mPurchasesNeedingVerification.remove(entry.getPurchaseToken());

        return returnValue;
    }

    /**
     * An unknown token is only logged and leaves status untouched; a known one is removed before
     * the asynchronous call, so a failed consume or acknowledge does not put it back, and another
     * attempt depends on it being reported again, as queryPurchases does at startup.
     */
    public void acknowledgePurchaseGettingVerified(String purchaseToken) {
        if (!mPurchasesGettingVerified.containsKey(purchaseToken)) {
            Log.i(TAG, "ATTEMPTED TO ACKNOWLEDGE A TOKEN THAT IS NOT THERE");
            return;
        }
        // VERIFIED is overwritten by the callback below with ACKNOWLEGED or ERROR once the
        // asynchronous call completes.
        mPurchaseStatus = PURCHASE_STATUS_VERIFIED;
        Purchase purchase = mPurchasesGettingVerified.get(purchaseToken);
        mPurchasesGettingVerified.remove(purchaseToken);
        // An already acknowledged purchase gets no further call and goes straight to ACKNOWLEGED.
        if (purchase.isAcknowledged()) {
            mPurchaseStatus = PURCHASE_STATUS_ACKNOWLEGED;
            Log.i(TAG, "PURCHASE WAS ALREADY ACKNOWLEDGED AND HAS NOW BEEN VERIFIED");
        } else {
            // Ids containing "black", such as the subscription "black30" queried in
            // getProductDetails, are acknowledged below; every other id is consumed so the product
            // can be bought again.
            if (!purchase.getProducts().get(0).contains("black")) {
                // Non-subscription products are consumed
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mPurchaseStatus = PURCHASE_STATUS_ACKNOWLEGED;
                            String productId = purchase.getProducts().get(0);

                            // Example: "rubies500" yields 4.24, while "coins100" is not in the map
                            // and yields 0.0 with a log line.
                            Double value = productEarningsMap.get(productId);
                            if (value == null) {
                                Log.i(TAG, "No earnings found for product: " + productId);
                                value = 0.0;
                            }

                            Log.i(TAG, "ACKNOWLEDGED PURCHASE");
                        } else {
                            mPurchaseStatus = PURCHASE_STATUS_ERROR;
                            mPurchaseStatusError = "Purchased, but acknowledgement may retry next startup. Response Code:" + billingResult.getResponseCode();
                            Log.i(TAG, "ACKNOWLEDGED FAILED!!!! Response Code:" + billingResult.getResponseCode());
                        }
                    }
                });
            } else {
                // Acknowledge purchase and offer the item to user.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Acknowledging keeps the purchase owned instead of consuming it; the status
                // outcome mirrors the consume branch.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mPurchaseStatus = PURCHASE_STATUS_ACKNOWLEGED;
                            Log.i(TAG, "ACKNOWLEDGED PURCHASE");
                        } else {
                            mPurchaseStatus = PURCHASE_STATUS_ERROR;
                            mPurchaseStatusError = "Purchased, but acknowledgement may retry next startup. Response Code:" + billingResult.getResponseCode();
                            Log.i(TAG, "ACKNOWLEDGED FAILED!!!! Response Code:" + billingResult.getResponseCode());
                        }
                    }
                });
            }
        }
    }

    /**
     * Polled by the caller, since purchase steps finish in billing callbacks rather than returning
     * results.
     */
    public int getPurchaseStatus() {
        return mPurchaseStatus;
    }
    public String getPurchaseStatusError() {
        return mPurchaseStatusError;
    }

    /**
     * Drops a handed-out purchase without consuming or acknowledging it; an unknown token is only
     * logged.
     */
    public void deletePurchaseGettingVerified(String purchaseToken) {
        if (!mPurchasesGettingVerified.containsKey(purchaseToken)) {
            Log.i(TAG, "ATTEMPTED TO DELETE A TOKEN THAT IS NOT THERE");
        } else {
            mPurchasesGettingVerified.remove(purchaseToken);
        }
    }



    /**
     * Checks if subscriptions are supported for current client.
     * <p>
     * Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        // Any code other than OK, including a disconnected service, gives false after a warning is
        // logged.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query existing subscription and in-app purchases and pass them to onPurchasesUpdated().
     */
    private void queryPurchases() {
        // Subscriptions and one-time products are queried separately; each OK, non-null list is
        // fed through onPurchasesUpdated, while failed queries are ignored and leave status
        // unchanged.
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            onPurchasesUpdated(billingResult, list);
                        }
                    }
                }
        );

        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            onPurchasesUpdated(billingResult, list);
                        }
                    }
                }
        );
    }

    /**
     * Returns while any details are cached, so a fetch runs only on first connection or after
     * initiatePurchaseFlow empties the maps; if only one of the two queries succeeded, the other's
     * products stay missing until then.
     */
    public void getProductDetails() {
        if (!mDetailsLookup.isEmpty()) {
            return;
        }

        List<String> skuList = new ArrayList<String> ();
        // The one subscription id is queried as SUBS in its own request; the remaining ids follow
        // as one INAPP request.
        skuList.add("black30");
        queryProductDetails(skuList, BillingClient.ProductType.SUBS);

        skuList = new ArrayList<String> ();

        skuList.add("goldpass");

        //Coins
        skuList.add("coins100");
        skuList.add("coins210");
        skuList.add("coins550");
        skuList.add("coins1200");
        skuList.add("coins2500");
        skuList.add("coins6500");

        //Rubies
        skuList.add("rubies80");
        skuList.add("rubies500");
        skuList.add("rubies1200");
        skuList.add("rubies2500");
        skuList.add("rubies6500");
        skuList.add("rubies14000");

        // Sale bundles
        skuList.add("salebundle1");
        skuList.add("salebundle2");
        skuList.add("salebundle3");
        skuList.add("salebundle5");
        skuList.add("salebundle10");
        skuList.add("salebundle20");
        skuList.add("salebundle30");
        skuList.add("salebundle50");
        skuList.add("salebundle100");
        skuList.add("salebundle200");
        skuList.add("salebundle250");
        skuList.add("salebundle300");

        queryProductDetails(skuList, BillingClient.ProductType.INAPP);
    }

    /**
     * Builds one product entry per id, all with the same type, and stores results asynchronously;
     * a product without a derivable price is logged and kept out of both maps, so
     * initiatePurchaseFlow will treat it as missing.
     */
    private void queryProductDetails(final List<String> skuList, final String billingType) {

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // The product type must match one you've configured in your app's Google Play account
        for (String sku : skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(billingType)
                            .build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsResult != null) {
                    List<UnfetchedProduct> unfetchedProducts = productDetailsResult.getUnfetchedProductList();
                    // Ids the store could not return are only logged, so they are simply absent
                    // from the lookups.
                    if (!unfetchedProducts.isEmpty()) {
                        for (UnfetchedProduct product : unfetchedProducts) {
                            Log.w(TAG, "Product could not be fetched: " + product.getProductId() + " (" + product.getProductType() +
                                    ") status code " + product.getStatusCode());
                        }
                    }
                    for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                        String price = getDisplayPrice(details);
                        if (price == null) {
                            Log.w(TAG, "No price found for product " + details.getProductId());
                        } else {
                            mPriceLookup.put(details.getProductId(), price);
                            mDetailsLookup.put(details.getProductId(), details);
                        }
                    }
                } else {
                    Log.w(TAG, "Billing products was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");
                }
            }
        });
    }

    /**
     * Uses the one-time offer price when present, otherwise the last pricing phase of the first
     * subscription offer, and returns null when neither yields a price.
     */
    private static String getDisplayPrice(ProductDetails details) {
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
        String formattedPrice = null;
        String currencyCode = "";
        if (offerDetails != null) {
            formattedPrice = offerDetails.getFormattedPrice();
            currencyCode = offerDetails.getPriceCurrencyCode();
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
                if (!phases.isEmpty()) {
                    // The last phase is the "terminal" price per-period that the user will be paying.
                    ProductDetails.PricingPhase finalPhase = phases.get(phases.size() - 1);
                    formattedPrice = finalPhase.getFormattedPrice();
                    currencyCode = finalPhase.getPriceCurrencyCode();
                }
            }
        }
        if (formattedPrice == null) {
            return null;
        }
        // A price without "$" gets its currency code appended: "€4,99" with "EUR" becomes "€4,99
        // EUR", while "$4.99" is returned unchanged.
        if (!formattedPrice.contains("$")) {
            formattedPrice = formattedPrice + " " + currencyCode;
        }
        return formattedPrice;
    }

    /**
     * The runnable runs inside the setup callback and only on an OK result; on failure it is
     * dropped, and only a purchase in progress is turned into a visible error.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else if (mPurchaseStatus == PURCHASE_STATUS_PURCHASING) {
                    mPurchaseStatus = PURCHASE_STATUS_ERROR;
                    mPurchaseStatusError = "Could not connect to Google Play. Please try again. Code:" + billingResult.getResponseCode();
                }
                // Stored after the runnable has run, so code inside the runnable still sees the
                // previous response code.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; reconnecting waits until the next
                // executeServiceRequest.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * When disconnected, the runnable is passed to startServiceConnection and runs only if that
     * one reconnect succeeds.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: "  + e);
            return false;
        }
    }
}
