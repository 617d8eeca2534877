/*
 * Adapts a SkuDetailsResponseListener so that BillingManager.notifyListener makes the call,
 * passing the billing result and the SKU details list to the delegate unchanged.
 */
package app.analytics.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public final class ListenerWrapper implements SkuDetailsResponseListener {
    public final SkuDetailsResponseListener delegate;

    public ListenerWrapper(SkuDetailsResponseListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSkuDetailsResponse(BillingResult result, List list) {
        BillingManager.notifyListener(delegate, result, list);
    }
}
