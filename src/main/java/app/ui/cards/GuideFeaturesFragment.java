/*
 * Shows the guide banner and two feature cards, ad blocking and data control, each backed by a
 * SettingsCard bound to the shared app storage. Switch changes come back through the
 * checked-change callbacks: onCheckedChanging can block enabling data control until usage access
 * is granted, and onCheckedChanged pushes both enabled flags to the guide view. Alert lists and
 * usage totals from FeatureViewModel are observed only between onResume and onPause.
 * persistSettings hands the stored rule and server configuration to Hermes.
 */
package app.ui.cards;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;

import app.alert.Alert;
import app.analytics.AnalyticsEvents;
import app.hermes.Hermes;
import app.hermes.HermesStorage;
import app.model.ServerConfig;
import app.model.VpnConfig;
import app.settings.rules.SettingsCallback;
import app.util.AppUtils;

import java.util.Arrays;
import java.util.List;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.featurebrowser.FeatureBrowserActivity;
import org.torladex.vpn.app.incognitovpn.ui.home.FeatureDetailView;
import org.torladex.vpn.app.incognitovpn.ui.home.FeatureView;
import org.torladex.vpn.app.incognitovpn.ui.home.GuideView;
import org.torladex.vpn.app.incognitovpn.ui.permission.UsageAccessPermissionActivity;
import org.torladex.vpn.app.incognitovpn.ui.tour.TourActivity;

