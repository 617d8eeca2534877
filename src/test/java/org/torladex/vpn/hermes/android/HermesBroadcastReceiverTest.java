/*
 * Checks, under Robolectric, how a receiver built for one package dispatches intents. An anonymous
 * subclass records each hook call as a string in calls. send builds an intent from action,
 * package, status and an optional message and hands it straight to onReceive. The test then
 * compares the recorded sequence with the expected one.
 */
package org.torladex.vpn.hermes.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HermesBroadcastReceiverTest {
    static final String PKG = "org.torladex.vpn.app.incognitovpn";

    final List<String> calls = new ArrayList<>();
    final HermesBroadcastReceiver receiver = new HermesBroadcastReceiver(PKG) {
        @Override public void onConnecting() { calls.add("connecting"); }
        @Override public void onConnected() { calls.add("connected"); }
        @Override public void onDisconnected() { calls.add("disconnected"); }
        @Override public void onConnectFailure(String message) { calls.add("failure " + message); }
        @Override public void onRuleConfigUpdated(boolean result) { calls.add("rules " + result); }
        @Override public void onUnknownAction() { calls.add("unknown"); }
    };

    void send(String pkg, String action, String status, String message) {
        Intent intent = new Intent(action).setPackage(pkg).putExtra("status", status);
        if (message != null) {
            intent.putExtra("message", message);
        }
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void routesEachStatusToItsHook() {
        send(PKG, "VPN_ACTION", "CONNECTING", null);
        send(PKG, "VPN_ACTION", "CONNECTED", null);
        send(PKG, "VPN_ACTION", "DISCONNECTED", null);
        send(PKG, "VPN_ACTION", "CONNECT_FAILURE", "invalid auth token");
        send(PKG, "VPN_ACTION", "SOMETHING_ELSE", null);
        // Built by hand because the rule result travels as a boolean message extra, which send can
        // only add as a string.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("VPN_NOTIFICATION").setPackage(PKG)
                .putExtra("status", "RULE_CONFIG_UPDATED").putExtra("message", true));
        send(PKG, "OTHER", "CONNECTED", null);
        send("other.app", "VPN_ACTION", "CONNECTED", null);

        // The expected order allows no entry for the SOMETHING_ELSE status. It puts unknown after
        // the rules call, so unknown can only come from the OTHER action, and it has no entry for
        // other.app.
        assertEquals(Arrays.asList("connecting", "connected", "disconnected", "failure invalid auth token",
                "rules true", "unknown"), calls);
    }
}
