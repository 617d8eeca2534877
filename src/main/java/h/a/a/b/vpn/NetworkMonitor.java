/*
 * Shares network state between the tunnel pieces: the tracked Wi-Fi and cellular networks and a
 * per-network DNS cache, written by NetworkChangeCallback and read by TunnelController. It also
 * turns "host:port" strings into socket addresses for the connection-owner lookup.
 */
package h.a.a.b.vpn;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkMonitor {
    /**
     * IP protocol numbers (17 is UDP, 6 is TCP), as passed to the connection-owner lookup.
     */
    public static int PROTOCOL_UDP = 17;
    public static int PROTOCOL_TCP = 6;

    public final AppInspector processInfo;
    public final ConnectivityManager connectivityManager;
    public ConnectivityManager.NetworkCallback callback;

    public Network cellularNetwork;
    public Network wifiNetwork;
    /**
     * Comma-joined DNS servers per network. NetworkChangeCallback stores the entries;
     * describeDnsServers only reads them.
     */
    public final Map<Network, String> networkDnsNames;

    public interface NetworkListener {
    }

    public NetworkMonitor(Context context, AppInspector processInfo) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.processInfo = processInfo;
        networkDnsNames = new ConcurrentHashMap<>();
    }

    public static InetSocketAddress parseAddress(String addr) {
        try {
            // the port follows the last colon; an IPv6 host is written in brackets
            int separator = addr.lastIndexOf(':');
            String host = separator < 0 ? addr : addr.substring(0, separator);
            boolean bracketed = host.startsWith("[") && host.endsWith("]");
            if (separator < 0 || (!bracketed && host.contains(":"))) {
                return null;
            }
            int port = Integer.parseInt(addr.substring(separator + 1));
            int family = 0;
            if (bracketed) {
                host = host.substring(1, host.length() - 1);
                // marks an IPv6 host
                family = 41;
            }
            InetAddress address = family == 41 ? Inet6Address.getByName(host) : Inet4Address.getByName(host);
            return new InetSocketAddress(address, port);
        } catch (Exception e) {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String describeDnsServers(Network network) {
        // A cached entry wins. Missing link properties or no DNS servers give "" and nothing is
        // stored here.
        if (network == null) {
            return "";
        } else if (networkDnsNames.containsKey(network)) {
            return networkDnsNames.get(network);
        }

        StringBuilder writer = new StringBuilder();
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        if (linkProperties == null) {
            return "";
        }
        List<InetAddress> dnsServers = linkProperties.getDnsServers();
        if (dnsServers.size() == 0) {
            return "";
        }
        for (InetAddress address : dnsServers) {
            writer.append(address.getHostAddress());
            writer.append(",");
        }
        // Each address is followed by a comma, so the last character is cut: two servers a and b
        // give "a,b".
        return writer.substring(0, writer.length() - 1);
    }
}
