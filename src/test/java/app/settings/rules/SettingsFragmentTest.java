/*
 * Drives SettingsFragment through HomeActivity under Robolectric. It checks that rule switches
 * built from stored server preferences save the rule config and hand it to the core. It also
 * checks that the account cell reports trial, active and expired subscriptions, and that the
 * allowed-apps screen lists apps and trusts them. setUp gives each test a new HermesStorage and an
 * empty installed-apps cache. Rule saves happen off the UI thread, so tests poll the static
 * ruleConfig field of Mobile, the string the core was last handed, until it matches the live
 * settings.
 */
package app.settings.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.hermes.Hermes;
import app.hermes.HermesStorage;
import app.model.ServerConfig;
import app.model.Subscription;
import app.model.VpnConfig;

import java.lang.reflect.Field;
import java.util.List;

import mobile.Mobile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torladex.vpn.app.incognitovpn.HomeActivity;
import org.torladex.vpn.app.incognitovpn.MainApplication;
import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseActivity;
import org.torladex.vpn.app.incognitovpn.ui.settings.SettingsSwitchItemView;
import org.torladex.vpn.app.incognitovpn.ui.settings.TrustedAppsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * One day in milliseconds, 86,400,000, used to place subscription expiries relative to now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private HermesStorage storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        // The static instance is cleared first, so the following getInstance call is not handed
        // storage left by an earlier test.
        HermesStorage.instance = null;
        storage = HermesStorage.getInstance(app);
        // The installed-apps list and its load time are static. They are reset so a list cached by
        // an earlier test does not stand in for the packages installed here.
        InstalledAppsAdapter.installedApps = null;
        InstalledAppsAdapter.lastLoadTime = 0;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsFragment openSettings() {
        // The fragment is looked up by a tag made from the nav item id as a string.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.bottomNavigation.setSelectedItemId(R.id.nav_settings);
        // Idling runs the fragment transaction posted by the tab selection before the lookup.
        idle();
        return (SettingsFragment) home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_settings));
    }

    private String nextStartedName() {
        // Takes the next activity started through the application off Robolectric's queue and
        // returns its class name.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** Waits for the live rules, saved off the UI thread, to be what the core was last handed. */
    private VpnConfig.RuleConfig awaitLiveRulesInCore() throws Exception {
        // The private static ruleConfig of Mobile is read by reflection. It holds the rule config
        // string last passed to the core.
        Field handed = Mobile.class.getDeclaredField("ruleConfig");
        handed.setAccessible(true);
        VpnConfig.RuleConfig live = storage.getSettings().ruleConfig;
        // Polls up to 100 times at 20 ms, two seconds in all, comparing the live rules' toString
        // with that string. The assertion after the loop fails if they never match.
        for (int i = 0; i < 100 && !live.toString().equals(handed.get(null)); i++) {
            Thread.sleep(20);
        }
        assertEquals(live.toString(), handed.get(null));
        return live;
    }

    private void storeRules() {
        // Two rules have capability block and should appear in blockedContainer in this order. The
        // direct rule should appear in directContainer.
        storage.setServerPrefs(ServerConfig.parse("{\"Servers\":[],\"Rules\":["
                + "{\"Name\":\"block_ads\",\"Title\":\"Ads\",\"ServerCapability\":\"block\"},"
                + "{\"Name\":\"block_social\",\"Title\":\"Social\",\"ServerCapability\":\"block\"},"
                + "{\"Name\":\"bank\",\"Title\":\"Banking\",\"ServerCapability\":\"direct\"}]}"));
    }

    @Test
    public void blockRuleSwitchesComeFromTheServerPrefsAndEachToggleGoesLiveAndToTheCore() throws Exception {
        storeRules();
        VpnConfig live = storage.getSettings();
        live.ruleConfig.blockingRules.add("block_ads"); // ad block on
        storage.setSettings(live);
        SettingsFragment settings = openSettings();

        // Two block rows and one direct row confirm the split by ServerCapability.
        assertEquals(2, settings.blockedContainer.getChildCount());
        assertEquals(1, settings.directContainer.getChildCount());
        SettingsSwitchItemView ads = (SettingsSwitchItemView) settings.blockedContainer.getChildAt(0);
        SettingsSwitchItemView social = (SettingsSwitchItemView) settings.blockedContainer.getChildAt(1);
        assertEquals("Ads", ads.titleView.getText().toString());
        // block_ads is in the default rule config, the others are not.
        assertTrue(ads.switchButton.checked);
        assertFalse(social.switchButton.checked);

        // The first click turns ads off. Waiting for the core between the clicks lets the first
        // save reach it before the second begins.
        ads.switchButton.performClick();
        awaitLiveRulesInCore();
        social.switchButton.performClick();

        // The copy saved under settings_rule_config must have ads removed and social added, and
        // must match what the core holds.
        VpnConfig.RuleConfig saved = storage.getObject("settings_rule_config", VpnConfig.RuleConfig.class);
        assertFalse(saved.blockingRules.contains("block_ads"));
        assertTrue(saved.blockingRules.contains("block_social"));
        assertEquals(saved.blockingRules, awaitLiveRulesInCore().blockingRules);
    }

    @Test
    public void directRuleToggleGoesLiveAndToTheCore() throws Exception {
        storeRules();
        SettingsSwitchItemView bank = (SettingsSwitchItemView) openSettings().directContainer.getChildAt(0);
        assertEquals("Banking", bank.titleView.getText().toString());

        // A direct rule starts off, so one click adds bank to directRules.
        bank.switchButton.performClick();

        assertTrue(awaitLiveRulesInCore().directRules.contains("bank"));
    }

    @Test
    public void theProvidersAdAndTrackingRulesStartOn() throws Exception {
        // The login uses the application's hashed id and stores the returned subscription with
        // false. The rules here come from that login rather than from storeRules.
        storage.setSubscription(Hermes.loginWithToken(MainApplication.hashedId), false);
        SettingsFragment settings = openSettings();

        // its block_ads and block_tracking are the defaults, its third block rule is not
        assertTrue(((SettingsSwitchItemView) settings.blockedContainer.getChildAt(0)).switchButton.checked);
        assertTrue(((SettingsSwitchItemView) settings.blockedContainer.getChildAt(1)).switchButton.checked);
        assertFalse(((SettingsSwitchItemView) settings.blockedContainer.getChildAt(2)).switchButton.checked);
    }

    @Test
    public void accountCellTellsTrialActiveAndInactiveAndOpensItsScreens() {
        SettingsFragment settings = openSettings();
        long now = System.currentTimeMillis();

        // This subscription has no channel and no full name. The cell reads Free trial and falls
        // back to the Android User name.
        storage.setSubscription(new Subscription("token", now + 10 * DAY), true);
        settings.updateAccountInfo();
        assertEquals("Free trial", settings.accountStatusView.getText().toString());
        assertEquals("Android User", settings.accountNameView.getText().toString());

        // DAY / 4 is six hours, which keeps the expiry clear of a whole-day boundary however fast
        // the test runs. The channel and full name bring the active wording and the name.
        Subscription paid = new Subscription("token", now + 3 * DAY + DAY / 4);
        paid.channel = "GooglePlay";
        paid.fullname = "Ann";
        storage.setSubscription(paid, true);
        settings.updateAccountInfo();
        // Three whole days left, and the current day counts too.
        assertEquals("Subscription active\n4 days left", settings.accountStatusView.getText().toString());
        assertEquals("Ann", settings.accountNameView.getText().toString());

        // The same object is moved a day into the past and stored again. A past expiry gives the
        // inactive text even with a channel set.
        paid.expiryAt = now - DAY;
        storage.setSubscription(paid, true);
        settings.updateAccountInfo();
        assertEquals("No active subscription", settings.accountStatusView.getText().toString());

        // In the inactive state a tap on the row opens the purchase screen.
        settings.accountRow.performClick();
        assertEquals(PurchaseActivity.class.getName(), nextStartedName());
    }

    /**
     * Registers a fake package with Robolectric's package manager. The flags mark it as a system
     * or user app, and the permissions fill requestedPermissions.
     */
    private void install(String packageName, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.requestedPermissions = permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static List<InstalledAppsAdapter.AppItem> awaitItems(TrustedAppsActivity activity, int headerRes)
            throws InterruptedException {
        // The list loads off the main thread, so this polls up to 100 times at 50 ms. It returns
        // once the first item is the given header, which shows which grouping is on screen.
        for (int i = 0; i < 100; i++) {
            idle();
            List<InstalledAppsAdapter.AppItem> items = activity.adapter.items;
            if (!items.isEmpty() && items.get(0).titleRes == headerRes) {
                return items;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the app list was not shown");
    }

    @Test
    public void allowedAppsListsUserAppsAskingForInternetAndATrustedOneGoesLiveAndToTheCore() throws Exception {
        // Only the user app that asks for INTERNET should be listed. The system app and the app
        // without permissions are left out, giving a header plus one row.
        install("com.example.browser", 0, Manifest.permission.INTERNET);
        install("com.example.systemapp", ApplicationInfo.FLAG_SYSTEM, Manifest.permission.INTERNET);
        install("com.example.offline", 0);
        VpnConfig settings = storage.getSettings();
        settings.ruleConfig.blockBackgroundApp = true; // data control on
        storage.setSettings(settings);
        openSettings().getView().findViewById(R.id.btn_allow_apps).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TrustedAppsActivity.class.getName(), started.getComponent().getClassName());
        TrustedAppsActivity activity = Robolectric.buildActivity(TrustedAppsActivity.class, started).setup().get();

        List<InstalledAppsAdapter.AppItem> items = awaitItems(activity, R.string.ft_all_apps);
        // Two items: the ft_all_apps header at position 0, and the browser at position 1, not yet
        // trusted.
        assertEquals(2, items.size());
        assertEquals("com.example.browser", items.get(1).appInfo.packageName);
        assertFalse(items.get(1).selected);

        // Idling lays out the RecyclerView so a view holder exists at position 1.
        idle();
        InstalledAppsAdapter.AppViewHolder row = (InstalledAppsAdapter.AppViewHolder)
                activity.recyclerView.findViewHolderForAdapterPosition(1);
        row.toggleView.performClick();

        // After the toggle, the stored rule config must trust the browser, and the core must hold
        // the same list.
        VpnConfig.RuleConfig saved = SettingsFragment.getRuleConfig(storage);
        assertTrue(saved.trustedBackgroundApps.contains("com.example.browser"));
        assertEquals(saved.trustedBackgroundApps, awaitLiveRulesInCore().trustedBackgroundApps);
        // The list is rebuilt under the ft_selected header, with the browser at position 1 now
        // selected.
        items = awaitItems(activity, R.string.ft_selected);
        assertEquals("com.example.browser", items.get(1).appInfo.packageName);
        assertTrue(items.get(1).selected);
    }
}
