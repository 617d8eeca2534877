/*
 * Checks where the splash screen sends the user, judged by the next activity it starts. With
 * nothing stored it opens the guide. Once the guide is marked skipped, a token issued by
 * Hermes.loginWithToken leads to the VPN permission screen, and a token that was never issued
 * leads back to the guide. Each test first resets the static storage singleton and the pending
 * referral link. route() launches the splash screen and polls for the first activity it starts.
 */
package org.torladex.vpn.app.incognitovpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.hermes.Hermes;
import app.hermes.HermesStorage;
import app.model.VpnConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torladex.vpn.app.incognitovpn.ui.guide.GuideActivity;
import org.torladex.vpn.app.incognitovpn.ui.permission.VPNPermissionActivity;
import org.torladex.vpn.app.incognitovpn.ui.referral.ReferralSuccessActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    HermesStorage storage;

    @Before
    public void setUp() {
        // The static instance is cleared before getInstance so settings saved by an earlier test
        // do not carry over into this one.
        HermesStorage.instance = null;
        // This is static state as well and would otherwise outlive the test that set it.
        ReferralSuccessActivity.pendingLink = null;
        storage = HermesStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstRunOpensTheGuide() throws Exception {
        assertEquals(GuideActivity.class.getName(), route());
    }

    @Test
    public void afterTheGuideASignedInAccountGoesOnToTheVpnPermissionAndAnUnknownOneToSignIn() throws Exception {
        GuideActivity.setSkipped(RuntimeEnvironment.getApplication());
        VpnConfig config = storage.getSettings();
        config.authToken = Hermes.loginWithToken(MainApplication.hashedId).authToken;
        storage.setSettings(config);
        assertEquals(VPNPermissionActivity.class.getName(), route());

        // The guide is still marked skipped here, so only the token decides that the splash screen
        // goes back to the guide.
        config.authToken = "not-issued";
        storage.setSettings(config);
        assertEquals(GuideActivity.class.getName(), route());
    }

    /**
     * Runs at most 50 rounds of idling the main looper and then sleeping 100 ms, about five
     * seconds in all. The sleep gives background threads time to post back. Returns the class name
     * of the first activity started, or null if none was started.
     */
    private String route() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next.getComponent().getClassName();
            }
            Thread.sleep(100);
        }
        return null;
    }
}
