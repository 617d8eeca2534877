package app.vpn;

import android.app.Activity;
import android.content.Intent;

import org.torladex.vpn.hermes.services.StandardVpnService;

/**
 * Bundles what is needed to start a VPN profile: the calling activity, the StandardVpnService
 * subclass to run, the profile name, and a Launcher that starts an intent for a result.
 */
public class VpnLaunchConfig {
  public final Activity activity;
  public final Class<? extends StandardVpnService> serviceClass;
  public final String profileName;
  public final Launcher listener;

  public VpnLaunchConfig(Activity activity, Class<? extends StandardVpnService> serviceImpl,
                         String profileName, Launcher listener) {
    this.activity = activity;
    this.serviceClass = serviceImpl;
    this.profileName = profileName;
    this.listener = listener;
  }

  /**
   * Helper to launch the activity with result.
   */
  public interface Launcher {
    void launchForResult(Intent intent, int requestCode);
  }
}
