/*
 * A settings card whose enabled flag is kept only in its own public field, not computed, with a
 * country name as the title for the hide-location card type.
 */
package app.ui.cards;

import android.content.Context;

import app.hermes.HermesStorage;
import app.model.Server;

public class FeatureSettingsData extends SettingsCard {

    public boolean localEnabled;

    public FeatureSettingsData(Context context, CardType type) {
        super(context, type);
    }

    @Override
    public boolean computeEnabled() {
        return false;
    }

    @Override
    public String getTitle() {
        if (type == CardType.HIDE_LOCATION) {
            return Server.countryName("US");
        }
        return super.getTitle();
    }

    @Override
    public boolean isEnabled() {
        return localEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.localEnabled = enabled;
    }

    /**
     * Binds the shared app state through the parent with a null second argument and returns this,
     * so it can be chained after the constructor.
     */
    public FeatureSettingsData withAppState(HermesStorage appState) {
        super.bind(appState, null);
        return this;
    }
}
