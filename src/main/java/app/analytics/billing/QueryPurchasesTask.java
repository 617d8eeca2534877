/*
 * A Runnable that calls queryPurchases2 on the given manager when run.
 */
package app.analytics.billing;

public final class QueryPurchasesTask implements Runnable {
    public final BillingManager billingManager;

    public QueryPurchasesTask(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void run() {
        billingManager.queryPurchases2();
    }
}
