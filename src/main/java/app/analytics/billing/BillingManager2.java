/*
 * Wraps a BillingManager for one Activity and turns its results into callbacks on a single
 * Listener. The constructor builds the manager with this object as its listener and starts
 * connecting. When the caller then invokes handleManagerAndUiReady, a non-zero setup response code
 * is reported as an error. Otherwise the listener hears onSetupFinished, and then purchases and
 * subscription details for the configured ids are queried. Each query runs at once when the
 * manager is connected, and is otherwise handed to startConnection.
 */
package app.analytics.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager2 implements BillingManager.Listener {

    public enum FailureReason {
        BillingClientSetupFailed,
        QuerySkuDetailsFailed,
        QueryPurchasesFailed,
        ConsumeFailed,
        PriceChangeConfirmationFailed,
    }

    public interface Listener {
        void onSetupFinished();

        void onPurchases(Map<String, Purchase> allPurchases);

        void onSkuDetails(Map<String, SkuDetails> skuDetailsById);

        void onError(FailureReason reason, BillingResult responseCode);
    }

    /**
     * No-op callbacks, so a listener can extend this class and override only the events it needs.
     */
    public static class ListenerAdapter implements Listener {

        @Override
        public void onSetupFinished() {

        }

        @Override
        public void onPurchases(Map<String, Purchase> allPurchases) {

        }

        @Override
        public void onSkuDetails(Map<String, SkuDetails> skuDetailsById) {

        }

        @Override
        public void onError(FailureReason reason, BillingResult errorCode) {

        }
    }

    /**
     * Created in the constructor with this object as its listener, so details results come back
     * through onSkuDetailsResult.
     */
    public final BillingManager billingClient;
    public final Listener listener;
    public final List<String> skus;

    public BillingManager2(Activity activity, List<String> skus, Listener listener) {
        this.skus = skus;
        this.listener = listener;
        billingClient = new BillingManager(activity, this);

        BillingManager billingManager = billingClient;
        {
            Log.d("g", "Starting setup.");
            billingManager.startConnection(() -> billingManager.reconnect());
        }
    }

    public void handleManagerAndUiReady() {
        // a non-zero response code means the billing setup failed
        if (billingClient.responseCode != 0) {
            BillingResult.Builder builder = BillingResult.newBuilder();
            builder.setResponseCode(billingClient.responseCode);
            this.listener.onError(FailureReason.BillingClientSetupFailed, builder.build());
            return;
        }
        // Called before either query starts, so listeners see setup finish before any purchase or
        // details callback.
        this.listener.onSetupFinished();
        BillingManager billingManager = billingClient;
        {
            QueryPurchasesTask queryPurchasesTask = new QueryPurchasesTask(billingManager);
            {
                if (billingManager.connected)
                    queryPurchasesTask.billingManager.queryPurchases2();
                else
                    billingManager.startConnection(queryPurchasesTask);
            }
        }

        BillingManager billingManager2 = billingClient;
        {
            List<String> skus = this.skus;
            // The "subs" type looks the ids up as subscriptions. The result arrives in
            // onSkuDetailsResult through the method reference.
            QuerySkuDetailsTask querySkuDetailsTask = new QuerySkuDetailsTask(billingManager2, skus, "subs", this::onSkuDetailsResult);
            {
                if (billingManager2.connected)
                    querySkuDetailsTask.run();
                else
                    billingManager2.startConnection(querySkuDetailsTask);
            }
        }
    }

    @Override
    public void onSkuDetailsResult(BillingResult error, List<SkuDetails> skuDetailsList) {

        // On an error the list is not read.
        if (error.getResponseCode() != 0) {
            this.listener.onError(BillingManager2.FailureReason.QuerySkuDetailsFailed, error);
        } else {
            Map<String, SkuDetails> map = new HashMap<>();
            // A later entry replaces an earlier one with the same id, and an empty list yields an
            // empty map. Two details with ids a and b give a two-entry map.
            for (SkuDetails skuDetails : skuDetailsList) {
                map.put(skuDetails.getSku(), skuDetails);
            }
            this.listener.onSkuDetails(map);
        }
    }
}
