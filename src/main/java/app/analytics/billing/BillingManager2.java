package app.analytics.billing;

import android.app.Activity;
import android.util.Log;

import c.b.a.a.e_2;
import c.b.a.a.f_2;
import c.b.a.a.h_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager2 implements BillingManager.Listener {

    /**
     * This class raises only BillingClientSetupFailed and QuerySkuDetailsFailed.
     */
    public enum FailureReason {
        BillingClientSetupFailed,
        QuerySkuDetailsFailed,
        QueryPurchasesFailed,
        ConsumeFailed,
        PriceChangeConfirmationFailed,
    }

    public interface Listener {
        void onSetupFinished();

        void onPurchases(Map<String, f_2> allPurchases);

        void onSkuDetails(Map<String, h_2> skuDetailsById);

        void onError(FailureReason reason, e_2 responseCode);
    }

    /**
     * Every callback is a no-op, so subclasses override only the events they need.
     */
    public static class ListenerAdapter implements Listener {

        @Override
        public void onSetupFinished() {

        }

        @Override
        public void onPurchases(Map<String, f_2> allPurchases) {

        }

        @Override
        public void onSkuDetails(Map<String, h_2> skuDetailsById) {

        }

        @Override
        public void onError(FailureReason reason, e_2 errorCode) {

        }
    }

    public final BillingManager billingClient;
    public final Listener listener;
    public final List<String> skus;

    public BillingManager2(Activity activity, List<String> skus, Listener listener) {
        this.skus = skus;
        this.listener = listener;
        billingClient = new BillingManager(activity, this);
        boolean xxx = listener instanceof ListenerAdapter;
        if (xxx) {
            ListenerAdapter listenerAdapter = (ListenerAdapter) listener;
        }

        BillingManager billingManager = billingClient;
        {
            Log.d("g", "Starting setup.");
            // Connecting starts in the constructor, before handleManagerAndUiReady can be called.
            billingManager.startConnection(() -> billingManager.reconnect());
        }
    }

    /**
     * The listener gets either one setup error and nothing more, or onSetupFinished followed by
     * the purchase and SKU queries.
     */
    public void handleManagerAndUiReady() {
        // a non-zero response code means the billing setup failed
        if (billingClient.responseCode != 0) {
            e_2.a builder = e_2.a();
            builder.a = billingClient.responseCode;
            this.listener.onError(FailureReason.BillingClientSetupFailed, builder.a());
            return;
        }
        this.listener.onSetupFinished();
        BillingManager billingManager = billingClient;
        {
            QueryPurchasesTask queryPurchasesTask = new QueryPurchasesTask(billingManager);
            {
                // If already connected, the query runs now. Otherwise the task goes to
                // startConnection, so it does not run on a closed connection.
                if (billingManager.connected)
                    queryPurchasesTask.billingManager.queryPurchases2();
                else
                    billingManager.startConnection(queryPurchasesTask);
            }
        }

        BillingManager billingManager2 = billingClient;
        {
            List<String> skus = this.skus;
            // The "subs" type means only subscription SKUs are requested.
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
    public void onSkuDetailsResult(e_2 error, List<h_2> skuDetailsList) {

        if (error.a != 0) {
            this.listener.onError(BillingManager2.FailureReason.QuerySkuDetailsFailed, error);
        } else {
            Map<String, h_2> map = new HashMap<>();
            // An empty list gives an empty map. With duplicate ids, the last entry wins.
            for (h_2 skuDetails : skuDetailsList) {
                map.put(skuDetails.d(), skuDetails);
            }
            this.listener.onSkuDetails(map);
        }
    }
}
