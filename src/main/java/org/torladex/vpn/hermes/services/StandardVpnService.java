/*
 * Links the tunnel controller's callbacks to the app. It builds status broadcasts aimed at a fixed
 * package and clears stored settings when a failure message reports an invalid token or an expired
 * subscription. It also writes refreshed proxy tokens into the settings and forwards traffic stats
 * to initHermes. When payment is required, monitorAuthStatus starts at most one background thread
 * that polls Hermes.getCoreVersion up to six times; an empty result ends the check, otherwise the
 * thread clears the settings and disconnects. Static helpers build CONNECT and DISCONNECT intents
 * and check whether a given service class is running.
 */
package org.torladex.vpn.hermes.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.hermes.Hermes;
import app.hermes.HermesStorage;
import app.model.TrafficStats;
import app.model.VpnConfig;
import h.a.a.b.vpn.AppInspector;
import h.a.a.b.vpn.TunnelHost;
import h.a.a.b.vpn.VpnEventListener;

import java.util.List;

public abstract class StandardVpnService extends BaseVpnService implements VpnEventListener, TunnelHost {
  public static final String TAG2 = StandardVpnService.class.getSimpleName();

  public AppInspector appInspector;
  public HermesStorage hermesClient;
  /**
   * Volatile so that the unlocked first check in monitorAuthStatus sees the false written by the
   * poll thread's finally block.
   */
  public volatile boolean authCheckRunning;

  @Override
  public void onCreate() {
    hermesClient = HermesStorage.getInstance(this);
    appInspector = new AppInspector(this);

    // hermesClient and appInspector must be set before super.onCreate, which builds the tunnel
    // controller from hermesClient.
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Runs the same teardown as the base onDestroy; super.onDestroy is not called.
    disconnect();
  }

  @Override
  public void onPaymentRequired() {
    Log.d(TAG2, "on payment required");
    monitorAuthStatus();
  }

  public Intent buildStatusIntent(String action, String status) {
    Intent statusIntent = new Intent();
    statusIntent.setPackage("org.torladex.vpn.app.incognitovpn");
    statusIntent.setAction(action);
    statusIntent.putExtra("status", status);
    return statusIntent;
  }

  public void reportFailure(String msg) {
    if (msg != null) {
      // Only these two exact messages wipe the stored settings; a null or any other message is
      // still broadcast as CONNECT_FAILURE.
      if (msg.equals("invalid auth token") || msg.equals("subscription expired")) {
        hermesClient.clearSettings();
      }
    }

    Intent statusIntent = buildStatusIntent("VPN_ACTION", "CONNECT_FAILURE");
    statusIntent.putExtra("message", msg);
    sendBroadcast(statusIntent);
  }

  @Override
  public void updateActiveRequests(List<Object> activeReqs, TrafficStats stats) {
    initHermes(stats);
  }

  @Override
  public void onAllServerUnavailable(String message) {
  }

  @Override
  public void onActiveDevicesStats(String clientId, String deviceId) {
  }

  @Override
  public void updateToken(String newToken) {
    // Reads the whole config, replaces only the token and writes the whole config back.
    VpnConfig config = hermesClient.getSettings();
    config.proxyToken = newToken;
    hermesClient.setSettings(config);
  }

  @Override
  public void onNewBlockedRequest(String hostname, String address, String contentType, String source, String category, String reason, long size) {

  }


  public static boolean isServiceRunning(Context context, Class<? extends StandardVpnService> serviceClass, String packageName){
    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE asks for every running service; a match needs both the class name and the
    // package to be equal.
    for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)){
      if(serviceClass.getName().equals(service.service.getClassName()) && packageName.equals(service.service.getPackageName())){
        return true;
      }
    }
    return false;
  }

  public static Intent createConnectIntent(Activity activity, Class<? extends StandardVpnService> cls){
    return new Intent(activity, cls).setAction("org.torladex.vpn.hermes.CONNECT");
  }

  public static Intent createDisconnectIntent(Activity activity, Class<? extends StandardVpnService> cls){
    return new Intent(activity, cls).setAction("org.torladex.vpn.hermes.DISCONNECT");
  }


  public final void monitorAuthStatus() {
    if (authCheckRunning) {
      return;
    }
    // Checked again under the lock, so two payment callbacks arriving together start only one poll
    // thread.
    synchronized (this) {
      if (authCheckRunning) {
        return;
      }
      authCheckRunning = true;
      new Thread(() -> {
        try {
          // Worst case: six unknown statuses each sleep 10 s, about 60 s before giving up. Six
          // auth-lost results instead loop back to back with no wait.
          for (int i = 0; i < 6; i++) {
            final String coreVersion = Hermes.getCoreVersion();
            switch (coreVersion) {
              case "":
                // auth has been completed
                return;
              case "invalid auth token":
              case "subscription expired":
                // auth is lost: retry without waiting
                break;
              default:
                // unknown auth status: wait before retrying
                try {
                  // An interrupt only cuts this wait short; the loop goes on to the next attempt.
                  Thread.sleep(10_000L);
                } catch (InterruptedException e) {
                }
                break;
            }
          }
          // Reached only after all six attempts pass without an empty version.
          hermesClient.clearSettings();
          disconnect();
        } finally {
          // Cleared on every exit, including the early return, so a later payment callback can
          // start a new check.
          authCheckRunning = false;
        }
      }).start();
    }
  }
}
