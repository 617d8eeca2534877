/*
 * Lists installed apps for choosing trusted background apps. A background scan fills the shared
 * static `installedApps` with non-system apps that request INTERNET, sorted by display name.
 * `buildAppList` merges the selected packages, under one header, with the remaining scanned apps,
 * under a second header, into `AppItem` rows. The adapter shows these with two view types. Tapping
 * an app's toggle flips its package in the stored rule config. `startAppLoad` starts a scan only
 * when it wins the single permit of `loadPermit`, and the scan gives the permit back in its
 * `finally` block.
 */
package app.settings.rules;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.VpnConfig;
import app.ui.cards.SettingsCard;
import app.util.AppUtils;
import h.a.a.b.vpn.AppInspector;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.settings.TrustedAppsActivity;

/**
 * adapter to display list to the user
 */
public class InstalledAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Handed to `onToggle` on every tap. A non-null listener must be a `TrustedAppsActivity`,
     * because `onToggle` casts it to that type.
     */
    public AppSelectionListener listener;

    /**
     * Shared by every adapter instance and stays null until the first scan succeeds. A scan
     * replaces the whole list at once rather than changing it in place.
     */
    public static List<ApplicationInfo> installedApps;
    /**
     * Set only when a scan succeeds. It starts at 0, so the 10-second throttle in `startAppLoad`
     * never blocks the first scan.
     */
    public static long lastLoadTime;
    /**
     * Holds one permit. A running scan owns it from `startAppLoad` until its `finally` block, and
     * `buildAppList` waits on it.
     */
    public static final Semaphore loadPermit = new Semaphore(1);

    /**
     * Item seen in app list view
     */
    public static class AppItem {
        /**
         * Set only for header rows; app rows leave it at 0.
         */
        public int titleRes;
        /**
         * Null marks a header row, which is how `getItemViewType` tells the two kinds apart.
         */
        public ApplicationInfo appInfo;
        public PackageManager packageManager;
        public boolean selected;

        /**
         * Header row showing the given string resource, such as the "selected" or "all apps"
         * title.
         */
        public AppItem(int resid) {
            this.titleRes = resid;
        }

        /**
         * used to display an installed application
         * @param pm package manager used to load icon and label
         * @param info application info 
         * @param selected package is currently selected
         */
        public AppItem(PackageManager pm, ApplicationInfo info, boolean selected) {
            this.packageManager = pm;
            this.appInfo = info;
            this.selected = selected;
        }
    }

    /**
     * Filled by the caller, for example from `buildAppList`. The adapter only reads it by position
     * and never notifies about changes itself.
     */
    public List<AppItem> items = new ArrayList<>();

    /**
     * Has no methods. Its only use is as the object that `onToggle` casts to the activity.
     */
    public interface AppSelectionListener {
    }

    /**
     * Constructs the adapter
     * @param selectionListener listens for app selection changes
     */
    public InstalledAppsAdapter(AppSelectionListener selectionListener) {
        super();
        listener = selectionListener;
    }

    /**
     * loads the installed non-system apps that request internet access, run on a background thread
     * @param context current environment
     */
    public static void loadInstalledApps(Context context) {
        // The whole scan sits inside try/finally so that any failure is logged and the permit is
        // always released. Without the release, later `startAppLoad` calls would never start a
        // scan and `buildAppList` would wait forever.
        try {
            // Uses the application context so the background thread keeps no reference to an
            // activity.
            context = context.getApplicationContext();

            final PackageManager pm = context.getPackageManager();
            final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            final UsageStatsManager usageStatsManager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            } else {
                usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
            }

            final String localPackageName = context.getPackageName();
            final LruCache<String, Object> cache = new LruCache<>(4 * 1024 * 1024);
            final List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            final List<ApplicationInfo> newInstalledApps = new ArrayList<>();

            // Keeps an app only if it is not this app's own package, is not a system or updated
            // system app, and declares the INTERNET permission.
            for (ApplicationInfo app : apps) {
                boolean add = false;
                String packageName = app.packageName;
                if (!"org.torladex.vpn.app.incognitovpn".equals(packageName)) {
                    // Tests both flags at once, so a user-updated system app is excluded as well.
                    if ((app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                        add = false;
                    } else {
                        add = false;
                        try {
                            final PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                            // `requestedPermissions` is null for a package that declares no
                            // permissions, so such apps are not added.
                            if (packageInfo.requestedPermissions != null) {
                                for (final String permission : packageInfo.requestedPermissions) {
                                    if (Manifest.permission.INTERNET.equals(permission)) {
                                        add = true;
                                        break;
                                    }
                                }
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                            // A package uninstalled between the two package manager calls is
                            // dropped.
                            add = false;
                        }
                    }

                    if (add) {
                        newInstalledApps.add(app);
                    }
                }
            }

            // Sorts by each app's label as loaded through the package manager.
            Collections.sort(newInstalledApps, new ApplicationInfo.DisplayNameComparator(pm));
            // The new list is published only after it is complete and sorted. If an exception
            // occurs, the old list and `lastLoadTime` stay as they were.
            installedApps = newInstalledApps;
            // The timestamp is set only on success, so a failed scan can be retried straight away.
            lastLoadTime = System.currentTimeMillis();
        } catch (Exception error) {
            FirebaseCrashlytics.getInstance().recordException(error);
            Log.d("l", "loadingSystemApps: ", error);
        } finally {
            loadPermit.release();
        }
    }

    /**
     * Prepares the list items from the selected packages and the loaded installed apps
     * @param app lookup for package manager, context and application info
     * @param newApps selected packages
     * @return list items with headers, selected apps first
     */
    public static List<AppItem> buildAppList(AppInspector app, Set<String> newApps) {
        // The result can hold selected packages even while no scan has finished, so the "all apps"
        // part may be missing.
        final PackageManager pm = app.packageManager;
        final List<AppItem> itemList = new ArrayList<>();

        // Selected packages for which `getAppInfo` returns null are skipped. For example, with
        // `{a, b}` where b is gone, the rows are the header and then a.
        if (newApps.size() > 0) {
            itemList.add(new AppItem(R.string.ft_selected));
            for (final String pkg : newApps) {
                final ApplicationInfo model = app.getAppInfo(pkg);
                if (model != null) {
                    itemList.add(new AppItem(pm, model, true));
                }
            }
        }

        // While `installedApps` is null, `lastLoadTime` is still 0, so this starts a scan unless
        // one already holds the permit.
        if (installedApps == null) {
            startAppLoad(app.context);
        }

        // wait for a running load to finish
        if (installedApps == null) {
            // Blocks until no scan holds the permit, then releases it at once so later scans can
            // run. An interrupted wait releases nothing, and the list may still be null afterwards.
            try {
                loadPermit.acquire();
                loadPermit.release();
            } catch (InterruptedException ignored) {
            }
        }

        // Reads the static field once, so a scan finishing during the loop cannot swap the list
        // underneath it.
        List<ApplicationInfo> loadedApps = installedApps;

        // A null or empty scan result adds no "all apps" header.
        if (loadedApps != null && loadedApps.size() > 0) {
            itemList.add(new AppItem(R.string.ft_all_apps));
            for (final ApplicationInfo item : loadedApps) {
                // Skips packages already listed as selected. For example, selected `{x}` with
                // installed `[x, y, z]` gives: selected header, x ticked, all-apps header, y, z.
                if (!newApps.contains(item.packageName)) {
                    itemList.add(new AppItem(pm, item, false));
                }
            }
        }

        return itemList;
    }

    /**
     * Returns at once on the calling thread. It does nothing within 10000 ms of the last
     * successful scan, or while another scan holds the permit.
     */
    public static void startAppLoad(final Context context) {
        if (System.currentTimeMillis() - lastLoadTime < 10000L) {
            return;
        }
        if (loadPermit.tryAcquire()) {
            new Thread(() -> loadInstalledApps(context)).start();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Type 0 is a header and type 1 is an app row; these values must match the cases in
     * `onCreateViewHolder`.
     */
    @Override
    public int getItemViewType(int position) {
        final AppItem item = items.get(position);
        return item.appInfo == null ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ignores positions past the end of `items`, which can happen if the list shrank without
        // the adapter being notified.
        if (position >= items.size()) {
            return;
        }

        final AppItem item = items.get(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).labelView.setText(item.titleRes);

        } else if (holder instanceof AppViewHolder) {
            final AppViewHolder appViewHolder = (AppViewHolder) holder;
            final AppSelectionListener selectionListener = listener;
            // The icon and label are loaded through the package manager on every bind.
            appViewHolder.iconView.setImageDrawable(item.appInfo.loadIcon(item.packageManager));
            appViewHolder.labelView.setText(item.appInfo.loadLabel(item.packageManager));
            appViewHolder.toggleView.setImageResource(item.selected ? R.drawable.ft_apps_tick : R.drawable.ft_apps_untick);
            // A new click listener is attached on each bind, because recycled holders must not
            // keep an earlier item.
            appViewHolder.toggleView.setOnClickListener(v -> AppViewHolder.onToggle(selectionListener, item, v));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return HeaderViewHolder.create(parent);

            case 1:
                return AppViewHolder.create(parent);

        }
        return null;
    }

    /**
     * single application in the list
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView labelView;
        public ImageView toggleView;

        public static AppViewHolder create(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.layout_app_list_item, parent, false);
            return new AppViewHolder(itemView);
        }

        /**
         * Constructs a recyclers view to show specific details of the given
         * slice of data
         * @param itemView root component holding all related components
         */
        public AppViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.app_icon);
            labelView = itemView.findViewById(R.id.app_name);
            toggleView = itemView.findViewById(R.id.app_toggle);

            itemView.findViewById(R.id.app_item_root);
        }

        /**
        * alters currently displayed application list to indicate user activity
        * @param listener specific selection listener to toggle state
        * @param app data requiring binded to the view
        * @param iconView view affected by user interaction
        */
        public static void onToggle(final AppSelectionListener listener, final AppItem app, final View iconView) {
            // Does nothing for a null listener or a header row.
            if (listener == null) {
                return;
            }

            ApplicationInfo info = app.appInfo;
            if (info == null) {
                return;
            }

            final TrustedAppsActivity activity = (TrustedAppsActivity) listener;
            // Locks on the activity so that two toggles made through this method cannot interleave
            // their read-modify-write of the stored config.
            synchronized (activity) {
                final VpnConfig.RuleConfig config = SettingsFragment.getRuleConfig(activity.storage);
                // A ticked app is removed from the trusted set and an unticked one is added. The
                // item's own `selected` flag is not changed here.
                if (app.selected) {
                    config.trustedBackgroundApps.remove(info.packageName);
                } else {
                    config.trustedBackgroundApps.add(info.packageName);
                }
                // Uses the same storage key that `getRuleConfig` reads, so the next read sees this
                // change.
                activity.storage.putObject("settings_rule_config", config);
            }

            // Re-reads the saved config after the lock is released and passes it to the background
            // load together with a weak activity reference.
            final VpnConfig.RuleConfig config = SettingsFragment.getRuleConfig(activity.storage);
            final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
            AsyncTask.execute(()->activity.loadTrustedApps(config, activityWeakReference));
            AppUtils.refreshForAction(SettingsCard.CardType.DATA_CONTROL);
        }
    }

    /**
     * extends over application holder to visualize a header
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView labelView;

        public static HeaderViewHolder create(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.layout_app_list_header, parent, false);
            return new HeaderViewHolder(itemView);
        }

        public HeaderViewHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.app_item_root);

            labelView = itemView.findViewById(R.id.label);
        }
    }


}
