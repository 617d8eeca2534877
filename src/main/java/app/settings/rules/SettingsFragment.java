/*
 * Builds the settings screen. It adds one switch row per server-provided rule whose capability is
 * "block" or "direct", each ticked from the stored rule config, and fills the account summary from
 * the subscription. A toggled switch reaches `onRuleToggled` through its listener; that method
 * updates the stored config, refreshes the matching card and logs analytics. `getRuleConfig` is
 * the shared static accessor, also used by `InstalledAppsAdapter`, and stores a default config on
 * the first read. `onResume` starts the installed-app scan early.
 */
package app.settings.rules;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsEvents;
import app.hermes.HermesStorage;
import app.model.ProviderInfo;
import app.model.ProxyInfo2;
import app.model.ServerConfig;
import app.model.Subscription;
import app.model.VpnConfig;
import app.ui.cards.SettingsCard;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseActivity;
import org.torladex.vpn.app.incognitovpn.ui.settings.SettingsSwitchItemView;
import org.torladex.vpn.app.incognitovpn.ui.settings.TrustedAppsActivity;
import org.torladex.vpn.app.incognitovpn.ui.views.switchbutton.SwitchButton;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * Settings screen with the rule switches and the account details
 */
public class SettingsFragment extends Fragment {

    /**
     * Cleared and refilled each time `onCreateView` runs.
     */
    public LinearLayout blockedContainer;
    public LinearLayout directContainer;

    /**
     * Assigned in `onCreateView`, so `onRuleToggled`, `updateAccountInfo` and `refresh` need that
     * method to have run first.
     */
    public HermesStorage storage;
    public ViewGroup accountRow;
    public TextView accountNameView;
    public TextView accountStatusView;

    /**
     * loads the stored rule config, creating the default one when the app is installed or data cleared
     *
     * @param storage data store to retrieve the rules from
     * @return stored or default vpn config rules
     */
    public static VpnConfig.RuleConfig getRuleConfig(HermesStorage storage) {
        // First reads without a lock and takes the lock only when nothing is stored yet.
        VpnConfig.RuleConfig config = storage.getObject(
                "settings_rule_config",
                VpnConfig.RuleConfig.class);

        if (config == null) { // brand new: generate default setup
            // The string literal is interned, so every caller locks the same object. Re-reading
            // inside the lock stops two first-time callers from both creating and storing a
            // default.
            synchronized ("settings_rule_config") {
                config = storage.getObject(
                        "settings_rule_config",
                        VpnConfig.RuleConfig.class);

                if (config == null) {
                    // The default has three blocking rule names and a default server built from
                    // `ProxyInfo2.of("US")`.
                    config = new VpnConfig.RuleConfig();

                    // default blocking rules
                    config.blockingRules.add(".place_holder");
                    config.blockingRules.add("block_ads");
                    config.blockingRules.add("block_tracking");

                    // default routing rules
                    config.setDefaultServer(ProxyInfo2.of("US"));

                    // Stored at once, so later reads skip this branch.
                    storage.putObject("settings_rule_config", config);
                }
            }
        }

        return config;
    }

    /**
     * Saves changes based off user rule toggling
     *
     * @param rule    specific rule that was altered by the user
     * @param enabled boolean indicating if the rule was selected or unselected
     */
    public void onRuleToggled(ProviderInfo rule, boolean enabled) {
        // Picks the card to refresh from the rule's capability. Any capability other than "block"
        // or "direct" returns without saving, refreshing or logging.
        final SettingsCard.CardType cardType;
        // Holds the fragment's lock across the read, change and save so that two toggles on this
        // fragment cannot overwrite each other.
        synchronized (this) {
            final VpnConfig.RuleConfig config = getRuleConfig(storage);
            if (rule.serverCapability.equals("block")) {
                if (enabled) {
                    config.addBlockingRule(rule.name);
                } else {
                    config.blockingRules.remove(rule.name);
                }
                cardType = SettingsCard.CardType.AD_BLOCKS;
            } else if (rule.serverCapability.equals("direct")) {
                if (enabled) {
                    config.directRules.add(rule.name);
                } else {
                    config.directRules.remove(rule.name);
                }
                cardType = SettingsCard.CardType.HIDE_LOCATION;
            } else {
                return;
            }

            // Saved inside the lock, before the card refresh reads it.
            storage.putObject("settings_rule_config", config);
        }

        // notify card to make instant changes
        AppUtils.refreshForAction(cardType);
        // Logged outside the lock, after the card refresh, with the rule name and new state.
        AnalyticsEvents.logOptionChanged(rule.name, enabled);
    }

