/*
 * SettingsCard models one toggleable feature card. The constructor picks the card's strings and
 * icons by type. bind attaches the storage session, reads the enabled state from the live rule
 * config and builds the adapter for the card's list. setEnabled rewrites the live rule config
 * through applyToConfig, then pushes the rules and local server preferences to
 * Hermes.applySettings on a new thread. bind must run before computeEnabled, setEnabled,
 * syncSettings or getTitle, because they all read the session field that bind sets.
 */
package app.ui.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.settings.rules.SettingsFragment;
import app.hermes.Hermes;
import app.hermes.HermesStorage;
import app.model.ProxyInfo2;
import app.model.Server;
import app.model.ServerConfig;
import app.model.ServerIndex;
import app.model.VpnConfig;
import app.ui.util.BitmapCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.home.FeatureDetailView;
import org.torladex.vpn.app.incognitovpn.ui.home.LocationsView;

public class SettingsCard implements Serializable {
    /**
     * Read only by getTitle for non-location cards, so HIDE_LOCATION leaves it at 0 and takes its
     * title from the default server instead.
     */
    public int textRes;
    public int titleRes;
    public int hintRes;
    public int summaryRes;

    /**
     * primaryIcon is the feature's own switch drawable, and secondaryIcon is the same off-switch
     * drawable for all three types.
     */
    public Bitmap primaryIcon;
    public Bitmap secondaryIcon;
    /**
     * Cached toggle state: bind sets it from computeEnabled and setEnabled from its argument, and
     * isEnabled returns it without rereading the settings.
     */
    public boolean enabled;

    public Resources resources;
    /**
     * Stays null until bind runs; every method that reads settings dereferences it.
     */
    public HermesStorage session;
    /**
     * Holds an adapter rather than a view holder: a FeatureAdapter for the first two types, and a
     * LocationsAdapter for HIDE_LOCATION.
     */
    public RecyclerView.Adapter viewHolder;
    public View.OnClickListener clickListener;
    public CardType type;

