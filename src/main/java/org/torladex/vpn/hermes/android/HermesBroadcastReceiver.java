/*
 * Receives status broadcasts and turns them into hook calls that do nothing until a subclass
 * overrides them. It first drops intents meant for another package, then dispatches on the intent
 * action and its "status" extra. VPN_ACTION maps CONNECTING, CONNECTED, DISCONNECTED and
 * CONNECT_FAILURE to their callbacks, and VPN_NOTIFICATION maps RULE_CONFIG_UPDATED; any other
 * action goes to onUnknownAction.
 */
package org.torladex.vpn.hermes.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HermesBroadcastReceiver extends BroadcastReceiver {
  public static final String TAG = HermesBroadcastReceiver.class.getSimpleName();

  public final String packageName;

  public HermesBroadcastReceiver(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null packageName accepts intents for any package; otherwise an intent with no explicit
    // package is dropped too, because equals(null) is false.
    if (packageName != null && !packageName.equals(intent.getPackage())) {
      return;
    }
    String action = intent.getAction();
    String status = intent.getStringExtra("status");


    Log.d(TAG, "onReceive: action = " + action  + "; status = " +  status);

    switch (action) {
      case "VPN_ACTION":  // monitor VPN_ACTION
        // A status not listed under a known action is ignored without any callback.
        switch (status) {
          case "CONNECTING":
            onConnecting();
            break;
          case "CONNECTED":
            onConnected();
            break;
          case "DISCONNECTED":
            onDisconnected();
            break;
          case "CONNECT_FAILURE":
            onConnectFailure(intent.getStringExtra("message"));
            break;
        }
        break;
      case "VPN_NOTIFICATION":
        switch (status) {
          case "RULE_CONFIG_UPDATED":
            // The boolean result defaults to false when the extra is absent.
            onRuleConfigUpdated(intent.getBooleanExtra("message", false));
        }
        break;
      default:
        onUnknownAction();
        break;
    }
  }

  public void onConnecting() {
  }

  public void onConnected() {
  }

  public void onDisconnected() {
  }

  public void onConnectFailure(String message) {
  }

  public void onUnknownAction() {
  }

  public void onRuleConfigUpdated(boolean result) {
  }
}
