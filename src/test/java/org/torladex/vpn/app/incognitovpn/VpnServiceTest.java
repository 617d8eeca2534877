package org.torladex.vpn.app.incognitovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.hermes.Hermes;
import app.hermes.HermesStorage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    Application app;
    HermesStorage storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HermesStorage.instance = null;
        storage = HermesStorage.getInstance(app);
    }

    List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            out.add(i.getAction() + ":" + i.getStringExtra("status") + ":" + i.getPackage() + ":" + i.getStringExtra("message"));
        }
        return out;
    }

    @Test
    public void connect() throws Exception {
        storage.setSubscription(Hermes.loginWithToken(MainApplication.hashedId), false);
        VpnService service = Robolectric.buildService(VpnService.class,
                new Intent(app, VpnService.class).setAction("org.torladex.vpn.hermes.CONNECT")).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && statuses().size() < 2; i++) Thread.sleep(100);
        System.out.println("STATUSES " + statuses());
        assertTrue(service.hermesCore.connected);
    }
}
