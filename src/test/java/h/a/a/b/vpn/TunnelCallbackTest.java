/*
 * Builds a VpnService under Robolectric and a TunnelController.TunnelCallback over its hermesCore
 * processInfo and networkMonitor. It then calls the callback's methods directly and checks the
 * effects: tokens and server preferences stored, a rule-config broadcast sent, per-app block
 * answers from installed packages and usage stats, and one monitor for repeated auth failures.
 * Storage is reset before each test so every callback writes to a new HermesStorage.
 */
package h.a.a.b.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.hermes.HermesStorage;
import app.model.VpnConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.torladex.vpn.app.incognitovpn.VpnService;

@RunWith(RobolectricTestRunner.class)
public class TunnelCallbackTest {
    Application app;
    HermesStorage storage;
    VpnService service;
    TunnelController.TunnelCallback callback;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HermesStorage.instance = null;
        storage = HermesStorage.getInstance(app);
        service = Robolectric.buildService(VpnService.class).create().get();
        callback = new TunnelController.TunnelCallback(service, service.hermesCore.processInfo,
                service.hermesCore.networkMonitor);
    }

    @Test
    public void tokenUpdateIsStored() {
        // Only the second argument, the proxy token, is checked in storage.
        callback.onTokenUpdated("client", "proxy-2");

        assertEquals("proxy-2", storage.getSettings().proxyToken);
    }

    @Test
    public void serverPrefsUpdateIsWhatTheNextTunnelStartsWith() {
        // Both the local copy and the server prefs read back the new server, so the next tunnel
        // start reads this update.
        callback.onServerPrefsUpdated("{\"Servers\":[{\"Ip4\":\"192.0.2.7\",\"Capabilities\":\"proxy\"}]}");

        assertEquals("192.0.2.7", storage.getLocalServerPrefs().servers.get(0).ip4);
        assertEquals("192.0.2.7", storage.getServerPrefs().servers.get(0).ip4);
    }

    @Test
    public void ruleConfigUpdateIsBroadcast() {
        callback.onRuleConfigUpdated(true);

        // The broadcast is limited to this app's package. Its status is RULE_CONFIG_UPDATED and
        // its message extra is the boolean given to the callback.
        Intent intent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("VPN_NOTIFICATION", intent.getAction());
        assertEquals("RULE_CONFIG_UPDATED", intent.getStringExtra("status"));
        assertEquals(app.getPackageName(), intent.getPackage());
        assertTrue(intent.getBooleanExtra("message", false));
    }

    @Test
    public void backgroundAppsAreBlockedSystemAppsAllowed() {
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.active", 0);
        install("com.example.idle", 0);
        long now = System.currentTimeMillis();
        // Over the last hour, active has 60000 ms, one minute, in the foreground and idle has 0.
        // Both windows end a second ago.
        for (String[] app : new String[][]{{"com.example.active", "60000"}, {"com.example.idle", "0"}}) {
            shadowOf(this.app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                    UsageStatsBuilder.newBuilder().setPackageName(app[0]).setFirstTimeStamp(now - 3600_000)
                            .setLastTimeStamp(now - 1000).setTotalTimeInForeground(Long.parseLong(app[1])).build());
        }

        // An empty string lets the process through: this app itself, a system app and an app with
        // foreground time. block_background_task is returned for the idle app and for a package
        // that was never installed.
        assertEquals("", callback.blockProcessNameRequest(app.getPackageName()));
        assertEquals("", callback.blockProcessNameRequest("com.example.system"));
        assertEquals("", callback.blockProcessNameRequest("com.example.active"));
        assertEquals("block_background_task", callback.blockProcessNameRequest("com.example.idle"));
        assertEquals("block_background_task", callback.blockProcessNameRequest("com.example.unused"));
    }

    /**
     * Registers a fake package whose flags mark it as a system or user app.
     */
    void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The check thread asks the core for its auth status, which the core answers under its lock:
     * holding that lock keeps the first thread waiting while a second failure arrives.
     */
    @Test
    public void authFailureStartsOneMonitorThatClearsLostAuth() throws Exception {
        // a start with a token the core did not issue leaves the core's auth lost
        VpnConfig config = storage.getSettings();
        config.authToken = "not-issued";
        storage.setSettings(config);
        // After the start, both tokens are stored again so the test can see the monitor clear
        // them.
        service.startHermes();
        config.authToken = "not-issued";
        config.proxyToken = "proxy";
        storage.setSettings(config);

        // Two failures arrive while this lock is held. Exactly one thread must be running the
        // monitorAuthStatus lambda, so the second failure must not start another.
        synchronized (mobile.Mobile.class) {
            callback.onAuthFailure();
            callback.onAuthFailure();
            for (int i = 0; i < 100 && monitorThreads() == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, monitorThreads());
        }
        // Once the lock is released, this waits up to five seconds for authCheckRunning to drop.
        // By then the monitor has cleared both tokens.
        for (int i = 0; i < 100 && service.authCheckRunning; i++) {
            Thread.sleep(50);
        }

        assertFalse(service.authCheckRunning);
        assertEquals("", storage.getSettings().authToken);
        assertEquals("", storage.getSettings().proxyToken);
    }

    /**
     * Counts live threads whose stack holds a frame of a lambda from monitorAuthStatus. The break
     * counts each thread once, even with several matching frames.
     */
    static int monitorThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().startsWith("lambda$monitorAuthStatus")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }
}
