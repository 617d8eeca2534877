/*
 * Looks up installed apps and checks this app's usage-access permission. It also holds the caches
 * that TunnelController.TunnelCallback reads and fills when deciding whether a connection's app is
 * a system app or has been in the foreground. The system services are fetched once in the
 * constructor and reused.
 */
package h.a.a.b.vpn;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.util.LruCache;

import java.util.Map;

public class AppInspector {
    public final String TAG = AppInspector.class.getSimpleName();
    public final Context context;
    public final String packageName;
    public final PackageManager packageManager;
    public final UsageStatsManager usageStatsManager;
    public final AppOpsManager appOpsManager;
    /**
     * Maps a package name to whether it is a system app; filled by
     * TunnelCallback.blockProcessNameRequest.
     */
    public final LruCache<String, Boolean> appInfoCache;

    /**
     * Latest aggregated usage stats and the time they were fetched. TunnelCallback reuses them for
     * under 1000 ms and resets the time to 0 after a failed query.
     */
    public volatile Map<String, UsageStats> usageStatsCache;
    public volatile long usageStatsTime;
    /**
     * Look-back span for the usage query in milliseconds: 24 * 3600 * 1000 = 86,400,000, one day.
     */
    public long usageWindow;

    @SuppressLint("WrongConstant")
    public AppInspector(Context context) {
        this.context = context.getApplicationContext();

        packageManager = this.context.getPackageManager();
        appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            usageStatsManager = (UsageStatsManager) this.context.getSystemService("usagestats");
        } else {
            usageStatsManager = (UsageStatsManager) this.context.getSystemService("usagestats");
        }

        packageName = context.getPackageName();
        appInfoCache = new LruCache<>(4 * 1024 * 1024);
        usageWindow = 24 * 3600 * 1000L;
    }

    public ApplicationInfo getAppInfo(String pkgName) {
        // Null, empty and the "/HermesServer/" marker return null without any lookup. An unknown
        // package also returns null, after logging.
        if (pkgName == null || pkgName.length() == 0 || "/HermesServer/".equals(pkgName)) {
            return null;
        } else {
            try {
                return packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            } catch (Exception e) {
                Log.d(TAG, "getApplicationInfo: packageName = " + pkgName + "; e = " + e);
                return null;
            }
        }
    }

    public boolean hasUsageAccess() {
        int mode = AppOpsManager.MODE_ERRORED;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mode = appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
            } else {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
            }
        } catch (Exception e) {
            // ignore
        }

        // Only MODE_ALLOWED counts. A thrown exception leaves MODE_ERRORED, so the result is
        // false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

}
