package org.torladex.vpn.app.incognitovpn;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.appsflyer.AppsFlyerLib;

import app.analytics.ConversionListener;
import app.analytics.DeviceIds;

import java.util.Map;
import java.util.UUID;

import org.torladex.vpn.hermes.android.HermesApplication;

/**
 * The application: sets up Hermes (HermesApplication), Firebase, and keeps the app-wide state the
 * screens share: the device's hashed id and the cached store maps.
 */
public class MainApplication extends HermesApplication {
    public static FirebaseAnalytics analytics;
    public static Context appContext;
    public static String hashedId;

    public static Map<String, SkuDetails> serverMap;
    public static Map<String, Purchase> configMap;
    public static Map<String, Purchase> purchases;

    public static void setServerMap(Map<String, SkuDetails> skuDetails) {
        serverMap = skuDetails;
    }

    public static void setConfigMap(Map<String, Purchase> ownedPurchases) {
        configMap = ownedPurchases;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        hashedId = UUID.nameUUIDFromBytes(String.valueOf(DeviceIds.getAndroidId(this)).getBytes()).toString();
        // Firebase first: Hermes and every screen may report to Analytics and Crashlytics.
        FirebaseApp.initializeApp(this);
        analytics = FirebaseAnalytics.getInstance(this);
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), new ConversionListener(this), this);
        AppsFlyerLib.getInstance().startTracking(this);
        super.onCreate();
    }
}
