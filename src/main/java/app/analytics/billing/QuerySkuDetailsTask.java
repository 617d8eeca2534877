/*
 * Holds a SKU list, a SKU type and a response listener, and passes them to
 * BillingManager.querySkuDetails when run. The list is copied only at that point, so changes made
 * to it before run are included in the query.
 */
package app.analytics.billing;

import java.util.List;

public final class QuerySkuDetailsTask implements Runnable {
    public final BillingManager billingManager;
    public final List<String> skus;
    public final String skuType;
    public final com.android.billingclient.api.SkuDetailsResponseListener listener;

    public QuerySkuDetailsTask(BillingManager billingManager, List<String> skus, String skuType, com.android.billingclient.api.SkuDetailsResponseListener listener) {
        this.billingManager = billingManager;
        this.skus = skus;
        this.skuType = skuType;
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.billingManager.querySkuDetails(skus, skuType, listener);
    }
}
