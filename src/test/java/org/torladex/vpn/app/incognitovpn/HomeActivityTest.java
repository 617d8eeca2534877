/*
 * Runs HomeActivity and the screens around it under Robolectric. It checks that the bottom
 * navigation keeps three pages and shows one at a time. It also checks the connect flow, which
 * asks for VPN consent and starts VpnService, the location selector, which splits free and premium
 * countries, and the login and VPN permission screens, which lead home. Server lists are stored as
 * JSON through HermesStorage. Each test gets a new storage and a cleared static click listener on
 * the selector. Started activities and services come off Robolectric's queues, so each is read
 * once, in start order.
 */
package org.torladex.vpn.app.incognitovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.hermes.HermesStorage;
import app.model.Server;
import app.model.ServerConfig;
import app.model.Subscription;
import app.settings.rules.SettingsFragment;
import app.ui.cards.GuideFeaturesFragment;
import app.ui.cards.VpnStatusFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.torladex.vpn.app.incognitovpn.ui.home.LocationSelectorActivity;
import org.torladex.vpn.app.incognitovpn.ui.home.LocationsView;
import org.torladex.vpn.app.incognitovpn.ui.login.LoginActivity;
import org.torladex.vpn.app.incognitovpn.ui.permission.VPNPermissionActivity;
import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * FREE_DE has the free capability and should fall under Free Countries. PAID_JP lacks it and
     * should fall under Premium Countries.
     */
    private static final String FREE_DE = "{\"CountryCode\":\"DE\",\"Capabilities\":\"proxy,free\"}";
    private static final String PAID_JP = "{\"CountryCode\":\"JP\",\"Capabilities\":\"proxy\"}";

    private Application app;
    private HermesStorage storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        HermesStorage.instance = null;
        storage = HermesStorage.getInstance(app);
        // The static listener is cleared because one test sets a listener that fails on any apply.
        LocationSelectorActivity.pendingClickListener = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one page left visible; the others are kept hidden. */
    private static Fragment shown(HomeActivity home) {
        idle();
        Fragment shown = null;
        // Every added fragment's view is checked. The assertNull fails if two pages are visible at
        // once.
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (page.getView().getVisibility() == View.VISIBLE) {
                assertNull(shown);
                shown = page;
            }
        }
        return shown;
    }

    private Class<?> nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started, Intent.class for an implicit intent with no
        // component, and otherwise the target class.
        return intent == null ? null : intent.getComponent() == null ? Intent.class
                : classOf(intent.getComponent().getClassName());
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A class name that does not load fails the test rather than returning null.
            throw new AssertionError(e);
        }
    }

    private void storeServers(String... servers) {
        // The server objects are joined with commas into one Servers array.
        storage.setServerPrefs(ServerConfig.parse("{\"Servers\":[" + String.join(",", servers) + "]}"));
    }

    private static LocationsView row(LocationSelectorActivity selector, int position) {
        idle();
        // Idling first lays out the list, so the holder at that position exists and its item view
        // is the row.
        RecyclerView.ViewHolder holder = selector.locationList.findViewHolderForAdapterPosition(position);
        return (LocationsView) holder.itemView;
    }

    @Test
    public void bottomNavigationSwitchesBetweenTheThreeScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        VpnStatusFragment vpn = (VpnStatusFragment) shown(home);
        // The first page shown is the VPN status page, reading Disconnected.
        assertEquals("Disconnected", vpn.statusText.getText().toString());

        home.bottomNavigation.setSelectedItemId(R.id.nav_features);
        assertTrue(shown(home) instanceof GuideFeaturesFragment);
        home.bottomNavigation.setSelectedItemId(R.id.nav_settings);
        SettingsFragment settings = (SettingsFragment) shown(home);
        assertEquals("Android User", settings.accountNameView.getText().toString());
        home.bottomNavigation.setSelectedItemId(R.id.nav_vpn);
        // Going back to the VPN tab shows the same instance, so pages are kept rather than made
        // again.
        assertSame(vpn, shown(home));
        // The kept page registered its status receiver once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("VPN_ACTION")).size());
        // A view made again drops the receiver of the view before.
        home.getSupportFragmentManager().beginTransaction().detach(vpn).commitNow();
        // Both commits run now, so the receiver count is read after the view is destroyed and made
        // again.
        home.getSupportFragmentManager().beginTransaction().attach(vpn).commitNow();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("VPN_ACTION")).size());
    }

    @Test
    public void connectAsksConsentThenStartsTheServiceAndAFailureRefreshesTheStatus() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        VpnStatusFragment vpn = (VpnStatusFragment) shown(home);

        // Consent still needed: the system dialog is asked for, no service starts yet.
        vpn.connectIcon.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        // A null component marks the implicit system consent intent. No service has started yet.
        assertNull(consent.intent.getComponent());
        assertNull(shadowOf(app).getNextStartedService());

        // The user agrees: the service starts with no second tap.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VpnService.class.getName(), service.getComponent().getClassName());
        assertEquals("org.torladex.vpn.hermes.CONNECT", service.getAction());
        // The service is started with the CONNECT action, and the status turns Connected.
        assertEquals("Connected", vpn.statusText.getText().toString());

        // The service reports a failure and is not running: the status is read again.
        app.sendBroadcast(new Intent("VPN_ACTION").setPackage(app.getPackageName())
                .putExtra("status", "CONNECT_FAILURE").putExtra("message", "no route"));
        // Idling delivers the broadcast. With the service not running, the status reads
        // Disconnected again.
        idle();
        assertEquals("Disconnected", vpn.statusText.getText().toString());
    }

    @Test
    public void aFreeCountryPickedInTheSelectorBecomesTheDefaultServer() {
        storeServers(FREE_DE, PAID_JP);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        VpnStatusFragment vpn = (VpnStatusFragment) shown(home);

        vpn.locationText.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationSelectorActivity.class.getName(), started.getComponent().getClassName());
        LocationSelectorActivity selector =
                Robolectric.buildActivity(LocationSelectorActivity.class, started).setup().get();

        // Row 0 is the free group with no premium icon. Row 1 is the premium group with the icon
        // visible.
        LocationsView free = row(selector, 0);
        LocationsView premium = row(selector, 1);
        assertEquals("Free Countries", free.titleView.getText().toString());
        assertEquals(View.GONE, free.premiumIcon.getVisibility());
        assertEquals("Premium Countries", premium.titleView.getText().toString());
        assertEquals(View.VISIBLE, premium.premiumIcon.getVisibility());

        // The click saves capability@country, here "proxy@DE", as the default location. It also
        // updates the location text on the home page and finishes the selector.
        free.performClick();
        assertEquals("proxy@DE", storage.getSettings().ruleConfig.defaultServerLocation);
        assertTrue(vpn.locationText.getText().toString().endsWith(Server.countryName("DE")));
        assertTrue(selector.isFinishing());
    }

    @Test
    public void aPremiumCountryWithoutSubscriptionOpensThePurchaseScreen() {
        // Only premium servers: the premium header goes on the first row.
        storeServers(PAID_JP);
        // The expiry is a second in the past, so there is no active subscription.
        storage.setSubscription(new Subscription("token", System.currentTimeMillis() - 1000), true);
        // The listener fails the test if the selector tries to apply the locked country.
        LocationSelectorActivity.pendingClickListener = v -> fail("a locked country was applied");
        LocationSelectorActivity selector =
                Robolectric.buildActivity(LocationSelectorActivity.class).setup().get();

        LocationsView premium = row(selector, 0);
        assertEquals("Premium Countries", premium.titleView.getText().toString());
        premium.performClick();

        // The purchase screen opens, the selector stays open and JP does not become the default
        // location.
        assertEquals(PurchaseActivity.class, nextStarted());
        assertFalse(selector.isFinishing());
        assertFalse("proxy@JP".equals(storage.getSettings().ruleConfig.defaultServerLocation));
    }

    @Test
    public void loginAndTheVpnPermissionScreenLeadHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen's connect button leads to HomeActivity.
        login.findViewById(R.id.connect).performClick();
        assertEquals(HomeActivity.class, nextStarted());

        // openVpnPermission, called with the login activity, starts VPNPermissionActivity.
        HomeActivity.openVpnPermission(login);
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(VPNPermissionActivity.class.getName(), permission.getComponent().getClassName());
        VPNPermissionActivity screen =
                Robolectric.buildActivity(VPNPermissionActivity.class, permission).setup().get();

        screen.findViewById(R.id.allow_button).performClick();
        // Allow shows maskView and asks the system for consent. A RESULT_OK answer leads home and
        // finishes the screen.
        assertEquals(View.VISIBLE, screen.maskView.getVisibility());
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertEquals(HomeActivity.class, nextStarted());
        assertTrue(screen.isFinishing());
    }
}
