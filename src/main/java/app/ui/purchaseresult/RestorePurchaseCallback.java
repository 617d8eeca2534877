/*
 * Handles the result of restoring an earlier Google Play purchase on the purchase screen. All work
 * runs on the UI thread. On success it opens the VPN permission flow, finishes the activity,
 * dismisses the loading dialog and logs a "RestorePurchase-GooglePlay" success under the
 * purchase's first SKU. On failure it dismisses the dialog and shows a network-error snackbar,
 * leaving the screen open for another attempt.
 */
package app.ui.purchaseresult;

import com.android.billingclient.api.Purchase;

import app.analytics.AnalyticsEvents;
import app.ui.util.LoadingDialog;
import app.model.Subscription;
import app.util.AppUtils;

import org.torladex.vpn.app.incognitovpn.HomeActivity;
import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseActivity;

public class RestorePurchaseCallback implements PurchaseCallback {
    public final LoadingDialog callback;
    public final PurchaseActivity activity;
    public final Purchase purchase;

    public RestorePurchaseCallback(PurchaseActivity activity, LoadingDialog callback, Purchase purchase) {
        this.activity = activity;
        this.callback = callback;
        this.purchase = purchase;
    }

    @Override
    public void onSuccess(Subscription sub) {
        PurchaseActivity activity = this.activity;
        LoadingDialog dialog = this.callback;
        Purchase purchase = this.purchase;
        this.activity.runOnUiThread(() -> {
            HomeActivity.openVpnPermission(activity);
            activity.finish();
            dialog.dismiss();
            // Requires the restored purchase to carry at least one SKU, as get(0) throws on an
            // empty list.
            AnalyticsEvents.logPurchaseItemSucceed("RestorePurchase-GooglePlay", purchase.getSkus().get(0));
        });
    }

    @Override
    public void onError(String message, Exception ex) {
        PurchaseActivity activity = this.activity;
        LoadingDialog dialog = this.callback;
        this.activity.runOnUiThread(() -> {
            dialog.dismiss();
            AppUtils.showSnackbar(activity, "Network error, please try again.");
        });
    }
}
