/*
 * Dialog button handler that finishes the purchase activity held by the given PurchaseListener,
 * whatever button index is passed.
 */
package app.ui.purchaseresult;

import android.content.DialogInterface;

import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseActivity;

public class FinishClickListener implements DialogInterface.OnClickListener {
    public final PurchaseActivity.PurchaseListener activity;

    public FinishClickListener(PurchaseActivity.PurchaseListener activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.purchaseActivity.finish();
    }
}
