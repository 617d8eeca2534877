/*
 * Reports user and VPN events to two analytics sinks: Firebase Analytics through
 * MainApplication.analytics, and AppsFlyer. Most methods send the same keys twice, once as a
 * Bundle and once as a map. Each log and track method catches exceptions inside its body. Most
 * record them to Crashlytics, while logConnectionDuration drops them. Checkout and purchase events
 * get their fields from buildPurchaseBundle and buildPurchaseParams, which floor the price the
 * same way. lastReportTime links logVpnAction and logConnectionDuration: a CONNECTING state resets
 * it, and durations are then reported at most once per 1800 seconds of connected time.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.model.ProxyInfo2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.torladex.vpn.app.incognitovpn.MainApplication;

public class AnalyticsEvents {
    /**
     * Connected seconds at the last vpn_duration report. 0 means no report since the last
     * CONNECTING state, so the first report waits until at least 1800 seconds.
     */
    public static AtomicLong lastReportTime = new AtomicLong();

    public static void trackAttempt(String event) {
        // An event "login" becomes "login-attempt", and that same name goes to both sinks.
        final String appFlyerEvent = String.format("%s-attempt", event);

        // Each sink has its own try, so a Firebase failure still lets the AppsFlyer event go out.
        try {
            MainApplication.analytics.logEvent(appFlyerEvent, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, appFlyerEvent, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logBeginCheckout(SkuDetails product) {
        // One try covers both sinks here, so a failure while building the bundle or in Firebase
        // also skips the AppsFlyer event.
        try {
            Bundle bundle = buildPurchaseBundle(product, null);
            MainApplication.analytics.logEvent("begin_checkout", bundle);
            Map<String, Object> eventValues = AnalyticsEvents.buildPurchaseParams(product, null);
            AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, "begin_checkout", eventValues);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logConnectionDuration(long connectedSeconds) {
        try {
            // Any exception, including one from either sink, is dropped here with no Crashlytics
            // record.
            long lastReport = lastReportTime.get();
            // Stored before sending, so a failure in a sink still blocks a repeat report for the
            // next 1800 seconds; of two concurrent callers only the one that stores it reports.
            if (connectedSeconds - lastReport >= 1800 && lastReportTime.compareAndSet(lastReport, connectedSeconds)) {
                // Whole hours by integer division, plus a half when the remainder is at least 1800
                // s. For example, 5400 gives 1 + 0.5 = 1.5, 3599 gives 0.5, 7199 gives 1.5 and
                // 7200 gives 2.0. The value is sent as the string "1.5".
                final float duration = connectedSeconds / 3600 + ((connectedSeconds % 3600 >= 1800) ? 0.5f : 0);
                final Bundle bundle = new Bundle();
                bundle.putString("connected_hours", Float.toString(duration));
                MainApplication.analytics.logEvent("vpn_duration", bundle);

                Log.d("m", "logConnectionDuration: " + duration);

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("connected_hours", Float.toString(duration));
                AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, "vpn_duration", eventValue);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public static void logPurchaseEnter(String from) {
        // One try covers both sinks, so a Firebase failure skips the AppsFlyer event and the debug
        // log line.
        try {
            final Bundle bundle = new Bundle();
            bundle.putString("from", from);
            MainApplication.analytics.logEvent("purchase_enter", bundle);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("from", from);
            AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, "purchase_enter", eventValue);

            Log.d("m", "purchase_enter from " + from);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logOptionChanged(String name, boolean enabled) {
        // Built outside the try. Name "dns" with enabled true gives "enabled-dns", and a null name
        // gives "enabled-null".
        final String option = enabled ? String.format("enabled-%s", name) : String.format("disabled-%s", name);

        try {
            final Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("option", option);
            bundle.putString("enabled", Boolean.toString(enabled));
            MainApplication.analytics.logEvent("option_changed", bundle);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("name", name);
            eventValue.put("option", option);
            eventValue.put("enabled", Boolean.toString(enabled));
            AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, "option_changed", eventValue);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logServerLocationChanged(ProxyInfo2 server) {
        // A fixed label sent as "name" with every location change.
        final String name = "primary_location";

        // A null server throws inside each try, so Crashlytics gets two records and neither sink
        // receives the event.
        try {
            final Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("location", server.toSpec());
            // "country" is taken from server.address and "city" from server.note.
            bundle.putString("country", server.address);
            bundle.putString("city", server.note);
            bundle.putString("isNULL", Boolean.toString(server.isEmpty()));
            bundle.putString("direct", Boolean.toString(server.isDirect()));
            bundle.putString("block", Boolean.toString(server.isBlock()));
            MainApplication.analytics.logEvent("server_location_changed", bundle);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("name", name);
            eventValue.put("location", server.toSpec());
            eventValue.put("country", server.address);
            eventValue.put("city", server.note);
            eventValue.put("isNULL", Boolean.toString(server.isEmpty()));
            eventValue.put("direct", Boolean.toString(server.isDirect()));
            eventValue.put("block", Boolean.toString(server.isBlock()));
            AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, "server_location_changed", eventValue);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logPurchase(final Context context, final Purchase purchase, SkuDetails product) {
        try {
            // Firebase gets the event as "purchase" and AppsFlyer as "af_purchase".
            Bundle bundle = buildPurchaseBundle(product, purchase);
            MainApplication.analytics.logEvent("purchase", bundle);
            AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, "af_purchase", buildPurchaseParams(product, purchase));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logPurchaseItemSelect(String type, String sku) {
        try {
            final Bundle bundle = new Bundle();
            bundle.putString("type", type);
            // A null sku leaves the key out of both payloads instead of sending null. The debug
            // log still prints "null".
            if (sku != null)
                bundle.putString("sku", sku);

            MainApplication.analytics.logEvent("purchase_item_select", bundle);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("type", type);
            if (sku != null)
                eventValue.put("sku", sku);
            AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, "purchase_item_select", eventValue);

            Log.d("m", "purchase_item_select with type " + type + " and sku " + sku);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logPurchaseItemSucceed(String type, String sku) {
        try {
            // Same payload shape and null-sku rule as logPurchaseItemSelect, sent as
            // purchase_item_succeed.
            final Bundle bundle = new Bundle();
            bundle.putString("type", type);
            if (sku != null)
                bundle.putString("sku", sku);

            MainApplication.analytics.logEvent("purchase_item_succeed", bundle);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("type", type);
            if (sku != null)
                eventValue.put("sku", sku);
            AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, "purchase_item_succeed", eventValue);

            Log.d("m", "purchase_item_succeed with type " + type + " and sku " + sku);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void logVpnAction(String state) {
        try {
            final Bundle bundle = new Bundle();
            bundle.putString("state", state);
            MainApplication.analytics.logEvent("vpn_action", bundle);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("state", state);
            AppsFlyerLib.getInstance().trackEvent(MainApplication.appContext, "vpn_action", eventValue);

            // The reset comes after both sinks are sent, so if either throws, lastReportTime keeps
            // its old value. Resetting lets the new session report again from 1800 s.
            if ("CONNECTING".equals(state)) {
                lastReportTime.set(0);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The price is product.getPriceAmountMicros() divided by 1,000,000 and floored to 2 decimals. For example,
     * 4995000 gives 4.99. A null purchase sends only the product fields, as begin_checkout does.
     */
    public static Bundle buildPurchaseBundle(SkuDetails product, Purchase purchase) {
        // FLOOR keeps cents from rounding up, so 4999999 micros gives 4.99 and 0 gives 0.00.
        final BigDecimal price = BigDecimal.valueOf(product.getPriceAmountMicros()).divide(new BigDecimal("1000000"), 2, RoundingMode.FLOOR);
        final Bundle bundle = new Bundle();
        bundle.putString("currency", product.getPriceCurrencyCode());
        bundle.putString("item_id", product.getSku());
        bundle.putString("item_name", product.getTitle());
        bundle.putDouble("price", price.doubleValue());
        if (purchase != null) {
            // "value" equals "price" and is present only for an actual purchase.
            bundle.putDouble("value", price.doubleValue());
            bundle.putString("transaction_id", purchase.getOrderId());
            final String state;
            // purchase state: 1 = purchased, 2 = pending
            switch (purchase.getPurchaseState()) {
                case 1:
                    state = "purchased";
                    break;

                case 2:
                    state = "pending";
                    break;

                // Any other code, 0 included, becomes "unspecified".
                default:
                    state = "unspecified";
                    break;
            }

            bundle.putString("state", state);
        }

        return bundle;
    }

    /**
     * The AppsFlyer counterpart of buildPurchaseBundle, with af_-prefixed keys. The price is
     * floored the same way, so 1990000 micros gives af_revenue 1.99.
     */
    public static Map<String, Object> buildPurchaseParams(SkuDetails product, Purchase purchase) {
        final BigDecimal price = BigDecimal.valueOf(product.getPriceAmountMicros()).divide(new BigDecimal("1000000"), 2, RoundingMode.FLOOR);
        Map<String, Object> eventValues = new HashMap<String, Object>();
        // Stored as a boxed Double, not as a string like most other event values.
        eventValues.put("af_revenue", price.doubleValue());
        eventValues.put("af_content_type", product.getTitle());
        eventValues.put("af_content_id", product.getSku());
        eventValues.put("af_currency", product.getPriceCurrencyCode());
        // A purchase adds only the order id and the state. "state" keeps its unprefixed key, and
        // there is no separate value field as in the Bundle.
        if (purchase != null) {
            eventValues.put("af_order_id", purchase.getOrderId());
            final String state;
            // purchase state: 1 = purchased, 2 = pending
            switch (purchase.getPurchaseState()) {
                case 1:
                    state = "purchased";
                    break;

                case 2:
                    state = "pending";
                    break;

                default:
                    state = "unspecified";
                    break;
            }

            eventValues.put("state", state);
        }
        return eventValues;
    }
}
