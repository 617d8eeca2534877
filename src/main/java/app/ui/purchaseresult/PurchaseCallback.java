/*
 * Outcome contract for purchase, restore and redemption flows: exactly one of onSuccess or onError
 * is expected.
 */
package app.ui.purchaseresult;

import app.model.Subscription;

public interface PurchaseCallback {

    void onSuccess(Subscription sub);

    void onError(String reason, Exception e);
}
