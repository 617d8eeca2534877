/*
 * Captures the arguments of BillingManager.launchPurchaseFlow so the launch can be passed around
 * as a Runnable and run later. run forwards oldSku, skuDetails and replacementSku unchanged, and
 * the flow opens on the manager's stored activity.
 */
package app.analytics.billing;

import com.android.billingclient.api.SkuDetails;

public final class PurchaseFlowTask implements Runnable {
    public final BillingManager billingManager;
    public final String oldSku;
    public final SkuDetails skuDetails;
    public final String replacementSku;

    public PurchaseFlowTask(BillingManager billingManager, String oldSku, SkuDetails skuDetails, String replacementSku) {
        this.billingManager = billingManager;
        this.oldSku = oldSku;
        this.skuDetails = skuDetails;
        this.replacementSku = replacementSku;
    }

    @Override
    public final void run() {
        this.billingManager.launchPurchaseFlow(oldSku, skuDetails, replacementSku);
    }
}
