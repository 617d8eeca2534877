/*
 * Shows the yearly and monthly subscription plans, derives per-month, per-year and savings figures
 * from billing SKU details, and routes a plan tap either to a neutral purchase screen or to a
 * sign-in based on an existing purchase. Prices come from the static MainApplication.serverMap and
 * configMap when both are set. Otherwise onCreate dims the container, shows a loading dialog and
 * asks BillingManager2 for SKU details and purchases, caching both in MainApplication once both
 * have arrived. bindPrices fills the buttons and the savings text, and stores plan details that
 * onClick later reads by SKU key.
 */
package org.torladex.vpn.app.incognitovpn.ui.purchase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsEvents;
import app.analytics.billing.BillingManager2;
import app.analytics.billing.SubscriptionSkus;
import app.ui.purchaseresult.FinishClickListener;
import app.ui.purchaseresult.PurchaseDetails;
import app.ui.purchaseresult.RestorePurchaseCallback;
import app.ui.util.LoadingDialog;
import app.hermes.HermesStorage;

import app.util.AppUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.torladex.vpn.app.incognitovpn.MainApplication;
import org.torladex.vpn.app.incognitovpn.R;

public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Keyed by SKU in storePlan; empty until bindPrices runs, so a tap before then passes null
     * plan details to restorePurchase.
     */
    public Map<String, PurchaseDetails> plans = new HashMap<>();
    public TextView savingsView;
    public TextView yearlyView;
    public TextView monthlyView;

    public ViewGroup container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        findViewById(R.id.close).setOnClickListener(this);

        TextView carousel = findViewById(R.id.carousel);


        savingsView = findViewById(R.id.savings);
        yearlyView = findViewById(R.id.btn_yearly);
        yearlyView.setOnClickListener(this);
        monthlyView = findViewById(R.id.btn_monthly);
        monthlyView.setOnClickListener(this);

        findViewById(R.id.giftcard).setOnClickListener(v -> RedeemGiftCardActivity.start(this));


        // Placeholder texts from resources stay until real prices are bound. With strike true,
        // setPriceText needs each one to contain a newline followed by a line that has a space.
        setPriceText(yearlyView, getResources().getString(R.string.plan_default_yearly), true);
        setPriceText(monthlyView, getResources().getString(R.string.plan_default_monthly), true);

        container = findViewById(R.id.container);

        // Both cached maps must be non-null to skip loading; a null in either forces a new billing
        // query.
        if (MainApplication.serverMap == null || MainApplication.configMap == null) {
            // The container stays at half opacity until fadeIn brings it back to 1.
            container.setAlpha(0.5f);
            LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            new BillingManager2(this, SubscriptionSkus.subscriptionIds, new PurchaseListener() {
                // These two fields join two independent callbacks. Whichever of onPurchases or
                // onSkuDetails arrives second finds the other field set and binds; the first one
                // only stores its map.
                private Map<String, SkuDetails> skuDetails;
                private Map<String, Purchase> purchases;

                @Override
                public void onPurchases(Map<String, Purchase> purchases) {
                    this.purchases = purchases;
                    if (skuDetails != null) {
                        // Binding touches views, so it runs on the UI thread. The maps are cached
                        // in MainApplication first, so later opens of this screen take the else
                        // branch.
                        runOnUiThread(() -> {
                            MainApplication.setServerMap(skuDetails);
                            MainApplication.setConfigMap(this.purchases);
                            bindPlans(PurchaseActivity.this, skuDetails, this.purchases);
                            PurchaseActivity.this.fadeIn(PurchaseActivity.this);
                            loadingDialog.dismiss();
                        });
                    }

                }

                @Override
                public void onSkuDetails(Map<String, SkuDetails> skuDetails) {
                    this.skuDetails = skuDetails;
                    // Same join as onPurchases, seen from the other side: this call binds only if
                    // the purchases have already arrived.
                    if (purchases != null) {
                        runOnUiThread(() -> {
                            MainApplication.setServerMap(this.skuDetails);
                            MainApplication.setConfigMap(this.purchases);
                            bindPlans(PurchaseActivity.this, this.skuDetails, this.purchases);
                            PurchaseActivity.this.fadeIn(PurchaseActivity.this);
                            loadingDialog.dismiss();
                        });
                    }
                }

                @Override
                public void onError(BillingManager2.FailureReason reason, BillingResult error) {
                    // On a billing failure the loading dialog is dismissed and an alert is
                    // offered; if building or showing the alert throws, the activity finishes
                    // instead.
                    runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        try {
                            new AlertDialog.Builder(PurchaseActivity.this)
                                    .setMessage("Network error, please try again.")
                                    .setPositiveButton("ok", new FinishClickListener(this))
                                    .create().show();
                        } catch (Exception e) {
                            finish();
                        }
                    });

                }
            });

        } else {
            // On the cached path, binding happens synchronously with no loading dialog or fade,
            // and the container keeps full opacity.
            bindPrices(MainApplication.serverMap, MainApplication.configMap);
        }
    }

    /**
     * The billing listener of this screen. The dialogs it opens finish purchaseActivity.
     */
    public class PurchaseListener extends BillingManager2.ListenerAdapter {
        public final PurchaseActivity purchaseActivity = PurchaseActivity.this;
    }

    /**
     * The intent carries no extras, so finish uses transition style 0; the source is logged after
     * the activity is started.
     */
    public static void startFromSource(Context context, String source) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        context.startActivity(intent);

        AnalyticsEvents.logPurchaseEnter(source);

    }

    /**
     * Animates the container's alpha up to 1 over 500 ms, which undoes the 0.5 set while loading.
     */
    public static void fadeIn(PurchaseActivity activity) {
        activity.container.animate().alpha(1f).setDuration(500);
    }

    public static void bindPlans(PurchaseActivity activity, Map<String, SkuDetails> serverMap, Map<String, Purchase> configMap) {

        activity.bindPrices(serverMap, configMap);

    }

    public final void bindPrices(Map<String, SkuDetails> serverMap, Map<String, Purchase> configMap) {

        // Both SKUs must be present in serverMap; a missing key gives null, and the calls on it
        // below throw.
        SkuDetails yearly=serverMap.get("vpn_subs_yearly");
        SkuDetails monthly=serverMap.get("vpn_subs_monthly");

        // The first character of getPrice() is reused as the currency sign in all derived prices.
        String sign=yearly.getPrice().substring(0,1);

        // Example: a yearly original price of 59990000 micros gives 59.99, and 59.99 / 12 = 4.999, so originMonth is
        // 5.00 (HALF_UP). A monthly one of 9990000 gives 9.99 × 12 = 119.88. setScale(2) has no
        // rounding mode, so it throws if the product has more than two decimals.
        BigDecimal yearPrice=new BigDecimal(yearly.getOriginalPriceAmountMicros()).divide(new BigDecimal(1000000));
        BigDecimal originMonth=yearPrice.divide(new BigDecimal(12),2, RoundingMode.HALF_UP);
        BigDecimal monthMonth=new BigDecimal(monthly.getOriginalPriceAmountMicros()).divide(new BigDecimal(1000000)).multiply(new BigDecimal(12)).setScale(2);

        // getPrice() is already formatted text with its currency and is shown as is.
        String yPrice=yearly.getPrice();
        String mPrice=monthly.getPrice();

        // With the worked prices and sign "$", title1 is "$5.00 per month\n$119.88 $59.99 per
        // year". The strike flag then crosses out "$119.88", the second line up to its first
        // space.
        String title1=String.format("%s%s per month\n%s %s per year",sign,originMonth.toString(),sign+monthMonth.toString(),yPrice);

        setPriceText(yearlyView,title1,true);

        // Gives "$9.99 per month\n$119.88 per year" for the example, with nothing crossed out.
        String title2=String.format("%s per month\n%s per year",mPrice,sign+monthMonth.toString());
        setPriceText(monthlyView,title2,false);


        // An owned SKU replaces its button's text with that price and a restore label, with no
        // strike; both buttons can be replaced.
        if(!configMap.isEmpty()){
            if(configMap.containsKey("vpn_subs_yearly")){
                String restoreText=String.format("%s per year\nRestore Purchases",yPrice);
                setPriceText(yearlyView,restoreText,false);
            }

            if(configMap.containsKey("vpn_subs_monthly")){
                String restoreText=String.format("%s per month\nRestore Purchases",mPrice);
                setPriceText(monthlyView,restoreText,false);
            }
        }


        // Example: 59.99 / 119.88 = 0.5004, which rounds to 0.50, and 1 - 0.50 = 0.50; times 100
        // that is 50.00, and setScale(0) gives 50. Because the ratio keeps two decimals, the
        // product always has a zero fraction, so setScale(0) needs no rounding mode. A monthMonth
        // of zero makes divide throw ArithmeticException.
        BigDecimal save=   BigDecimal.ONE
                .subtract(
                        yearPrice.divide(
                                monthMonth,2, RoundingMode.HALF_UP))
                .multiply(new BigDecimal(100))
                .setScale(0);

        // purchase_savings is formatted with the whole-number percentage as its string argument.
        savingsView.setText(String.format(getResources().getString(R.string.purchase_savings), save.toString()));

        // Stored after the texts are set, so onClick can find the plan details by SKU.
        storePlan(yearly);
        storePlan(monthly);

    }

    /**
     * Splits text at the first newline: the first line gets 21 dip semibold and the rest 14 dip
     * regular. With strike, the rest is crossed out from just after the newline up to the next
     * space. The text must contain a newline, because indexOf returns -1 otherwise and setSpan(0,
     * -1) throws. With strike, it must also have a space after the newline.
     */
    public final void setPriceText(TextView view, String text, boolean strike) {

        SpannableString spannableString = new SpannableString(text);

        int p1 = text.indexOf("\n");

        // The true flag makes 21 a dip size rather than pixels.
        spannableString.setSpan(new AbsoluteSizeSpan(21, true), 0, p1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TypefaceSpan("nunito_semi_bold"), 0, p1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new AbsoluteSizeSpan(14, true), p1 + 1, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TypefaceSpan("nunitoregular"), p1 + 1, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        if (strike) {
            int p2 = text.indexOf(" ", p1 + 1);
            spannableString.setSpan(new StrikethroughSpan(), p1 + 1, p2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        }

        view.setText(spannableString);

    }

    public final void storePlan(SkuDetails planDetails) {

        // Copies the SKU's period, free-trial period, formatted price and SKU into a new
        // PurchaseDetails.
        PurchaseDetails plan = new PurchaseDetails();
        plan.subtitle = planDetails.getSubscriptionPeriod();
        plan.price=planDetails.getFreeTrialPeriod();

        plan.currency = planDetails.getPrice();

        plan.title = planDetails.getSku();

        // The key is getSku(), which matches the "vpn_subs_monthly" and "vpn_subs_yearly" lookups
        // in onClick; a second call for the same SKU replaces the earlier entry.
        plans.put(plan.title, plan);

    }

    @Override
    public void finish() {
        super.finish();
        Intent intent = getIntent();
        // The exit transition comes from the "animation_style" extra; it is 0 when the extra or
        // the intent is missing.
        AppUtils.applyTransition(this, intent != null ? intent.getIntExtra("animation_style", 0) : 0);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close: {
                finish();
                break;
            }
            case R.id.btn_monthly: {
                // Reads the cached purchase for the tapped plan from MainApplication.configMap,
                // which bindPrices' callers fill before the buttons show real prices.
                Purchase purchase = MainApplication.configMap.get("vpn_subs_monthly");
                restorePurchase(purchase, plans.get("vpn_subs_monthly"));
                break;
            }
            case R.id.btn_yearly: {
                Purchase purchase = MainApplication.configMap.get("vpn_subs_yearly");
                restorePurchase(purchase, plans.get("vpn_subs_yearly"));
                break;
            }
        }
    }


    /**
     * With no purchase, this opens the neutral purchase screen with the plan details, using a
     * blank PurchaseDetails if none was stored. With a purchase, it logs it, shows a loading
     * dialog and signs in on a new thread, handing the dialog and the purchase to
     * RestorePurchaseCallback.
     */
    public final void restorePurchase(Purchase purchase, PurchaseDetails planDetails) {
        if (purchase == null) {

            if (planDetails == null) {
                planDetails = new PurchaseDetails();
            }

            PurchaseNeutralActivity.start(this, planDetails);

        } else {
            // Only the first SKU of the purchase is logged; an empty SKU list would make get(0)
            // throw.
            AnalyticsEvents.logPurchaseItemSelect("RestorePurchase-GooglePlay", purchase.getSkus().get(0));
            LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            new Thread(() -> {
                HermesStorage storage = HermesStorage.getInstance(PurchaseActivity.this);

                AppUtils.signInByPurchase(storage, purchase, new RestorePurchaseCallback(PurchaseActivity.this, loadingDialog, purchase));

            }).start();

        }
    }
}
