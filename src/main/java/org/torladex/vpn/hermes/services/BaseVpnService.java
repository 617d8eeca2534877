/*
 * VpnService base that owns the TunnelController and drives its lifecycle from start intents.
 * onCreate builds the controller from the StandardVpnService subclass's stored settings. A CONNECT
 * intent starts the tunnel on a new thread through startHermes. A DISCONNECT intent, onDestroy or
 * a failed start all tear it down through disconnect, which synchronises on the controller and
 * checks its connected flag, so teardown runs at most once per connection.
 */
package org.torladex.vpn.hermes.services;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.util.Log;

import app.model.TrafficStats;
import h.a.a.b.vpn.NetworkMonitor;
import h.a.a.b.vpn.TunnelController;

import mobile.Mobile;

public abstract class BaseVpnService extends VpnService {

  public static final String TAG = BaseVpnService.class.getSimpleName();

  public TunnelController hermesCore;

  @Override
  public void onCreate() {
    // The cast throws ClassCastException for any subclass that is not a StandardVpnService.
    StandardVpnService service = (StandardVpnService) this;
    hermesCore = new TunnelController(this, service,
            service.hermesClient.getSettings(),
            service.hermesClient.getLocalServerPrefs());

    initHermes(null);
  }

  @Override
  public void onDestroy() {
    disconnect();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "onStartCommand: ...");
    if (intent != null) {
      String action = intent.getAction();
      Log.i(TAG, "onStartCommand: action = " + action);
      if ("org.torladex.vpn.hermes.CONNECT".equals(action)) {
        // A CONNECT while already connected starts nothing but still returns START_STICKY.
        if (!hermesCore.connected) {
          Log.d(TAG, "connecting...");
          new Thread(this::startHermes).start();
        }
        return START_STICKY;
      } else if ("org.torladex.vpn.hermes.DISCONNECT".equals(action)) {
        disconnect();
      }
    }

    // A null intent, a DISCONNECT or an unknown action all return START_NOT_STICKY.
    return START_NOT_STICKY;
  }

  public void disconnect() {
    Log.d(TAG, "disconnecting...");

    TunnelController core = this.hermesCore;
    // Locks on the controller so overlapping disconnects, such as a failed start and onDestroy,
    // tear down only once. connected is cleared last.
    synchronized (core) {
      if (core.connected) {
        // stop watching network changes before shutting the tunnel down
        NetworkMonitor monitor = core.networkMonitor;
        ConnectivityManager.NetworkCallback callback = monitor.callback;
        if (callback != null) {
          monitor.connectivityManager.unregisterNetworkCallback(callback);
          monitor.callback = null;
        }
        Mobile.ah();
        core.tunnelFd = null;
        StandardVpnService host = (StandardVpnService) core.service;
        host.sendBroadcast(host.buildStatusIntent("VPN_ACTION", "DISCONNECTED"));
        core.connected = false;
      }
    }
    // Runs even when nothing was connected, so a DISCONNECT always stops the service.
    stopForeground(true);
    stopSelf();
  }


  public void startHermes() {
    try {
      hermesCore.connect();
      Log.d(TAG, "hermes service is started.");
    } catch (Throwable t) {
      Log.d(TAG, "hermes service fails to start.", t);
      ((StandardVpnService) this).reportFailure(t.getMessage());
      disconnect();
    }
  }

  public abstract void initHermes(TrafficStats stats);
}
