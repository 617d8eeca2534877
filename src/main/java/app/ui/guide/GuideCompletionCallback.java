/*
 * Purchase callback for the guide screen. Both outcomes run on the UI thread: success finishes the
 * guide, and an error dismisses the loading dialog and shows a retry message.
 */
package app.ui.guide;

import app.model.Subscription;
import app.ui.purchaseresult.PurchaseCallback;
import app.ui.util.LoadingDialog;
import app.util.AppUtils;

import org.torladex.vpn.app.incognitovpn.HomeActivity;
import org.torladex.vpn.app.incognitovpn.ui.guide.GuideActivity;

public class GuideCompletionCallback implements PurchaseCallback {

    public final GuideActivity activity;
    public final LoadingDialog finishAction;

    public GuideCompletionCallback(GuideActivity activity, LoadingDialog finishAction) {
        this.activity = activity;
        this.finishAction = finishAction;
    }
 
    @Override
    public void onSuccess(Subscription subscription) {
        activity.runOnUiThread(() -> finishGuide(finishAction));
    }

    @Override
    public void onError(String error, Exception exc) {
        activity.runOnUiThread(() -> {
            finishAction.dismiss();
            AppUtils.showSnackbar(activity, "Network error, please try again.");
        });
    }

    /**
     * Marks the guide as skipped, opens the VPN permission flow, finishes the activity and only
     * then dismisses the dialog.
     */
    public void finishGuide(LoadingDialog finishAction) {
        GuideActivity.skip(activity);
        HomeActivity.openVpnPermission(activity);
        activity.finish();
        finishAction.dismiss();
    }
}
