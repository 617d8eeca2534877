/*
 * Abstract Application base that sets up the Hermes library once the process starts. It fixes
 * appMode to AllFree and initialises Hermes with the application context and identifiers. It then
 * clears the storage listener, sets the log level to 4 and pushes a JSON config that turns off the
 * direct and proxy request callbacks and turns on blocked-request size tracking.
 */
package org.torladex.vpn.hermes.android;

import android.app.Application;

import app.hermes.Hermes;
import app.hermes.HermesStorage;

import mobile.Mobile;

import org.json.JSONObject;

public abstract class HermesApplication extends Application {

  public enum AppMode {
    PaidOnly, ClientFree, AllFree;
  }
  /**
   * Static and written only in onCreate, so it reads null until the Application has been created.
   */
  public static AppMode appMode;

  @Override
  public void onCreate() {
    super.onCreate();

    appMode = AppMode.AllFree;
    if (appMode == null) {
      throw new RuntimeException("AppMode is not allow to be NULL.");
    }

    Hermes.init(this.getApplicationContext(), "incognitovpn",
            "YOUR_API_KEY", "2.2.1-b136");
    HermesStorage.listener = null;
    Hermes.setLogLevel(4);
    Mobile.aa("null");

    try {
      JSONObject config = new JSONObject();
      config.put("callback-OnNewDirectRequest", false);
      config.put("callback-OnNewProxyRequest", false);
      config.put("tracking_blocked_request_size", true);

      Hermes.setConfig(config);
    } catch (Exception ignored) {
    }
  }
}
