/*
 * Checks two parts of AnalyticsEvents under Robolectric. The first test checks that a
 * purchase-enter event logged through it reaches Firebase measurement, as seen by a listener
 * registered on AppMeasurementSdk. The second test checks that the bundle and map builders turn
 * Play Billing product and purchase JSON into the fields analytics reports. Only the first test
 * needs network permissions granted and the main looper clock advanced before logging. The second
 * builds data only, and the two tests share no state.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

    @Test
    public void eventReachesFirebaseAnalytics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the clock moves, so the recheck described below sees
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        // Measurement rechecks its permissions when more than a second has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A copy-on-write list is used because the listener adds from the analytics worker thread
        // while this thread reads it in the loop. Each entry joins the event name and its "from"
        // parameter, for example "purchase_enter:Test".
        List<String> events = new CopyOnWriteArrayList<>();
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener(
                (origin, name, params, timestamp) -> events.add(name + ":" + params.getString("from")));

        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("test"));
        AnalyticsEvents.logPurchaseEnter("Test");

        // Analytics logs on its own worker thread.
        for (int i = 0; i < 600 && !events.contains("purchase_enter:Test"); i++) {
            // Each pass drains the main looper so work posted back to it runs. The loop gives up
            // after 600 passes of 100 ms, about a minute.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The list itself is the failure message, so a miss shows which events did arrive.
        assertTrue(events.toString(), events.contains("purchase_enter:Test"));
    }

    @Test
    public void purchaseEventsFloorThePriceAndMapThePurchaseState() throws Exception {
        // 49999999 micros is 49.999999. The expected 49.99 shows the price is cut to cents, where
        // rounding would give 50.00.
        SkuDetails product = new SkuDetails("{\"productId\":\"vpn_subs_yearly\",\"type\":\"subs\",\"title\":\"Yearly\","
                + "\"price\":\"$49.99\",\"price_amount_micros\":49999999,\"price_currency_code\":\"USD\"}");
        // The asserts below expect purchaseState 4 to map to "pending" and 0 to "purchased".
        Purchase pending = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"vpn_subs_yearly\",\"purchaseState\":4}", "sig");
        Purchase purchased = new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"vpn_subs_yearly\",\"purchaseState\":0}", "sig");

        // With a null purchase, the bundle carries price, currency and item id but no state key.
        Bundle checkout = AnalyticsEvents.buildPurchaseBundle(product, null);
        assertEquals(49.99, checkout.getDouble("price"), 0);
        assertEquals("USD", checkout.getString("currency"));
        assertEquals("vpn_subs_yearly", checkout.getString("item_id"));
        assertFalse(checkout.containsKey("state"));

        // With a purchase, the state, the orderId as transaction_id and the price as value are
        // added.
        Bundle bundle = AnalyticsEvents.buildPurchaseBundle(product, pending);
        assertEquals("pending", bundle.getString("state"));
        assertEquals("GPA.1", bundle.getString("transaction_id"));
        assertEquals(49.99, bundle.getDouble("value"), 0);

        // The map form uses af_ keys and puts the product title in af_content_type. The revenue
        // must equal the Double 49.99 as an object.
        Map<String, Object> params = AnalyticsEvents.buildPurchaseParams(product, purchased);
        assertEquals("purchased", params.get("state"));
        assertEquals(49.99, params.get("af_revenue"));
        assertEquals("GPA.2", params.get("af_order_id"));
        assertEquals("Yearly", params.get("af_content_type"));
    }
}
