/*
 * Tracks at most one Wi-Fi and one cellular network on the shared NetworkMonitor. It caches each
 * network's DNS servers when first seen and clears them when the network is lost, and after each
 * change it has the TunnelController report the current network. The listener must be a
 * TunnelController for the casts to hold.
 */
package h.a.a.b.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;
    public final NetworkMonitor.NetworkListener listener;

    public NetworkChangeCallback(NetworkMonitor monitor, NetworkMonitor.NetworkListener listener) {
        this.monitor = monitor;
        this.listener = listener;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // An already tracked network is ignored, so its DNS string is computed only on its first
        // report.
        if (network.equals(monitor.cellularNetwork) || network.equals(monitor.wifiNetwork)) {
            return;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            monitor.wifiNetwork = network;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            monitor.cellularNetwork = network;
        }
        monitor.networkDnsNames.put(network, monitor.describeDnsServers(network));
        ((TunnelController) listener).reportNetwork();
    }

    @Override
    public void onLost(Network network) {
        boolean dirty = false;
        // Only a tracked network triggers cleanup. Dropping its DNS entry lets a later return be
        // described afresh.
        if (network.equals(monitor.cellularNetwork)) {
            monitor.cellularNetwork = null;
            dirty = true;
        } else if (network.equals(monitor.wifiNetwork)) {
            monitor.wifiNetwork = null;
            dirty = true;
        }
        if (dirty) {
            monitor.networkDnsNames.remove(network);
            TunnelController controller = (TunnelController) listener;
            controller.reportNetwork();
            // waits until the service releases its lock
            synchronized (controller.service) {
            }
        }
    }
}
