/*
 * Wraps a Play Billing client. startConnection connects it and records the setup code,
 * queryPurchases2 and querySkuDetails query it, and launchPurchaseFlow starts a purchase. Query
 * results and purchase flow results both end in onPurchasesUpdated. It keeps purchases whose
 * signature verifies in the shared purchases list, then either hands them to the BillingManager2
 * listener as a map keyed by first SKU or reports onError. onQueryPurchasesResult clears that list
 * first, while a purchase flow callback adds to what is already there. Small Runnable classes wrap
 * the launch and query calls so they can run later.
 */
package app.analytics.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Connects the billing client, queries in-app and subscription purchases, checks signatures and
 * hands the results on. The listener must be a BillingManager2, because reconnect and
 * onPurchasesUpdated cast it.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Verified purchases. Only onQueryPurchasesResult clears this list, so a purchase flow result
     * is added to the purchases from the last query.
     */
    public final List<Purchase> purchases = new ArrayList<Purchase>();
    public final Activity activity;
    public final Listener listener;
    public BillingClient billingClient;
    /**
     * Set true once a setup finishes with code 0. A disconnect does not change it here.
     */
    public boolean connected;
    /**
     * -1 until the first setup finishes, then the latest setup response code.
     */
    public int responseCode = -1;

    public BillingManager(Activity activity, final Listener listener) {
        Log.d("g", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        // Registering this object as the purchase listener sends launchPurchaseFlow results to
        // onPurchasesUpdated.
        if (activity != null) {
            this.billingClient = BillingClient.newBuilder(this.activity).enablePendingPurchases().setListener(this).build();
        } else {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
    }

    /**
     * Static hop used by ListenerWrapper. It passes the result and the list through unchanged.
     */
    public static void notifyListener(SkuDetailsResponseListener listener, BillingResult billingResult, List list) {
        listener.onSkuDetailsResponse(billingResult, list);
    }

    public boolean areSubscriptionsSupported2() {
        // 0 means supported, and any other code makes this return false.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != 0) {
            Log.w("g", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    public void launchPurchaseFlow(String oldSku, final SkuDetails skuDetails, String replacementSku) {
        Log.d("g", "Launching in-app purchase flow. Replace old SKU? " + (oldSku != null));
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
        params.setSkuDetails(skuDetails);

        // The replacement is applied only when both SKUs are given. Otherwise this is a plain
        // purchase. Billing 4 names the replaced subscription by its purchase token alone.
        if (oldSku != null && replacementSku != null) {
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(replacementSku).build());
        }
        billingClient.launchBillingFlow(activity, params.build());
    }

    public void queryPurchases2() {
        final long newTime = System.currentTimeMillis();
        // Synchronous query, timed so the elapsed milliseconds can be logged.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Log.i("g", "Querying purchases elapsed time: " + (System.currentTimeMillis() - newTime) + "ms");

        if (areSubscriptionsSupported2()) {
            final Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            Log.i("g", "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - newTime) + "ms");
            Log.i("g", "Querying subscriptions result code: " + subscriptionResult.getResponseCode());

            if (subscriptionResult.getResponseCode() == 0) {
                // Subscriptions are appended to the in-app list in place. If either list is null,
                // the whole subscription result, its response code included, replaces the in-app
                // one.
                if (purchasesResult.getPurchasesList() != null && subscriptionResult.getPurchasesList() != null)
                    purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                else
                    purchasesResult = subscriptionResult;
            } else {
                Log.e("g", "Got an error response trying to query subscription purchases");
            }
        } else if (purchasesResult.getResponseCode() == 0) {
            Log.i("g", "Skipped subscription purchases query since they are not supported");
        } else {
            Log.w("g", "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
        }

        // Always called, even after errors, so the listener hears about failures through
        // onError.
        onQueryPurchasesResult(purchasesResult);
    }

    public void querySkuDetails(final List<String> skus, String skuType, final SkuDetailsResponseListener listener) {
        // The copy comes before the type check, so a null skus list throws NullPointerException
        // even when skuType is also null.
        final ArrayList<String> objects = new ArrayList<String>(skus);
        if (skuType == null) {
            throw new IllegalArgumentException("SKU type must be set");
        }
        // The wrapper forwards the response to listener through notifyListener.
        ListenerWrapper wrapper = new ListenerWrapper(listener);
        // Every failing case (not connected, empty type, not scheduled) reaches the listener with
        // a null list instead of throwing.
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(objects).setType(skuType).build(), wrapper);
    }

    /**
     * Leaves reconnecting to the listener's handleManagerAndUiReady. Nothing here restarts the
     * client.
     */
    public void reconnect() {
        ((BillingManager2)this.listener).handleManagerAndUiReady();
    }

    /**
     * Only purchases whose signature checks out are added. Any nonzero code, including 1 for a
     * cancel, reaches the listener as onError.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesList) {
        boolean isValid;
        final int responseCode = billingResult.getResponseCode();
        // These codes only decide what is logged. The listener call below checks the code again.
        if (responseCode == 0) {
            if (purchasesList != null) {
                Iterator it = purchasesList.iterator();
                while (it.hasNext()) {
                    Purchase purchase = (Purchase) it.next();
                    String originalJson = purchase.getOriginalJson();
                    String signature = purchase.getSignature();

                    try {
                        // An IOException from verification counts as a bad signature, so only that
                        // purchase is skipped and the rest of the batch goes on.
                        isValid = PurchaseVerifier.verifyPurchase("BASE64_PUBLIC_KEY_PLACEHOLDER", originalJson, signature);
                    } catch (IOException e) {
                        Log.e("g", "Got an exception trying to validate a purchase: " + e);
                        isValid = false;
                    }

                    if (isValid) {
                        Log.d("g", "Got a verified purchase: " + purchase);
                        purchases.add(purchase);
                    } else {
                        Log.i("g", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                    }
                }
            }
        } else if (responseCode == 1) {
            Log.i("g", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w("g", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }

        final Listener listener = this.listener;
        // The whole accumulated list is reported, not just purchasesList from this call.
        final List<Purchase> tokensList = purchases;
        BillingManager2 clientManager = (BillingManager2) listener;
        if (billingResult.getResponseCode() != 0) {
            clientManager.listener.onError(BillingManager2.FailureReason.QueryPurchasesFailed, billingResult);
        } else {
            HashMap<String, Purchase> rmt = new HashMap<>();
            if (tokensList != null && !tokensList.isEmpty()) {
                Iterator it = tokensList.iterator();
                while (it.hasNext()) {
                    final Purchase purchase = (Purchase) it.next();
                    // Keyed by the first SKU only, so when two purchases share a first SKU, the
                    // later one in list order is kept.
                    rmt.put(purchase.getSkus().get(0), purchase);
                }
            }

            // When nothing verified, an empty map is sent, so onPurchases still runs on success.
            clientManager.listener.onPurchases(rmt);
        }

    }

    public final void onQueryPurchasesResult(Purchase.PurchasesResult result) {
        if (billingClient != null && result.getResponseCode() == 0) {
            Log.d("g", "Query inventory was successful.");
        } else {
            // A bad code is only logged here. The result still flows on below and reaches the
            // listener as onError.
            Log.w("g", "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
        }

        // Cleared first so the report holds only this query's verified purchases.
        purchases.clear();
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    /**
     * onSetupFinished runs after every setup outcome, not just a successful one.
     */
    public void startConnection(final Runnable onSetupFinished) {
        BillingClientStateListener stateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                Log.d("g", "Setup finished. Response code: " + responseCode);

                // Kept on the manager so callers can read the setup outcome after onSetupFinished
                // runs.
                BillingManager.this.responseCode = responseCode;

                if (responseCode == 0) {
                    connected = true;
                }

                if (onSetupFinished != null) {
                    onSetupFinished.run();
                }
            }

            // A dropped connection is not handled here, so connected and responseCode keep their
            // last values.
            @Override
            public void onBillingServiceDisconnected() {
            }
        };

        // Without a valid Play Store the client answers at once with BILLING_UNAVAILABLE.
        billingClient.startConnection(stateListener);
    }

    /**
     * Implementations are cast to BillingManager2.
     */
    public interface Listener {
        void onSkuDetailsResult(BillingResult result, List<SkuDetails> skuDetailsList);
    }
}
