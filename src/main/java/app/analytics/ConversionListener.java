/*
 * Logs AppsFlyer attribution callbacks to logcat under the tag LOG_TAG. On success it logs each
 * key and value of the conversion or app-open data, and on failure it logs the error message. It
 * keeps no state and passes nothing on.
 */
package app.analytics;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

import org.torladex.vpn.app.incognitovpn.MainApplication;

public class ConversionListener implements AppsFlyerConversionListener {
    /**
     * The application argument is accepted but not stored.
     */
    public ConversionListener(MainApplication app) {
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        for (String attrName : conversionData.keySet())
            Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
    }

    @Override
    public void onConversionDataFail(String errorMessage) {
        Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> conversionData) {
        for (String attrName : conversionData.keySet())
            Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));

    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
    }
}