    /**
     * updates the account name and account details under account cell
     */
    public void updateAccountInfo() {
        // Three cases: inactive, active but unpaid (trial), and active and paid, which shows a
        // two-line text with the days left.
        String accountDetails;
        final Subscription subscription = storage.getSubscription();
        if (subscription.isActive()) {
            if (!subscription.getPlanType().paid) {
                accountDetails = requireContext().getString(R.string.account_trialing);
            } else {
                String beginText = requireContext().getString(R.string.account_active_since);
                // Counts the whole days until expiry and adds one. For example, expiry 36 hours
                // away gives 1 + 1 = 2, and 5 hours away gives 0 + 1 = 1.
                long daysLeft = AppUtils.fromEpochMillis(System.currentTimeMillis()).until(AppUtils.fromEpochMillis(subscription.expiryAt), ChronoUnit.DAYS) + 1;

                accountDetails = String.format("%s\n%s", beginText,
                        requireContext().getString(R.string.account_active_for, Long.toString(daysLeft)));
            }
        } else {
            accountDetails = requireContext().getString(R.string.account_inactive);
        }

        this.accountStatusView.setText(accountDetails);


        // A null or empty name falls back to the fixed label.
        if (TextUtils.isEmpty(subscription.fullname)) {
            this.accountNameView.setText("Android User");
        } else {
            this.accountNameView.setText(subscription.fullname);
        }
    }

    /**
     * Inflates the view and perfroms initial app layout and loading
     *
     * @param inflater           inflates layouted views
     * @param container          view level contents
     * @param savedInstanceState previous saved state
     * @return inflated view with loaded information and components
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        // Obtained first, because `getRuleConfig` and `updateAccountInfo` both read from it.
        storage = HermesStorage.getInstance(getContext());

        // create ad-blocking menus
        blockedContainer = root.findViewById(R.id.ad_blocking);
        directContainer = root.findViewById(R.id.direct_connections);

        accountRow = root.findViewById(R.id.manage_subscription);
        accountNameView = root.findViewById(R.id.account_name);
        accountStatusView = root.findViewById(R.id.account_info);
        accountRow.setOnClickListener(v -> PurchaseActivity.startFromSource(getContext(), "AccountDetail"));

        final View allowedAppsContainer = root.findViewById(R.id.btn_allow_apps);
        allowedAppsContainer.setOnClickListener(v -> TrustedAppsActivity.start(getContext()));

        // Clears any existing children before adding the rows again.
        blockedContainer.removeAllViews();
        final VpnConfig.RuleConfig config = getRuleConfig(storage);
        final ServerConfig serverConfig = storage.getServerPrefs();


        // Keeps only "block" rules, in the order the server config lists them.
        List<ProviderInfo> rules = new ArrayList<>();
        for (ProviderInfo e : serverConfig.rules) {
            if (e.serverCapability.equals("block")) {
                rules.add(e);
            }
        }

        for (int i = 0; i < rules.size(); i++) {
            final ProviderInfo rule = rules.get(i);
            SettingsSwitchItemView view = new SettingsSwitchItemView(getContext());
            final String title = rule.title;
            final String ruleName = rule.name;
            final boolean checked = config.blockingRules.contains(ruleName);
            final SwitchButton.OnCheckedChangeListener listener = new BlockRuleSwitchListener(this, rule);
            view.titleView.setText(title);
            // The state is set before the listener is attached, so this initial value never calls
            // `onRuleToggled`.
            view.switchButton.setChecked(checked);
            view.switchButton.setOnCheckedChangeListener(listener);

            // The last row hides its bottom divider.
            if (i == rules.size() - 1) {
                view.setBottomDividerVisibility(View.INVISIBLE);
            }

            blockedContainer.addView(view);
        }

        directContainer.removeAllViews();
        // Reads the config and server prefs again for the direct section, which follows the same
        // pattern as the block rows.
        final VpnConfig.RuleConfig directConfig = getRuleConfig(storage);
        final ServerConfig directServerConfig = storage.getServerPrefs();

        List<ProviderInfo> directRules = new ArrayList<>();
        for (ProviderInfo e : directServerConfig.rules) {
            if (e.serverCapability.equals("direct")) {
                directRules.add(e);
            }
        }

        for (int i = 0; i < directRules.size(); i++) {
            final ProviderInfo rule = directRules.get(i);
            SettingsSwitchItemView view = new SettingsSwitchItemView(getContext());
            final String title = rule.title;
            final String ruleName = rule.name;
            final boolean checked = directConfig.directRules.contains(ruleName);
            final SwitchButton.OnCheckedChangeListener listener = new DirectRuleSwitchListener(this, rule);
            view.titleView.setText(title);
            view.switchButton.setChecked(checked);
            view.switchButton.setOnCheckedChangeListener(listener);

            if (i == directRules.size() - 1) {
                view.setBottomDividerVisibility(View.INVISIBLE);
            }

            directContainer.addView(view);
        }

        // Filled after `storage` and the account views have been assigned.
        updateAccountInfo();

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Starts the installed-app scan in the background. It is throttled, so frequent resumes do
        // not repeat it within 10 seconds of a successful scan.
        InstalledAppsAdapter.startAppLoad(getContext());
    }

    /**
     * Updates only the account summary; the rule switches are not rebuilt.
     */
    public void refresh() {
        updateAccountInfo();
    }
}
