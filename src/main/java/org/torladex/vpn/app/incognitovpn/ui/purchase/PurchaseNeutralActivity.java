package org.torladex.vpn.app.incognitovpn.ui.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import c.b.a.a.e_2;
import c.b.a.a.f_2;
import c.b.a.a.h_2;

import h.b.a.l;

import app.analytics.AnalyticsEvents;
import app.analytics.billing.BillingManager;
import app.analytics.billing.BillingManager2;
import net.vpn.client.app.main.billing.BillingManagerConfig;
import app.analytics.billing.PurchaseFlowTask;
import app.ui.purchaseresult.GooglePlayPurchaseCallback;
import app.ui.purchaseresult.PurchaseDetails;
import app.ui.util.LoadingDialog;
import app.hermes.HermesStorage;
import app.util.AppUtils;

import java.util.Map;

import org.torladex.vpn.app.incognitovpn.MainApplication;
import org.torladex.vpn.app.incognitovpn.R;

/**
 * Screen for buying one Google Play plan. The product can only be bought after its details arrive
 * in onSkuDetails.
 */
public class PurchaseNeutralActivity extends AppCompatActivity implements BillingManager2.Listener {
    public PurchaseDetails plan;

    public TextView priceText;
    public TextView renewalText;
    public TextView purchaseButton;
    public TextView creditCardButton;

    public h_2 pendingProduct;

    public BillingManager2 purchasePresenter;

    /**
     * The plan goes in as a Serializable under "plan". onCreate reads it back with the same key,
     * so the two must match.
     */
    public static void start3(Context context, PurchaseDetails plans) {
        Intent intent = new Intent(context, PurchaseNeutralActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("plan", plans);
        intent.putExtras(bundle);
        context.startActivity(intent);
        // purchase flow logging
        AnalyticsEvents.logPurchaseItemSelect("GooglePlay", plans.gplayId);
    }

    @Override
    public void onPurchases(Map<String, f_2> purchases) {
        // Purchases for other products, and any purchase whose a() is not 1, are ignored.
        f_2 purchase = purchases.get(plan.gplayId);
        if (purchase == null || purchase.a() != 1) {
            return;
        }
        // Only a matching purchase replaces the app-wide purchase map.
        MainApplication.purchases = purchases;

        // prompt loading dialog
        final LoadingDialog loadingDialog = new LoadingDialog(PurchaseNeutralActivity.this);
        // runOnUiThread lets the dialog be shown even when this callback arrives off the main
        // thread.
        runOnUiThread(loadingDialog::show);

        // do it in asynchronous thread
        new Thread(() -> {
            // refresh subscription
            HermesStorage hermes = HermesStorage.getInstance(PurchaseNeutralActivity.this);
            // Sign-in goes over the network, so it runs on a plain worker thread. The dialog is
            // handed to the callback, not dismissed here.
            AppUtils.signInByPurchase(hermes, purchase, new GooglePlayPurchaseCallback(PurchaseNeutralActivity.this, purchase, loadingDialog));
        }).start();
    }

    @Override
    public void onError(BillingManager2.FailureReason reason, e_2 responseCode) {
    }

    @Override
    public void onSetupFinished() {
    }

    @Override
    public void onSkuDetails(Map<String, h_2> skuDetails) {
        // If the plan's product id is missing from the details, nothing is launched and the
        // purchase button stays inert.
        h_2 targetProduct = skuDetails.get(plan.gplayId);
        if (targetProduct == null) {
            return;
        }
        // Cached so that later taps on the purchase button can launch the flow again without
        // another lookup.
        pendingProduct = targetProduct;
        BillingManager billingManager = purchasePresenter.manager;
        PurchaseFlowTask flowTask = new PurchaseFlowTask(billingManager, null, targetProduct, null);
        // If billing is not yet connected, the flow is queued until the connection is made.
        if (billingManager.connected) {
            flowTask.run();
        } else {
            billingManager.executeWhenConnected(flowTask);
        }

        // purchase flow logging
        AnalyticsEvents.logBeginCheckout(pendingProduct);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_neutral);

        plan = (PurchaseDetails) getIntent().getExtras().getSerializable("plan");

        // declare purchase presenter, it handles interaction with google play api
        purchasePresenter = new BillingManager2(this, BillingManagerConfig.DEFAULT, this);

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
                // Fields are checked in the order d, c, b and the first positive one is shown. A
                // parse failure or a null subtitle shows an empty period.
                l period = l.a(plan.subtitle);
                if (period.d > 0) {
                    pricePeriod = period.d + " Days";
                } else if (period.c > 0) {
                    pricePeriod = period.c + " Month";
                } else if (period.b > 0) {
                    pricePeriod = period.b + " Year";
                } else {
                    pricePeriod = "";
                }
            } else {
                pricePeriod = "";
            }
        } catch (Exception e) {
            pricePeriod = "";
        }
        priceText.setText(getString(R.string.plan_price_format, pricePeriod));

        String renewalPeriod = "";
        try {
            if (plan.price != null) {
                // Uses the same order as the price period. When nothing matches, the renewal
                // period stays an empty string.
                l period = l.a(plan.price);
                if (period.d > 0) {
                    renewalPeriod = period.d + "-day";
                } else if (period.c > 0) {
                    renewalPeriod = period.c + "-month";
                } else if (period.b > 0) {
                    renewalPeriod = period.b + "-year";
                }
            }
        } catch (Exception e) {
            // an unparsable period leaves the text empty
        }
        // The renewal note takes the period first and the plan currency second.
        renewalText.setText(getString(R.string.plan_renewal_note_format, renewalPeriod, plan.currency));

        // click listeners
        purchaseButton.setOnClickListener(this::onPurchaseClicked);
        creditCardButton.setOnClickListener(v1 -> startActivity(new Intent(PurchaseNeutralActivity.this, PurchaseCreditCardActivity.class)));
    }

    public void onPurchaseClicked(View view) {
        // This is a no-op until onSkuDetails has found the product.
        if (pendingProduct == null) {
            return;
        }
        // purchase product on google play
        BillingManager billingManager = purchasePresenter.manager;
        PurchaseFlowTask flowTask = new PurchaseFlowTask(billingManager, null, pendingProduct, null);
        if (billingManager.connected) {
            flowTask.run();
        } else {
            billingManager.executeWhenConnected(flowTask);
        }

        // purchase flow logging
        AnalyticsEvents.logBeginCheckout(pendingProduct);
    }
}
