/*
 * Shows one subscription plan passed in by start and buys it through the Play billing library.
 * onCreate reads the plan, creates a BillingManager2 that reports back to this activity, and fills
 * the price and renewal texts by parsing plan fields as ISO-8601 periods. When product details
 * arrive, onSkuDetails keeps the one keyed by plan.title in pendingProduct and launches the
 * purchase flow at once. The purchase button relaunches that flow from pendingProduct. A completed
 * purchase under the same key reaches onPurchases, which signs the user in on a background thread
 * behind a loading dialog.
 */
package org.torladex.vpn.app.incognitovpn.ui.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.threeten.bp.Period;

import app.analytics.AnalyticsEvents;
import app.analytics.billing.BillingManager;
import app.analytics.billing.BillingManager2;
import app.analytics.billing.PurchaseFlowTask;
import app.analytics.billing.SubscriptionSkus;
import app.ui.purchaseresult.GooglePlayPurchaseCallback;
import app.ui.purchaseresult.PurchaseDetails;
import app.ui.util.LoadingDialog;
import app.hermes.HermesStorage;
import app.util.AppUtils;

import java.util.Map;

import org.torladex.vpn.app.incognitovpn.MainApplication;
import org.torladex.vpn.app.incognitovpn.R;

public class PurchaseNeutralActivity extends AppCompatActivity implements BillingManager2.Listener {
    public PurchaseDetails plan;

    public TextView priceText;
    public TextView renewalText;
    public TextView purchaseButton;
    public TextView creditCardButton;

    public SkuDetails pendingProduct;

    public BillingManager2 purchasePresenter;

    /**
     * Puts the plan under the "plan" extra, which onCreate reads back. The item-select event is
     * logged with plan.title after the activity is requested.
     */
    public static void start(Context context, PurchaseDetails plan) {
        Intent intent = new Intent(context, PurchaseNeutralActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("plan", plan);
        intent.putExtras(bundle);
        context.startActivity(intent);
        // purchase flow logging
        AnalyticsEvents.logPurchaseItemSelect("GooglePlay", plan.title);
    }

    /**
     * Once the purchase passes the check, the whole map is published to MainApplication.purchases.
     * The dialog is shown through runOnUiThread, so this works whichever thread delivers the
     * callback. Sign-in runs on a new thread, and the dialog is handed to
     * GooglePlayPurchaseCallback rather than dismissed here.
     */
    @Override
    public void onPurchases(Map<String, Purchase> purchases) {
        // Purchases for other products, and any purchase that is not PURCHASED (1), are ignored.
        Purchase purchase = purchases.get(plan.title);
        if (purchase == null || purchase.getPurchaseState() != 1) {
            return;
        }
        MainApplication.purchases = purchases;

        // prompt loading dialog
        final LoadingDialog loadingDialog = new LoadingDialog(PurchaseNeutralActivity.this);
        runOnUiThread(loadingDialog::show);

        // do it in asynchronous thread
        new Thread(() -> {
            // refresh subscription
            HermesStorage hermes = HermesStorage.getInstance(PurchaseNeutralActivity.this);
            AppUtils.signInByPurchase(hermes, purchase, new GooglePlayPurchaseCallback(PurchaseNeutralActivity.this, purchase, loadingDialog));
        }).start();
    }

    @Override
    public void onError(BillingManager2.FailureReason reason, BillingResult responseCode) {
    }

    @Override
    public void onSetupFinished() {
    }

    /**
     * Details are matched by plan.title, the same key onPurchases uses. A map without that key
     * leaves pendingProduct null, so the purchase button does nothing. When the key is found, the
     * flow runs directly if the billing client reports connected; otherwise the task is handed to
     * startConnection.
     */
    @Override
    public void onSkuDetails(Map<String, SkuDetails> skuDetails) {
        SkuDetails targetProduct = skuDetails.get(plan.title);
        if (targetProduct == null) {
            return;
        }
        pendingProduct = targetProduct;
        BillingManager billingManager = purchasePresenter.billingClient;
        PurchaseFlowTask flowTask = new PurchaseFlowTask(billingManager, null, targetProduct, null);
        if (billingManager.connected) {
            flowTask.run();
        } else {
            billingManager.startConnection(flowTask);
        }

        // purchase flow logging
        AnalyticsEvents.logBeginCheckout(pendingProduct);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_neutral);

        // Expects the "plan" extra that start puts in the intent. The subtitle, price and currency
        // fields read below all come from this object.
        plan = (PurchaseDetails) getIntent().getExtras().getSerializable("plan");

        // declare purchase presenter, it handles interaction with google play api
        purchasePresenter = new BillingManager2(this, SubscriptionSkus.subscriptionIds, this);

        // bind view
        priceText = findViewById(R.id.priceText);
        renewalText = findViewById(R.id.renewalText);
        purchaseButton = findViewById(R.id.purchaseButton);
        creditCardButton = findViewById(R.id.creditCardButton);
        TextView backButton = findViewById(R.id.settleTermsButton);

        // display plan information
        String pricePeriod;
        try {
            if (plan.subtitle != null) {
                // Fields are checked in the order days, months, years and the first positive one is shown. A
                // parse failure or a null subtitle shows an empty period.
                Period period = Period.parse(plan.subtitle);
                if (period.getDays() > 0) {
                    pricePeriod = period.getDays() + " Days";
                } else if (period.getMonths() > 0) {
                    pricePeriod = period.getMonths() + " Month";
                } else if (period.getYears() > 0) {
                    pricePeriod = period.getYears() + " Year";
                } else {
                    pricePeriod = "";
                }
            } else {
                pricePeriod = "";
            }
        } catch (Exception e) {
            pricePeriod = "";
        }
        // Example: a subtitle of "P1M" has zero days and one month, so plan_price_format gets "1
        // Month". "P7D" gives "7 Days".
        priceText.setText(getString(R.string.plan_price_format, pricePeriod));

        // Uses the same day, month, year order as the price text, but with hyphenated singular
        // units, so "P1Y" becomes "1-year". The empty default stays when price is null or
        // unparsable, and plan.currency is the second format argument.
        String renewalPeriod = "";
        try {
            if (plan.price != null) {
                Period period = Period.parse(plan.price);
                if (period.getDays() > 0) {
                    renewalPeriod = period.getDays() + "-day";
                } else if (period.getMonths() > 0) {
                    renewalPeriod = period.getMonths() + "-month";
                } else if (period.getYears() > 0) {
                    renewalPeriod = period.getYears() + "-year";
                }
            }
        } catch (Exception e) {
            // an unparsable period leaves the text empty
        }
        renewalText.setText(getString(R.string.plan_renewal_note_format, renewalPeriod, plan.currency));

        // click listeners
        purchaseButton.setOnClickListener(this::onPurchaseClicked);
        // The card option leaves Play billing and opens PurchaseCreditCardActivity without passing
        // the plan.
        creditCardButton.setOnClickListener(v1 -> startActivity(new Intent(PurchaseNeutralActivity.this, PurchaseCreditCardActivity.class)));
    }

    /**
     * A second tap launches a fresh flow for the same product and logs another checkout.
     */
    public void onPurchaseClicked(View view) {
        if (pendingProduct == null) {
            return;
        }
        // purchase product on google play
        BillingManager billingManager = purchasePresenter.billingClient;
        PurchaseFlowTask flowTask = new PurchaseFlowTask(billingManager, null, pendingProduct, null);
        if (billingManager.connected) {
            flowTask.run();
        } else {
            billingManager.startConnection(flowTask);
        }

        // purchase flow logging
        AnalyticsEvents.logBeginCheckout(pendingProduct);
    }
}
