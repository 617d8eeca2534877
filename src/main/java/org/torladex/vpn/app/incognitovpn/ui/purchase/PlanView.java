/*
 * Frame that inflates view_plan into itself and holds one PurchaseDetails object, which getPlan
 * returns. getDefaultCurrencySymbol gives the default locale's currency symbol with a fallback,
 * and getPurchase returns null.
 */
package org.torladex.vpn.app.incognitovpn.ui.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.purchaseresult.PurchaseDetails;

import com.android.billingclient.api.Purchase;

import java.util.Currency;
import java.util.Locale;

import org.torladex.vpn.app.incognitovpn.R;

public class PlanView extends FrameLayout {
    /**
     * Created empty by initViews for each instance; getPlan hands out this same object, so a
     * caller's changes appear in later getPlan calls.
     */
    public PurchaseDetails plan;
    public PlanView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public PlanView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PlanView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    public final void initViews(Context context){

        // Passing this as the root attaches the inflated views to this frame before the
        // findViewById lookups below.
        View.inflate(context,R.layout.view_plan,this);
        View v= findViewById(R.id.plan_switch);
        TextView title=findViewById(R.id.plan_title);
        TextView subtitle=findViewById(R.id.plan_subtitle);
        TextView price=findViewById(R.id.plan_price);
        TextView currency=findViewById(R.id.plan_currency);
        TextView period=findViewById(R.id.plan_period);
        TextView freetrial=findViewById(R.id.plan_freetrial);

        plan=new PurchaseDetails();
    }

    public PurchaseDetails getPlan() {
        return plan;
    }

    private String getDefaultCurrencySymbol(){
        try {
            // Currency.getInstance throws for a locale without a supported country, for example a
            // language-only locale; the catch then returns "$".
            Currency currency=Currency.getInstance(Locale.getDefault());
            return currency.getSymbol();
        }catch (Exception e){
            return "$";
        }
    }

    @Nullable
    public Purchase getPurchase() {
        // Always returns null.
        return null;
    }
}
