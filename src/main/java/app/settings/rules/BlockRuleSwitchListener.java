package app.settings.rules;

import app.model.ProviderInfo;

import org.torladex.vpn.app.incognitovpn.ui.views.switchbutton.SwitchButton;

/**
 * Listens to update the toggled rule
 */
public class BlockRuleSwitchListener implements SwitchButton.OnCheckedChangeListener {

    public final SettingsFragment fragment;
    public final ProviderInfo rule;

    /**
     * Constructs fragment and rule
     *
     * @param settingsFragment reference to settings fragment to notify of config change
     * @param blockingRule     rule to be toggled for user config
     */
    public BlockRuleSwitchListener(SettingsFragment settingsFragment, ProviderInfo blockingRule) {
        fragment = settingsFragment;
        rule = blockingRule;
    }

    /**
     * delegates to update the toggled rule for the respective block type rule
     *
     * @param view the switch that was toggled
     * @param isOn boolean indicating if it selected or not
     */
    @Override
    public void onCheckedChanged(SwitchButton view, boolean isOn) {
        // Each switch has its own listener bound to one rule, so the fragment learns which rule
        // changed.
        fragment.onRuleToggled(rule, isOn);
    }

    /**
     * Returning false lets every toggle through; this listener never vetoes a change.
     */
    @Override
    public boolean interceptCheckedChange(SwitchButton button, boolean isChecked) {
        return false;
    }
}
