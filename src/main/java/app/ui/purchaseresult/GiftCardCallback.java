/*
 * Handles the result of a gift-card redemption for the redeem screen. Both outcomes run their view
 * work through runOnUiThread. On success it opens the VPN permission flow, finishes the activity,
 * dismisses the loading dialog and logs a "GiftCard" success. On failure it shows the error text
 * and dismisses the dialog, leaving the activity open for another try.
 */
package app.ui.purchaseresult;

import android.view.View;

import app.analytics.AnalyticsEvents;
import app.ui.util.LoadingDialog;
import app.model.Subscription;

import org.torladex.vpn.app.incognitovpn.HomeActivity;
import org.torladex.vpn.app.incognitovpn.ui.purchase.RedeemGiftCardActivity;

public class GiftCardCallback implements PurchaseCallback {
    public final RedeemGiftCardActivity activity;
    public final LoadingDialog callback;

    public GiftCardCallback(RedeemGiftCardActivity activity, LoadingDialog callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Subscription sub) {
        RedeemGiftCardActivity activity = this.activity;
        LoadingDialog dialog = this.callback;
        activity.runOnUiThread(() -> {
            this.finishRedeem(dialog);
        });
    }

    @Override
    public void onError(String reason, Exception e) {
        RedeemGiftCardActivity activity = this.activity;
        LoadingDialog dialog = this.callback;
        activity.runOnUiThread(() -> {
            View redeemLayout = RedeemGiftCardActivity.getErrorText(this.activity);
            redeemLayout.setVisibility(View.VISIBLE);
            dialog.dismiss();
        });
    }

    public void finishRedeem(LoadingDialog callback) {
        // The permission flow is started from the activity before it finishes.
        HomeActivity.openVpnPermission(activity);
        activity.finish();
        callback.dismiss();
        AnalyticsEvents.logPurchaseItemSucceed("GiftCard", "");
    }
}
