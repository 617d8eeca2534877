/*
 * Exercises the features page of HomeActivity. The ad-block switch must save the rule config and
 * push it to the core. The data-control switch must first send the user through
 * UsageAccessPermissionActivity, a three-step guide that ends on the system usage-access screen.
 * The status header must count the enabled features. setUp resets storage, nulls the core's
 * last-pushed ruleConfig field of Mobile by reflection and clears the guide's static listener.
 * Usage access is set through the GET_USAGE_STATS app-op mode on Robolectric's AppOpsManager
 * shadow.
 */
package app.ui.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import app.hermes.HermesStorage;
import app.model.VpnConfig;
import app.settings.rules.SettingsFragment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import mobile.Mobile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.torladex.vpn.app.incognitovpn.HomeActivity;
import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.featurebrowser.FeatureBrowserActivity;
import org.torladex.vpn.app.incognitovpn.ui.permission.UsageAccessPermissionActivity;
import org.torladex.vpn.app.incognitovpn.ui.tour.TourActivity;

@RunWith(RobolectricTestRunner.class)
public class GuideFeaturesFragmentTest {

    private Application app;
    private HermesStorage storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        HermesStorage.instance = null;
        storage = HermesStorage.getInstance(app);
        // With the field nulled, any later match in pushedRules can only come from this test's
        // push.
        Field pushed = Mobile.class.getDeclaredField("ruleConfig");
        pushed.setAccessible(true);
        pushed.set(null, null);
        // The guide's static listener is cleared so one left by an earlier test is not kept.
        UsageAccessPermissionActivity.accessGrantedListener = null;
    }

    /** The rules the core was last given (the stand-in keeps them). */
    private static String pushedRules() throws Exception {
        // Returns the string in Mobile's private static ruleConfig field, which is null until
        // something is pushed after setUp.
        Field field = Mobile.class.getDeclaredField("ruleConfig");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, five seconds in all, draining the main looper each time.
        // It then asserts once more, so a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void setUsageAccess(int mode) {
        // The usage-stats op is set for this app's uid and package. MODE_IGNORED is used for no
        // access and MODE_ALLOWED for granted access.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), mode);
    }

    private GuideFeaturesFragment openFeatures() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.bottomNavigation.setSelectedItemId(R.id.nav_features);
        shadowOf(Looper.getMainLooper()).idle();
        return (GuideFeaturesFragment) home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.nav_features));
    }

    private String nextStartedName() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void adBlockSwitchWritesTheRulesAndPushesThemToTheCore() throws Exception {
        VpnConfig settings = storage.getSettings();
        // All blocking rules are cleared so the ad-block switch starts off.
        settings.ruleConfig.blockingRules.clear();
        storage.setSettings(settings);
        GuideFeaturesFragment fragment = openFeatures();
        assertFalse(fragment.adBlockFeature.switchButton.checked);

        fragment.adBlockFeature.switchButton.performClick();

        // One click must add some rule to blockingRules, write the same set to the stored rule
        // config and mark the feature's data enabled.
        VpnConfig.RuleConfig saved = SettingsFragment.getRuleConfig(storage);
        VpnConfig.RuleConfig rules = storage.getSettings().ruleConfig;
        assertFalse(rules.blockingRules.isEmpty());
        assertEquals(saved.blockingRules, rules.blockingRules);
        assertTrue(fragment.adBlockFeature.getData().isEnabled());
        await(() -> {
            try {
                return rules.toString().equals(pushedRules());
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so the reflection failure is
                // rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });

        // A second click empties the blocking rules again.
        fragment.adBlockFeature.switchButton.performClick();
        assertTrue(storage.getSettings().ruleConfig.blockingRules.isEmpty());
    }

    @Test
    public void dataControlWaitsForUsageAccessFromTheThreeStepGuide() throws Exception {
        // With access denied, the switch click must not turn data control on. It must open the
        // guide instead.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        GuideFeaturesFragment fragment = openFeatures();

        fragment.dataControlFeature.switchButton.performClick();

        assertFalse(fragment.dataControlFeature.switchButton.checked);
        assertFalse(storage.getSettings().ruleConfig.blockBackgroundApp);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UsageAccessPermissionActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<UsageAccessPermissionActivity> controller =
                Robolectric.buildActivity(UsageAccessPermissionActivity.class, intent).setup();
        UsageAccessPermissionActivity guide = controller.get();
        // The guide opens on step 0 with startPage shown. Two Next clicks reach step 2, where
        // switchPage is visible and startPage is invisible.
        assertEquals(View.VISIBLE, guide.startPage.getVisibility());
        guide.nextButton.performClick();
        guide.nextButton.performClick();
        assertEquals(2, guide.step);
        assertEquals(View.VISIBLE, guide.switchPage.getVisibility());
        assertEquals(View.INVISIBLE, guide.startPage.getVisibility());

        // Back walks the steps, and only the first step leaves.
        guide.onBackPressed();
        // One back from step 2 lands on step 1, which shows findPage.
        assertEquals(1, guide.step);
        assertEquals(View.VISIBLE, guide.findPage.getVisibility());
        guide.onBackPressed();
        assertEquals(0, guide.step);
        // Reaching step 0 by back does not finish the guide. The two Next clicks return it to step
        // 2.
        assertFalse(guide.isFinishing());
        guide.nextButton.performClick();
        guide.nextButton.performClick();

        // From the last step the button opens the system screen; coming back without access
        // leaves the switch off, with access it turns on.
        guide.nextButton.performClick();
        // A third click at step 2 starts the system USAGE_ACCESS_SETTINGS screen for a result.
        Intent settingsIntent = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", settingsIntent.getAction());
        // The result code is 0 both times. Only the app-op mode changes between the two returns,
        // so the mode decides whether the switch turns on.
        shadowOf(guide).receiveResult(settingsIntent, 0, null);
        assertFalse(fragment.dataControlFeature.switchButton.checked);

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(guide).receiveResult(settingsIntent, 0, null);
        assertTrue(fragment.dataControlFeature.switchButton.checked);
        assertTrue(storage.getSettings().ruleConfig.blockBackgroundApp);
        // The header shows enabled features over the two features.
        assertEquals("1/2 Protected", fragment.guideView.statusText.getText().toString());

        // Coming back to the guide with access closes it.
        controller.pause().resume();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void statusCountsProtectedFeaturesAndTapOpensTourOrBrowser() {
        VpnConfig settings = storage.getSettings();
        // Both features are switched off so the count starts at 0.
        settings.ruleConfig.blockingRules.clear();
        settings.ruleConfig.blockBackgroundApp = false;
        storage.setSettings(settings);
        GuideFeaturesFragment fragment = openFeatures();
        assertEquals(0, fragment.guideView.getEnabledCount());

        // With nothing on, the hint opens the tour.
        fragment.guideView.hintText.performClick();
        assertEquals(TourActivity.class.getName(), nextStartedName());

        // Access is granted before the data-control click, so the switch turns on directly without
        // the guide.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        fragment.adBlockFeature.switchButton.performClick();
        fragment.dataControlFeature.switchButton.performClick();

        assertEquals("2/2 Protected", fragment.guideView.statusText.getText().toString());
        // circlesLayout holds one slot per feature. An enabled feature's slot holds one child and
        // a disabled one none, as the counts after turning data control off show.
        ViewGroup circles = fragment.guideView.circlesLayout;
        assertEquals(2, circles.getChildCount());
        assertEquals(1, ((ViewGroup) circles.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) circles.getChildAt(1)).getChildCount());

        fragment.dataControlFeature.switchButton.performClick();
        assertEquals("1/2 Protected", fragment.guideView.statusText.getText().toString());
        assertEquals(2, circles.getChildCount());
        assertEquals(0, ((ViewGroup) circles.getChildAt(1)).getChildCount());

        // With a feature on, the status opens the feature browser.
        fragment.guideView.firstLayout.performClick();
        assertEquals(FeatureBrowserActivity.class.getName(), nextStartedName());
    }
}
