package app.settings.rules;

/**
 * Settings holder that AppUtils.refreshForAction saves through after a card action.
 */
public interface SettingsCallback {
    void persistSettings();
}
