package org.torladex.vpn.app.incognitovpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.hermes.HermesException;
import app.hermes.HermesStorage;
import app.vpn.ConnectionChecker;

import org.torladex.vpn.app.incognitovpn.ui.guide.GuideActivity;
import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseActivity;
import org.torladex.vpn.app.incognitovpn.ui.referral.ReferralSuccessActivity;

/**
 * The launcher: a first run goes to the guide; otherwise the stored account is checked and the app
 * goes on to sign-in (the guide), the purchase screen, or the VPN permission and home screen.
 */
public class SplashActivity extends Activity {

    public static void startSplash(Context context) {
        context.startActivity(new Intent(context, SplashActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HermesStorage storage = HermesStorage.getInstance(this);
        if (!GuideActivity.isSkipped(storage)) {
            // The guide reads the clipboard: this screen finishes before a posted read would run.
            GuideActivity.launch(this);
            finish();
            return;
        }
        ReferralSuccessActivity.checkClipboard(this);
        new Thread(() -> {
            ConnectionChecker.CheckResult result;
            try {
                result = new ConnectionChecker(false).checkConnection(storage);
            } catch (HermesException e) {
                result = ConnectionChecker.CheckResult.NULL;
            }
            ConnectionChecker.CheckResult route = result;
            runOnUiThread(() -> {
                if (route == ConnectionChecker.CheckResult.SignIn) {
                    GuideActivity.launch(this);
                } else if (route == ConnectionChecker.CheckResult.Purchase) {
                    PurchaseActivity.startFromSource(this, "Splash");
                } else {
                    HomeActivity.openVpnPermission(this);
                }
                finish();
            });
        }).start();
    }
}
