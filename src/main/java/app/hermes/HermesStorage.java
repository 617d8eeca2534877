/*
 * Stores the app's settings, subscription, server preferences and arbitrary Gson-serialized
 * objects in one process-wide SharedPreferences store. On API 23 and up the store is encrypted,
 * and entries left in the older plain "VPN" file are moved into it and removed from that file; if
 * the encrypted store can't be created, the plain file is used instead. Getters turn a missing or
 * unreadable entry into a default or null, and writes use apply(), so they return before the data
 * reaches disk. setSubscription links the parts: it stores the subscription, copies its token into
 * the settings and refreshes server preferences through Hermes.
 */
package app.hermes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.gson.Gson;

import app.model.ServerConfig;
import app.model.Subscription;
import app.model.VpnConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The type Hermes storage.
 */
public class HermesStorage {
    /**
     * The field is volatile and written only under the class lock, so a thread that sees it
     * non-null also sees a fully built instance.
     */
    public volatile static HermesStorage instance;
    public final SharedPreferences prefs;

    /**
     * Get instance hermes storage.
     *
     * @param context the context
     * @return the hermes storage
     */
    public static HermesStorage getInstance(Context context) {
        // The unlocked check skips the lock once the instance exists, and the second check inside
        // the lock stops two racing first callers from each building one. The application context
        // is passed, so the singleton holds no activity.
        if (instance == null) {
            synchronized (HermesStorage.class) {
                if (instance == null) {
                    instance = new HermesStorage(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public HermesStorage(Context context) {
        SharedPreferences current;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                current = EncryptedSharedPreferences.create(
                        "hermes_storage",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                SharedPreferences old = context.getSharedPreferences("VPN", Context.MODE_PRIVATE);
                // Migration runs only while the old file still has entries, and it removes them
                // afterwards, so later starts skip this step.
                if (!old.getAll().isEmpty()) {
                    migratePreferences(old, current, true);
                }
            } catch (Exception e) {
                // If create throws, migration never ran, so the plain file still holds its entries
                // and the app goes on reading them there.
                Log.d("f", "HermesStorage: initialize encrypted SharedPreferences failed.", e);
                // fall back to plain shared preferences
                current = context.getSharedPreferences("VPN", Context.MODE_PRIVATE);
            }
        } else {
            current = context.getSharedPreferences("VPN", Context.MODE_PRIVATE);
        }

        prefs = current;
    }

    /**
     * Copies each entry with its SharedPreferences type, then, with clean set, removes the same
     * keys from the source. The target edit is applied in finally, so entries copied before an
     * exception are still written, and only keys read before that point are removed. The unchecked
     * cast relies on string sets being the only set type SharedPreferences stores.
     */
    @SuppressWarnings("unchecked")
    public static void migratePreferences(SharedPreferences from, SharedPreferences to, boolean clean) {
        SharedPreferences.Editor target = to.edit();
        HashSet<String> keys = new HashSet<>();

        try {
            for (Map.Entry<String, ?> e : from.getAll().entrySet()) {
                String key = e.getKey();
                Object val = e.getValue();
                keys.add(key);

                if (val instanceof String) {
                    target.putString(key, (String) val);
                } else if (val instanceof Boolean) {
                    target.putBoolean(key, (Boolean) val);
                } else if (val instanceof Integer) {
                    target.putInt(key, (Integer) val);
                } else if (val instanceof Float) {
                    target.putFloat(key, (Float) val);
                } else if (val instanceof Long) {
                    target.putLong(key, (Long) val);
                } else if (val instanceof Set<?>) {
                    target.putStringSet(key, (Set<String>) val);
                }
            }
        } catch (Exception ex) {
            Log.d("f", "migrate failed", ex);
        } finally {
            target.apply();
        }

        if (clean) {
            SharedPreferences.Editor source = from.edit();

            try {
                for (String key : keys) {
                    source.remove(key);
                }
            } catch (Exception ex) {
                Log.d("f", "clean from failed", ex);
            } finally {
                source.apply();
            }
        }
    }

    /**
     * Get object t.
     *
     * @param <T>   the type parameter
     * @param key   the key
     * @param clazz the clazz
     * @return the t
     */
    public <T> T getObject(String key, Class<T> clazz) {
        // Returns null both when the key is absent and when the stored JSON doesn't fit clazz;
        // catching Throwable maps any Gson failure to null. Reads what putObject writes.
        String ret = prefs.getString(key, null);
        if (ret == null) {
            return null;
        }

        try {
            return new Gson().fromJson(ret, clazz);
        } catch (Throwable err) {
            return null;
        }
    }

    /**
     * Gets local server prefs.
     *
     * @return the server prefs
     */
    public ServerConfig getLocalServerPrefs() {
        // Same read as getServerPrefs: a missing entry gives a fresh ServerConfig, never null.
        String ret = prefs.getString("server_prefs", null);
        if (ret == null) {
            return new ServerConfig();
        }

        return ServerConfig.parse(ret);
    }

    /**
     * Gets server prefs.
     *
     * @return the server prefs
     */
    public ServerConfig getServerPrefs() {
        String ret = prefs.getString("server_prefs", null);
        if (ret == null) {
            return new ServerConfig();
        }

        return ServerConfig.parse(ret);
    }

    /**
     * Gets settings.
     *
     * @return the settings
     */
    public VpnConfig getSettings() {
        // With nothing stored, defaults are built and the listener is notified, but nothing is
        // written, so every such call makes a new object and notifies again.
        String ret = prefs.getString("settings", null);
        if (ret == null) {
            final VpnConfig config = VpnConfig.defaults();
            // Read once into a local, so a concurrent change of the static field can't null it
            // between the check and the call.
            SettingsListener callback = listener;
            if (callback != null) {
                callback.onSettingsLoaded(config);
            }
            return config;
        }

        return VpnConfig.fromJson(ret);
    }

    /**
     * Gets subscription.
     *
     * @return the subscription
     */
    public Subscription getSubscription() {
        String ret = prefs.getString("settings_subscription", null);
        if (ret == null) {
            return new Subscription();
        }

        // A stored subscription that Subscription.parse rejects is treated like a missing one.
        try {
            return Subscription.parse(ret, null);
        } catch (HermesException e) {
            return new Subscription();
        }
    }

    /**
     * The interface On Settings Loaded
     */
    public interface SettingsListener {
        /**
         * On Settings Loaded
         *
         * @param vpnConfig the settings
         */
        void onSettingsLoaded(VpnConfig vpnConfig);
    }

    /**
     * Static, so one listener serves every instance; only getSettings calls it, and only when no
     * settings are stored.
     */
    public static SettingsListener listener;

    /**
     * Clear settings.
     */
    public void clearSettings() {
        // Every other setting is kept: only the two tokens are blanked, while server prefs and the
        // subscription are dropped in the same edit.
        final VpnConfig config = this.getSettings();
        config.authToken = "";
        config.proxyToken = "";

        prefs.edit()
                .putString("settings", config.toString())
                .remove("server_prefs")
                .remove("settings_subscription")
                .apply();
    }

    /**
     * Sets server prefs.
     *
     * @param prefs the prefs
     */
    public void setServerPrefs(ServerConfig prefs) {
        this.prefs.edit()
                .putString("server_prefs", prefs.toString())
                .apply();
    }

    /**
     * Sets settings.
     *
     * @param settings the settings
     */
    public void setSettings(VpnConfig settings) {
        this.prefs.edit()
                .putString("settings", settings.toString())
                .apply();
    }

    /**
     * Put object.
     *
     * @param <T>   the type parameter
     * @param key   the key
     * @param value the value
     */
    public <T> void putObject(String key, T value) {
        String ret = new Gson().toJson(value);
        prefs.edit().putString(key, ret).apply();
    }

    /**
     * Sets subscription.
     *
     * @param subscription the subscription
     * @param isRestoring  the is restoring
     */
    public void setSubscription(Subscription subscription, boolean isRestoring) {
        // With expiryAt 0 the stored subscription, settings and server prefs all stay unchanged.
        if (subscription.expiryAt == 0) {
            // invalid subscription
            return;
        }

        prefs.edit().putString("settings_subscription", subscription.toString()).apply();
        // When restoring, only the subscription is stored; settings and server prefs are left as
        // they are.
        if (!isRestoring) {
            String accessToken = subscription.authToken;
            if (accessToken == null || accessToken.isEmpty()) {
                return;
            }

            VpnConfig conf = getSettings();
            conf.authToken = accessToken;
            setSettings(conf);

            if (!accessToken.isEmpty()) {
                // This local prefs shadows the field. Hermes.parseServerPrefs returns null for a
                // reply of two characters or fewer, and then the stored server prefs stay as they
                // were.
                ServerConfig prefs = Hermes.parseServerPrefs(accessToken);
                if (prefs != null) {
                    setServerPrefs(prefs);
                }
            }
        }
    }
}
