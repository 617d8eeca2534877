/*
 * Robolectric tests for the purchase screens. PurchaseActivity prices the plans from
 * MainApplication's static serverMap, which holds store product details, and configMap, which
 * holds owned purchases. When those maps are not already filled, it fills them from the store that
 * StartApp installs. A plan click hands a PurchaseDetails extra to PurchaseNeutralActivity, which
 * waits for that plan's product before it can buy. The gift card screen formats, checks and
 * submits codes. Because both maps are static, every test starts and ends with them cleared.
 */
package org.torladex.vpn.app.incognitovpn.ui.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.ui.purchaseresult.PurchaseDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.torladex.vpn.app.incognitovpn.MainApplication;
import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.StartApp;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {

    /**
     * Runs both before and after each test because the maps live in static fields. A map left
     * behind by one test would be read at once by the next screen, as
     * cachedMapsWithAnOwnedPlanShowItsRestorePrompt shows.
     */
    @Before
    @After
    public void clearCache() {
        MainApplication.setServerMap(null);
        MainApplication.setConfigMap(null);
    }

    /**
     * Runs only what is already queued on the main looper, so work on other threads needs await.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, as time passes on the main looper and the billing library's threads, until done holds. */
    private static void await(BooleanSupplier done) {
        // Stops after at most 100 rounds of 50 ms, about five seconds. On timeout it returns
        // quietly, so the assertion that follows is what reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption fails the test rather than letting it go on with a half-finished
                // wait.
                throw new AssertionError(e);
            }
        }
    }

    /** A subscription's store details: its id and price, a yearly period and a three-day free trial. */
    private static SkuDetails sku(String id, String price, long micros) throws Exception {
        // The id and price are spliced into the JSON unescaped, so they must not contain quotes.
        // micros is the price in millionths, so 59990000 means 59.99.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"subscriptionPeriod\":\"P1Y\",\"freeTrialPeriod\":\"P3D\"}");
    }

    /**
     * The fields are reused: title carries the product id, subtitle the subscription period, price
     * the trial period and currency the renewal price text. For example, "P1Y" and "P3D" become
     * "Subscription for 1 Year" and "3-day".
     */
    private static PurchaseDetails plan(String id, String period, String trial) {
        PurchaseDetails plan = new PurchaseDetails();
        plan.title = id;
        plan.subtitle = period;
        plan.price = trial;
        plan.currency = "$59.99";
        return plan;
    }

    private static PurchaseNeutralActivity openNeutral(PurchaseDetails plan) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseNeutralActivity.class);
        // PurchaseNeutralActivity reads its plan from the "plan" extra.
        intent.putExtra("plan", plan);
        PurchaseNeutralActivity activity = Robolectric.buildActivity(PurchaseNeutralActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper before the caller inspects the views.
        idle();
        return activity;
    }

    @Test
    public void withoutAStoreTheScreenEndsInTheNetworkErrorDialog() {
        // No store is installed, so loading fails. The dialog appears, serverMap stays null, and
        // the positive button finishes the screen.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network error, please try again.", shadowOf(dialog).getMessage().toString());
        assertNull(MainApplication.serverMap);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theStoreStandInPricesThePlansAndABuyEndsUnpaid() {
        // The store must be installed on the application before the activity is built, since
        // loading starts during setup.
        StartApp.installStore(RuntimeEnvironment.getApplication());
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        await(() -> MainApplication.serverMap != null);

        // Derived values: 59.99 / 12 gives $5.00 per month, and the struck price 9.99 × 12 gives
        // $119.88.
        assertEquals("$5.00 per month\n$119.88 $59.99 per year", activity.yearlyView.getText().toString());
        assertEquals("$9.99 per month\n$119.88 per year", activity.monthlyView.getText().toString());
        // 59.99 against 119.88 is a 50.04% saving, shown as 50.
        assertEquals("SAVE 50%", activity.savingsView.getText().toString());
        activity.findViewById(R.id.giftcard).performClick();
        assertEquals(RedeemGiftCardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.yearlyView.performClick();
        // The intent started by the yearly click is replayed to build the next screen, so the plan
        // travels exactly as the app sent it.
        PurchaseNeutralActivity neutral = Robolectric.buildActivity(PurchaseNeutralActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Subscription for 1 Year", neutral.priceText.getText().toString());
        assertEquals("After the 3-day free trial the subscription renews automatically at $59.99. Cancel anytime in Google Play.",
                neutral.renewalText.getText().toString());

        // The plan's product arrives, its buy flow is launched, and the store's USER_CANCELED comes back.
        await(() -> ShadowLog.getLogsForTag("g").stream().anyMatch(log -> log.msg.contains("user cancelled")));
        // After a cancelled buy, the product stays pending and the screen stays open, so the user
        // can try again.
        assertEquals("vpn_subs_yearly", neutral.pendingProduct.getSku());
        assertFalse(neutral.isFinishing());
    }

    @Test
    public void anOwnedPlanWhoseSignatureFailsIsNotRestored() {
        // The owned purchase carries a signature that does not verify.
        StartApp.installStore(RuntimeEnvironment.getApplication()).own("vpn_subs_monthly", "{\"productId\":\"vpn_subs_monthly\",\"purchaseToken\":\"t\"}", "c2ln");
        Robolectric.buildActivity(PurchaseActivity.class).setup();
        await(() -> MainApplication.configMap != null);

        // configMap becomes empty rather than staying null: loading finished, but nothing was
        // restored.
        assertTrue(MainApplication.configMap.isEmpty());
    }

    @Test
    public void cachedMapsWithAnOwnedPlanShowItsRestorePrompt() throws Exception {
        Map<String, SkuDetails> skus = new HashMap<>();
        skus.put("vpn_subs_yearly", sku("vpn_subs_yearly", "$59.99", 59990000));
        skus.put("vpn_subs_monthly", sku("vpn_subs_monthly", "$9.99", 9990000));
        Map<String, Purchase> owned = new HashMap<>();
        owned.put("vpn_subs_monthly", new Purchase("{\"productId\":\"vpn_subs_monthly\"}", "sig"));
        // Both maps are filled before the activity exists, so no store is needed.
        MainApplication.setServerMap(skus);
        MainApplication.setConfigMap(owned);

        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();

        // No idle or await is needed: the cached maps are read during setup, and an owned plan
        // swaps its price line for the restore label.
        assertEquals("$9.99 per month\nRestore Purchases", activity.monthlyView.getText().toString());
    }

    @Test
    public void neutralScreenWaitsForItsProduct() throws Exception {
        PurchaseNeutralActivity activity = openNeutral(plan("vpn_subs_yearly", "P1Y", "P3D"));

        // Nothing to buy until the plan's own product arrives.
        activity.purchaseButton.performClick();
        // Details for a different product are ignored: pendingProduct stays null until the plan's
        // own id appears in the map.
        Map<String, SkuDetails> details = new HashMap<>();
        details.put("vpn_subs_monthly", sku("vpn_subs_monthly", "$9.99", 9990000));
        activity.onSkuDetails(details);
        assertNull(activity.pendingProduct);
        details.put("vpn_subs_yearly", sku("vpn_subs_yearly", "$59.99", 59990000));
        activity.onSkuDetails(details);
        idle();
        assertEquals("vpn_subs_yearly", activity.pendingProduct.getSku());

        // The card path runs through two screens: PurchaseCreditCardActivity, whose next button
        // leads on to PurchaseReferralActivity.
        activity.creditCardButton.performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseCreditCardActivity.class.getName(), card.getComponent().getClassName());
        PurchaseCreditCardActivity cardActivity = Robolectric.buildActivity(PurchaseCreditCardActivity.class, card).setup().get();
        cardActivity.findViewById(R.id.btn_next).performClick();
        assertEquals(PurchaseReferralActivity.class.getName(),
                shadowOf(cardActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void periodsShowDaysFirstAndNothingWhenUnparsable() {
        // "P1M2D" has both months and days. Days are taken first, giving "2 Days". The trial
        // "soon" cannot be parsed, so it leaves an empty gap and the renewal text has a double
        // space.
        PurchaseNeutralActivity activity = openNeutral(plan("vpn_subs_monthly", "P1M2D", "soon"));

        assertEquals("Subscription for 2 Days", activity.priceText.getText().toString());
        assertTrue(activity.renewalText.getText().toString().startsWith("After the  free trial"));
    }

    @Test
    public void giftCardFormatsRejectsEmptyAndShowsARefusedCode() {
        RedeemGiftCardActivity activity = Robolectric.buildActivity(RedeemGiftCardActivity.class).setup().get();
        TextView error = activity.errorText;

        // An empty code shows the error without submitting anything.
        activity.redeemButton.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());

        activity.codeInput.setText("ab-cd12 34e");
        // Non-alphanumerics are dropped and letters uppercased, giving "ABCD1234E", which is then
        // grouped in fours with dashes.
        assertEquals("ABCD-1234-E", activity.codeInput.getText().toString());
        // Editing the code hides a shown error.
        assertEquals(View.GONE, error.getVisibility());

        activity.redeemButton.performClick();
        // The refusal comes back asynchronously. It shows the error again and leaves the screen
        // open.
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