    public SettingsCard(@NonNull Context context, @NonNull CardType cardType) {
        this.resources = context.getResources();
        this.type = cardType;
        // Ordinals 0, 1 and 2 are AD_BLOCKS, DATA_CONTROL and HIDE_LOCATION in enum declaration
        // order, so reordering CardType silently remaps every branch here and in the other ordinal
        // switches.
        int i = type.ordinal();
        if (i == 0) {
            this.titleRes = R.string.card_ad_block_title;
            this.summaryRes = R.string.card_ad_block_summary;
            this.textRes = R.string.card_ad_block_text;
            this.hintRes = R.string.card_ad_block_hint;
            this.primaryIcon = BitmapCache.loadBitmap(context, R.drawable.ic_switch_ad_block);
            this.secondaryIcon = BitmapCache.loadBitmap(context, R.drawable.ic_switch_off);
        } else if (i == 1) {
            this.titleRes = R.string.card_data_control_title;
            this.summaryRes = R.string.card_data_control_summary;
            this.textRes = R.string.card_data_control_text;
            this.hintRes = R.string.card_data_control_hint;
            this.primaryIcon = BitmapCache.loadBitmap(context, R.drawable.ic_switch_data_control);
            this.secondaryIcon = BitmapCache.loadBitmap(context, R.drawable.ic_switch_off);
        } else if (i == 2) {
            this.titleRes = R.string.card_hide_location_title;
            this.summaryRes = R.string.card_hide_location_summary;
            this.hintRes = R.string.card_hide_location_hint;
            this.primaryIcon = BitmapCache.loadBitmap(context, R.drawable.ic_switch_hide_location);
            this.secondaryIcon = BitmapCache.loadBitmap(context, R.drawable.ic_switch_off);
        } else {
            // Reached only by an enum constant added beyond the three handled here.
            throw new RuntimeException("unsupported type " + type);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Tells whether the card's feature is enabled in the current settings.
     *
     * @return true if enabled, and false if not.
     */
    public boolean computeEnabled() {
        VpnConfig.RuleConfig rules = this.session.getSettings().ruleConfig;
        // The card counts as enabled as soon as at least one blocking rule exists; an empty list
        // gives false.
        boolean blockingEnabled = !(new LinkedHashSet(rules.blockingRules)).isEmpty();
        // This writes to the live settings: with processNameBlocking set, blockBackgroundApp becomes
        // true, so DATA_CONTROL reads as enabled.
        if (rules.processNameBlocking) {
            rules.blockBackgroundApp = true;
        }

        boolean bgAppControlEnabled = rules.blockBackgroundApp;
        ProxyInfo2 defaultServer = rules.getDefaultServer();
        // For example, a default server that is direct yields false, and so does one that is empty
        // or block; any other default counts as a changed location.
        boolean locationChanged = !defaultServer.isEmpty() && !defaultServer.isBlock() && !defaultServer.isDirect();
        // All three flags are computed for every type, so the processNameBlocking write above
        // happens even when the card is not DATA_CONTROL.
        int i = type.ordinal();
        if (i == 0) {
            return blockingEnabled;
        } else if (i == 1) {
            return bgAppControlEnabled;
        } else if (i == 2) {
            return locationChanged;
        } else {
            return false;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        applyEnabled();
        // applyEnabled edits the session settings on the caller's thread before the thread starts,
        // so the background work only pushes already-stored settings.
        new Thread(this::syncSettings).start();
    }

    public void syncSettings() {
        // Reads the settings when the thread runs, not when setEnabled was called.
        VpnConfig.RuleConfig ruleConfig = this.session.getSettings().ruleConfig;
        ServerConfig serverConfig = session.getLocalServerPrefs();
        Hermes.applySettings(ruleConfig, serverConfig);
    }

    public void applyEnabled() {
        applyToConfig(session, type, enabled);
    }

    /**
     * Returns this so creation and binding can be chained; it must precede the other
     * session-reading methods.
     */
    public SettingsCard bind(HermesStorage session, View.OnClickListener clickListener) {
        this.session = session;
        this.clickListener = clickListener;
        // Computed before the adapter is built, and it may set blockBackgroundApp as a side
        // effect.
        this.enabled = computeEnabled();

        int i = this.type.ordinal();
        if (i == 0 || i == 1) {
            this.viewHolder = new FeatureDetailView.FeatureAdapter();
        } else if (i == 2) {
            final LocationsView.LocationsAdapter feature = new LocationsView.LocationsAdapter(
                    session,
                    "proxy",
                    // forward item clicks to the card's click listener
                    view -> {
                        if (this.clickListener != null) {
                            this.clickListener.onClick(view);
                        }
                    }
            );

            // servers offering the capability, listed as free countries first, then premium ones
            ServerConfig serverConfig = feature.purchaseManager.getServerPrefs();
            // The adapter's title doubles as the capability name that servers are filtered by.
            String capability = feature.title;
            ArrayList<Server> servers = new ArrayList<>();
            for (Server server : serverConfig.servers) {
                if (server.hasCapability(capability)) {
                    servers.add(server);
                }
            }
            // The index splits the filtered servers into free and paid country maps, whose key
            // order becomes the row order.
            ServerIndex index = new ServerIndex(capability, servers);
            ArrayList<LocationsView.LocationData> items = new ArrayList<>();
            for (String country : index.freeServersByCountry.keySet()) {
                items.add(new LocationsView.LocationData(country, false));
            }
            // Only the first row of each group carries a header. For example, with 2 free and 3
            // paid countries, row 0 gets "Free Countries" and row 2 gets "Premium Countries"; a
            // group with no rows gets no header.
            if (!items.isEmpty()) {
                LocationsView.LocationData firstFree = items.get(0);
                firstFree.hasTitle = true;
                firstFree.title = "Free Countries";
            }
            // freeCount marks where paid rows begin, so it must be taken before the paid loop
            // appends.
            int freeCount = items.size();
            for (String country : index.paidServersByCountry.keySet()) {
                items.add(new LocationsView.LocationData(country, true));
            }
            if (items.size() > freeCount) {
                LocationsView.LocationData firstPremium = items.get(freeCount);
                firstPremium.hasTitle = true;
                firstPremium.title = "Premium Countries";
            }
            feature.locations = items;
            // The list is replaced wholesale, so the adapter is told to rebind everything.
            feature.notifyDataSetChanged();
            this.viewHolder = feature;

            // Without an active subscription the card shows as off even when a location is
            // configured; only the cached flag changes, not the stored settings.
            if (this.enabled && !session.getSubscription().isActive()) {
                this.enabled = false;
            }
        } else {
            throw new RuntimeException("unsupported type " + this.type);
        }

        return this;
    }

    /**
     * Edits the live rule config in the session, using the rule config from
     * SettingsFragment.getRuleConfig as the source of the user's lists. Turning a feature off
     * empties its list, and turning it on refills the list from that saved copy. Any exception is
     * recorded to Crashlytics and swallowed, so an edit that fails midway is not written back.
     */
    public static void applyToConfig(HermesStorage session, CardType type, boolean value) {
        try {
            VpnConfig.RuleConfig savedRules = SettingsFragment.getRuleConfig(session);
            VpnConfig settings = session.getSettings();
            VpnConfig.RuleConfig editRules = settings.ruleConfig;

            int i = type.ordinal();
            if (i == 0) {
                // Clearing first means false leaves the list empty and true rebuilds it without
                // duplicates.
                if (!editRules.blockingRules.isEmpty()) {
                    editRules.blockingRules.clear();
                }
                if (value) {
                    // The copy removes duplicates while keeping the saved order, and each rule
                    // goes through addBlockingRule rather than a direct add.
                    LinkedHashSet rules = new LinkedHashSet(savedRules.blockingRules);
                    Iterator rulesIterator = rules.iterator();
                    while (rulesIterator.hasNext()) {
                        String ruleName = (String) rulesIterator.next();
                        editRules.addBlockingRule(ruleName);
                    }
                }
            } else if (i == 1) {
                if (!editRules.trustedBackgroundApps.isEmpty()) {
                    editRules.trustedBackgroundApps.clear();
                }
                // DATA_CONTROL also sets the flag itself, so a later computeEnabled reads the new
                // value back.
                if (value != editRules.blockBackgroundApp) {
                    editRules.blockBackgroundApp = value;
                }
                if (value) {
                    LinkedHashSet rules = new LinkedHashSet(savedRules.trustedBackgroundApps);
                    Iterator rulesIterator = rules.iterator();
                    while (rulesIterator.hasNext()) {
                        String ruleName = (String) rulesIterator.next();
                        editRules.trustedBackgroundApps.add(ruleName);
                    }
                }
            } else if (i == 2) {
                // HIDE_LOCATION toggles only directRules here and leaves the default server
                // unchanged.
                if (!editRules.directRules.isEmpty()) {
                    editRules.directRules.clear();
                }
                if (value) {
                    LinkedHashSet rules = new LinkedHashSet(savedRules.directRules);
                    Iterator rulesIterator = rules.iterator();
                    while (rulesIterator.hasNext()) {
                        String ruleName = (String) rulesIterator.next();
                        editRules.directRules.add(ruleName);
                    }
                }
            }

            // Writes the edited settings object back to the session, so the change persists beyond
            // the in-memory edit.
            session.setSettings(settings);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Set all enabled locations to direct (disable)
     *
     * @param ruleConfig VPN rule config whose default server configuration is set to direct
     */
    public static void replaceEntries(VpnConfig.RuleConfig ruleConfig) {
        // Builds a single direct proxy entry whose spec string becomes the value for every routing
        // entry below.
        ProxyInfo2 directServer = new ProxyInfo2(null, null, "direct");
        ruleConfig.setDefaultServer(directServer);

        if (!ruleConfig.directRules.isEmpty()) {
            ruleConfig.directRules.clear();
        }

        // Iterating over a copy keeps the loop independent of the writes made to the map inside
        // it.
        Set<Map.Entry<String, String>> prioritizedEntries = new LinkedHashMap<>(ruleConfig.prioritizedRules).entrySet();
        for (Map.Entry<String, String> entries : prioritizedEntries) {
            String key = entries.getKey();
            String newValue = directServer.toSpec();
            String existingValue = ruleConfig.prioritizedRules.get(key);

            // Keys are kept and only their values become the direct spec; entries that already
            // match are skipped.
            if (existingValue == null || !existingValue.equals(newValue)) {
                ruleConfig.prioritizedRules.put(key, newValue);
            }
        }

        // splitRules gets the same rewrite, so after this call every prioritized and split entry
        // points at the direct spec.
        Set<Map.Entry<String, String>> routingEntries = new LinkedHashMap<>(ruleConfig.splitRules).entrySet();
        for (Map.Entry<String, String> entries : routingEntries) {
            String key = entries.getKey();
            String newValue = directServer.toSpec();
            String existingValue = ruleConfig.splitRules.get(key);

            if (existingValue == null || !existingValue.equals(newValue)) {
                ruleConfig.splitRules.put(key, newValue);
            }
        }
    }

    /**
     * For HIDE_LOCATION, an auto default server is shown as the country name derived from its
     * address, and any other server is shown by its note. Other types use textRes.
     */
    public String getTitle() {
        if (type == CardType.HIDE_LOCATION) {
            ProxyInfo2 locationName = session.getSettings().ruleConfig.getDefaultServer();
            if (locationName.isAuto()) {
                return Server.countryName(locationName.address);
            } else {
                return locationName.note;
            }
        } else {
            return resources.getString(this.textRes);
        }
    }

    /**
     * Constant order is load-bearing, because the class switches on ordinal values rather than on
     * the constants.
     */
    public static enum CardType {
        AD_BLOCKS,
        DATA_CONTROL,
        HIDE_LOCATION
    }
}
