/*
 * Handles the server's verdict on a Google Play billing purchase for the neutral purchase screen.
 * On success it logs the purchase with the activity's pending product on the calling thread. It
 * then opens the VPN permission flow on the UI thread, finishes the activity, dismisses the
 * loading dialog and logs a success under the purchase's first SKU. On failure it dismisses the
 * dialog and shows a network-error snackbar, leaving the screen open.
 */
package app.ui.purchaseresult;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;

import app.analytics.AnalyticsEvents;
import app.ui.util.LoadingDialog;
import app.model.Subscription;
import app.util.AppUtils;

import org.torladex.vpn.app.incognitovpn.HomeActivity;
import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseNeutralActivity;

public class GooglePlayPurchaseCallback implements PurchaseCallback {
    public final Purchase purchase;
    public final LoadingDialog callback;
    public final PurchaseNeutralActivity activity;

    public GooglePlayPurchaseCallback(@NonNull PurchaseNeutralActivity activity, @NonNull Purchase purchase, @NonNull LoadingDialog callback) {
        this.activity = activity;
        this.purchase = purchase;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Subscription sub) {
        AnalyticsEvents.logPurchase(activity, purchase,
                activity.pendingProduct);
        activity.runOnUiThread(() -> {
            HomeActivity.openVpnPermission(activity);
            activity.finish();
            callback.dismiss();
            AnalyticsEvents.logPurchaseItemSucceed(
                    "GooglePlay",
                    purchase.getSkus().get(0)
            );
        });
    }

    @Override
    public void onError(String error, Exception ex){
        activity.runOnUiThread(() -> {
            callback.dismiss();
            AppUtils.showSnackbar(activity, "Network error, please try again.");
        });
    }
}
