/*
 * Drives VpnService with Robolectric start intents and reads its results. The tests check the
 * ordered status broadcasts, the hermesCore connected flag and whether the service stopped itself.
 * A failed connect must also clear the stored tokens, and blocked requests must reach the counter
 * and alert tables. ShadowBuilder turns the builder's address, route, DNS and proxy calls into
 * no-ops, and its establish returns a descriptor for a temporary file. start() waits until the
 * connect thread has finished one way or the other.
 */
package org.torladex.vpn.app.incognitovpn;

import static org.torladex.vpn.app.incognitovpn.storage.Databases.bg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import app.alert.AlertDaoImpl;
import app.alert.RecordData;
import app.alert.RecordDaoImpl;
import app.hermes.Hermes;
import app.hermes.HermesStorage;
import app.model.VpnConfig;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.torladex.vpn.app.incognitovpn.storage.AppDatabase;
import org.torladex.vpn.app.incognitovpn.storage.Databases;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnServiceTest.ShadowBuilder.class)
public class VpnServiceTest {
    /**
     * statuses() asserts that every broadcast is limited to this package.
     */
    static final String PKG = "org.torladex.vpn.app.incognitovpn";

    /** The framework's Builder needs the device's address parser and VPN manager. */
    @Implements(android.net.VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * This is held in a static field so the file stays open, which keeps its descriptor listed
         * in /proc/self/fd while establish scans for it.
         */
        static RandomAccessFile tunFile;
        @RealObject android.net.VpnService.Builder real;

        /**
         * Each of these returns the real builder untouched, so chained calls keep working while
         * nothing is configured.
         */
        @Implementation protected android.net.VpnService.Builder addAddress(String address, int prefix) { return real; }
        @Implementation protected android.net.VpnService.Builder addDnsServer(String address) { return real; }
        @Implementation protected android.net.VpnService.Builder addRoute(String address, int prefix) { return real; }
        @Implementation protected android.net.VpnService.Builder setHttpProxy(android.net.ProxyInfo proxy) { return real; }

        /** An open file stands for the tunnel; its descriptor number is read from /proc. */
        @Implementation protected ParcelFileDescriptor establish() throws Exception {
            File tun = File.createTempFile("tun", null);
            tunFile = new RandomAccessFile(tun, "rw");
            int fd = -1;
            // Compares each descriptor's link target with the temp file's resolved path. Entries
            // that cannot be read are skipped. If no entry matches, fd stays -1, and if several
            // match, the last one wins.
            for (File f : new File("/proc/self/fd").listFiles()) {
                try {
                    // toRealPath resolves any symbolic links in the temp directory, so the path
                    // matches what the /proc link points to.
                    if (Files.readSymbolicLink(f.toPath()).equals(tun.toPath().toRealPath())) fd = Integer.parseInt(f.getName());
                } catch (Exception ignored) {
                }
            }
            final int tunFd = fd;
            // The wrapper opens the same file a second time, but getFd and detachFd report the
            // RandomAccessFile's number, so code that takes the raw descriptor gets one that stays
            // open.
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)) {
                @Override public int getFd() { return tunFd; }
                @Override public int detachFd() { return tunFd; }
            };
        }
    }

    Application app;
    HermesStorage storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HermesStorage.instance = null;
        storage = HermesStorage.getInstance(app);
    }

    /**
     * Copies the recorded broadcasts and returns their "status" extras in the order they were
     * sent.
     */
    List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            assertEquals(PKG, i.getPackage());
            out.add(i.getStringExtra("status"));
        }
        return out;
    }

    /**
     * The service gets create and then startCommand with flags 0 and startId 1. The loop then
     * polls for up to 100 rounds of 100 ms (ten seconds) until the service is connected or has
     * stopped itself.
     */
    ServiceController<VpnService> start(String action) throws Exception {
        ServiceController<VpnService> controller = Robolectric.buildService(VpnService.class,
                new Intent(app, VpnService.class).setAction(action)).create().startCommand(0, 1);
        // the start thread's last step: connected on success, stopSelf after a failure
        for (int i = 0; i < 100 && !(controller.get().hermesCore.connected || shadowOf(controller.get()).isStoppedBySelf()); i++) {
            Thread.sleep(100);
        }
        return controller;
    }

    @Test
    public void connectBroadcastsConnectingThenConnected() throws Exception {
        // Stores the login result as the subscription so the connect has a valid token.
        storage.setSubscription(Hermes.loginWithToken(MainApplication.hashedId), false);

        VpnService service = start("org.torladex.vpn.hermes.CONNECT").get();

        assertEquals(Arrays.asList("CONNECTING", "CONNECTED"), statuses());
        assertTrue(service.hermesCore.connected);
        assertEquals("", Hermes.getCoreVersion());
        // Disconnects so the connection does not outlive the test.
        service.disconnect();
    }

    @Test
    public void disconnectBroadcastsDisconnectedAndStops() throws Exception {
        storage.setSubscription(Hermes.loginWithToken(MainApplication.hashedId), false);
        ServiceController<VpnService> controller = start("org.torladex.vpn.hermes.CONNECT");

        // The controller and service are reused with startId 2. The assertions follow without any
        // waiting, so DISCONNECTED must already have been sent when startCommand returns.
        controller.withIntent(new Intent(app, VpnService.class).setAction("org.torladex.vpn.hermes.DISCONNECT"))
                .startCommand(0, 2);

        assertEquals(Arrays.asList("CONNECTING", "CONNECTED", "DISCONNECTED"), statuses());
        assertFalse(controller.get().hermesCore.connected);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void failingStartReportsMessageAndClearsTokens() throws Exception {
        VpnConfig config = storage.getSettings();
        config.authToken = "not-issued";
        // A non-empty proxy token makes it visible when the failure clears it.
        config.proxyToken = "proxy";
        storage.setSettings(config);

        VpnService service = start("org.torladex.vpn.hermes.CONNECT").get();

        assertEquals(Arrays.asList("CONNECTING", "CONNECT_FAILURE"), statuses());
        // Index 1 is the CONNECT_FAILURE broadcast, the one that comes after CONNECTING.
        Intent failure = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("invalid auth token", failure.getStringExtra("message"));
        assertEquals("", storage.getSettings().authToken);
        assertEquals("", storage.getSettings().proxyToken);
        assertFalse(service.hermesCore.connected);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void blockedRequestsFeedTheCountersFeatureViewModelReads() throws Exception {
        // Drops any database an earlier test left open, so the counters start from nothing.
        Databases.close();
        // The service is only created, not started, so no connection is attempted.
        VpnService service = Robolectric.buildService(VpnService.class).create().get();
        String day = RecordData.DATE_FORMAT.format(new java.util.Date());
        try {
            RecordDaoImpl records = bg(() -> {
                // Both requests count toward the same feature. The counter and the daily counter
                // each reach 2, and the daily size is 1200 + 300 = 1500. The latest alert comes
                // from the second call.
                service.onNewBlockedRequest("ads.example:443", "192.0.2.1", "", PKG, "ad_blocker", "ads", 1200);
                service.onNewBlockedRequest("ads.example", "192.0.2.1", "", PKG, "ad_blocker", "ads", 300);
                return (RecordDaoImpl) AppDatabase.getInstance(app).getCounterDao();
            });

            assertEquals(2, (long) bg(() -> records.findByType("counter_ad_blocker").value));
            assertEquals(2, (long) bg(() -> records.findByType("daily_counter_ad_blocker_" + day).value));
            assertEquals(1500, (long) bg(() -> records.findByType("daily_size_ad_blocker_" + day).value));
            AlertDaoImpl alerts = (AlertDaoImpl) AppDatabase.getInstance(app).getRequestDao();
            assertEquals("ads.example", bg(alerts::findLatest).host);
        } finally {
            Databases.close();
        }
    }
}
