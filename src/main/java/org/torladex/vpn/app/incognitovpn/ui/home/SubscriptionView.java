/*
 * Inflates the subscription_view layout into itself from every constructor and looks up its title,
 * product and details text views; nothing is bound to them here.
 */
package org.torladex.vpn.app.incognitovpn.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.torladex.vpn.app.incognitovpn.R;

public class SubscriptionView extends ConstraintLayout {

    public SubscriptionView(Context context) {
        super(context);
        initView(context);
    }

    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated layout is attached to this view, so the findViewById calls below search its
        // children.
        inflater.inflate(R.layout.subscription_view, this, true);

        TextView titleView = findViewById(R.id.titleView);
        TextView productView = findViewById(R.id.productView);
        TextView detailsView = findViewById(R.id.detailsView);
    }
}