public class GuideFeaturesFragment extends Fragment
        implements FeatureView.OnSwitchCheckedChangeListener, View.OnClickListener, SettingsCallback {

    public GuideView guideView;
    public FeatureView adBlockFeature;
    public FeatureView dataControlFeature;

    public HermesStorage appState;
    public FeatureViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view model is scoped to this fragment, so it outlives configuration changes but not
        // the fragment itself.
        viewModel = new ViewModelProvider(this).get(FeatureViewModel.class);
        View view = inflater.inflate(R.layout.fragment_guide_features, container, false);
        appState = HermesStorage.getInstance(getContext());

        guideView = view.findViewById(R.id.guide_text);

        adBlockFeature = view.findViewById(R.id.server_ads_feature);
        dataControlFeature = view.findViewById(R.id.server_data_feature);

        // Each card is bound to the shared storage before its view receives it, and the fragment
        // itself listens to both switches.
        SettingsCard adBlocks = new SettingsCard(getContext(), SettingsCard.CardType.AD_BLOCKS);
        adBlocks.bind(appState, null);
        adBlockFeature.setData(adBlocks);
        adBlockFeature.setOnSwitchCheckedChangeListener(this);

        SettingsCard dataControl = new SettingsCard(getContext(), SettingsCard.CardType.DATA_CONTROL);
        dataControl.bind(appState, null);
        dataControlFeature.setData(dataControl);
        dataControlFeature.setOnSwitchCheckedChangeListener(this);

        // The status list is ordered ad blocking first, then data control, the same order
        // onCheckedChanged uses.
        List<Boolean> featureStatuses = Arrays.asList(adBlockFeature.getData().isEnabled(),
                dataControlFeature.getData().isEnabled());
        guideView.clickListener = this;
        guideView.updateStatus(featureStatuses);

        // Holds this fragment until onDestroyView() sets the field back to null.
        AppUtils.cachedHandler = this;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears both static references so neither AppUtils nor the permission activity can reach
        // this fragment after its views are gone.
        AppUtils.cachedHandler = null;
        UsageAccessPermissionActivity.accessGrantedListener = null;
    }

    @Override
    public void persistSettings() {
        // Passes the stored rule set together with the local server preferences to Hermes in a
        // single call.
        VpnConfig.RuleConfig rules = appState.getSettings().ruleConfig;
        ServerConfig config = appState.getLocalServerPrefs();
        Hermes.applySettings(rules, config);
    }

    /**
     * Removes exactly the four observers that onResume() adds, so each later onResume() call
     * leaves one observer per LiveData.
     */
    @Override
    public void onPause() {
        super.onPause();
        viewModel.adBlockStatusLive.removeObservers(this);
        viewModel.dataControlStatusLive.removeObservers(this);
        viewModel.adBlockDetailLive.removeObservers(this);
        viewModel.dataControlDetailLive.removeObservers(this);
    }

    /**
     * Every observer added here is removed again in onPause().
     */
    @Override
    public void onResume() {
        super.onResume();

        // Each paged alert list is forwarded to the adapter stored on the matching card.
        viewModel.adBlockStatusLive.observe(this, this::onAdBlockDetailChanged);
        viewModel.dataControlStatusLive.observe(this, this::onDataControlDetailChanged);

        // A null record is shown as zero usage.
        viewModel.adBlockDetailLive.observe(this, detail -> {
            long value = 0L;
            if (detail != null) {
                value = detail.value;
            }
            adBlockFeature.setDataUsage(value);
        });
        viewModel.dataControlDetailLive.observe(this, detail -> {
            long value = 0L;
            if (detail != null) {
                value = detail.value;
            }
            dataControlFeature.setDataUsage(value);
        });
    }

    /**
     * The card's viewHolder field must hold a FeatureDetailView.FeatureAdapter; anything else
     * makes the cast throw ClassCastException.
     */
    public void onAdBlockDetailChanged(PagedList<Alert> list) {
        FeatureDetailView.FeatureAdapter adapter = (FeatureDetailView.FeatureAdapter) adBlockFeature.getData().viewHolder;
        adapter.submitList(list);
    }

    public void onDataControlDetailChanged(PagedList<Alert> list) {
        FeatureDetailView.FeatureAdapter adapter = (FeatureDetailView.FeatureAdapter) dataControlFeature.getData().viewHolder;
        adapter.submitList(list);
    }

    @Override
    public void onCheckedChanged(View v, boolean isChecked) {
        // Called after a switch flips. It rebuilds the list from both cards instead of using
        // isChecked, so the guide view always receives both flags.
        List<Boolean> featureStatuses = Arrays.asList(adBlockFeature.getData().isEnabled(),
                dataControlFeature.getData().isEnabled());
        guideView.updateStatus(featureStatuses);
    }

    @Override
    public boolean onCheckedChanging(View v, boolean isChecked) {
        // Returning true blocks the switch change. Only the data-control card is checked here; the
        // ad-blocking switch is never blocked.
        boolean inhibitChecking = false;
        if (v == dataControlFeature) {
            // Data control needs usage access; check whether it has been granted
            Context context = getContext();
            Context appContext = context.getApplicationContext();
            appContext.getPackageManager();
            AppOpsManager appOps = (AppOpsManager) appContext.getSystemService("appops");
            UsageStatsManager usageStatsManager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                usageStatsManager = (UsageStatsManager) appContext.getSystemService("usagestats");
            } else {
                usageStatsManager = (UsageStatsManager) appContext.getSystemService("usagestats");
            }
            context.getPackageName();
            new LruCache<>(4194304);
            // Starts as MODE_ERRORED so that an exception from the app-ops check leaves the result
            // as not allowed.
            int mode = AppOpsManager.MODE_ERRORED;
            try {
                // Android Q and later use unsafeCheckOpNoThrow; older releases use checkOpNoThrow
                // with the same op, uid and package.
                mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? appOps.unsafeCheckOpNoThrow("android:get_usage_stats", android.os.Process.myUid(),
                        appContext.getPackageName())
                        : appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(),
                        appContext.getPackageName());
            } catch (Exception e) {
                // the permission is then treated as not granted
            }
            // Any mode other than MODE_ALLOWED, MODE_DEFAULT included, sends the user to the
            // permission screen.
            if (mode != AppOpsManager.MODE_ALLOWED) {
                AnalyticsEvents.trackAttempt("DATA_CONTROL");
                Activity activity = requireActivity();
                // Static listener that the permission activity can call once access is granted. It
                // enables the card and refreshes its views, and onDestroyView clears it.
                UsageAccessPermissionActivity.accessGrantedListener = () -> {
                    dataControlFeature.getData().setEnabled(true);
                    dataControlFeature.updateViews(true);
                };
                Intent intent = new Intent(activity, UsageAccessPermissionActivity.class);
                intent.putExtra("animation_style", 2);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.hold_in_place, R.anim.default_exit);
                // The switch stays off for now; the listener above turns it on later.
                inhibitChecking = true;
            }
        }
        return inhibitChecking;
    }

    @Override
    public void onClick(View v) {
        // With no features enabled, tapping the guide opens the tour; otherwise it opens the
        // feature browser.
        if (v == guideView) {
            if (guideView.getEnabledCount() == 0)
                TourActivity.start(getContext());
            else
                FeatureBrowserActivity.start(getContext());
        }
    }

}
