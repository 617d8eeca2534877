/*
 * Checks what ConnectionChecker.checkConnection decides from stored settings. A token from the
 * stored settings that fails gives SignIn and clears both tokens. A logged-in account without an
 * active subscription gives Purchase only in PaidOnly mode and NULL otherwise. appMode is static,
 * so the After method sets it back to AllFree for later tests.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;

import app.hermes.Hermes;
import app.hermes.HermesStorage;
import app.model.VpnConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torladex.vpn.app.incognitovpn.MainApplication;
import org.torladex.vpn.hermes.android.HermesApplication;

@RunWith(RobolectricTestRunner.class)
public class ConnectionCheckerTest {
    HermesStorage storage;

    @Before
    public void setUp() {
        HermesStorage.instance = null;
        storage = HermesStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreMode() {
        HermesApplication.appMode = HermesApplication.AppMode.AllFree;
    }

    @Test
    public void invalidTokenAsksForSignInAndClearsSettings() throws Exception {
        VpnConfig config = storage.getSettings();
        // A token the core never issued, so the check cannot authenticate.
        config.authToken = "not-issued";
        config.proxyToken = "proxy";
        storage.setSettings(config);

        assertEquals(ConnectionChecker.CheckResult.SignIn, new ConnectionChecker(false).checkConnection(storage));
        assertEquals("", storage.getSettings().authToken);
        assertEquals("", storage.getSettings().proxyToken);
    }

    @Test
    public void onlyPaidOnlyModeAsksForPurchaseOfAnInactiveAccount() throws Exception {
        storage.setSubscription(Hermes.loginWithToken(MainApplication.hashedId), false);

        // In the default mode the same account passes with NULL. Switching only the mode turns the
        // result into Purchase.
        assertEquals(ConnectionChecker.CheckResult.NULL, new ConnectionChecker(false).checkConnection(storage));
        HermesApplication.appMode = HermesApplication.AppMode.PaidOnly;
        assertEquals(ConnectionChecker.CheckResult.Purchase, new ConnectionChecker(false).checkConnection(storage));
    }
}
