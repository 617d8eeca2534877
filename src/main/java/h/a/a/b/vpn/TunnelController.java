/*
 * Starts the VPN in order: connect picks the network with a default route and records its DNS
 * servers in the config. It then starts the Mobile engine with a TunnelCallback, builds the tunnel
 * interface, hands its descriptor over and broadcasts CONNECTED. buildTunnel also registers a
 * NetworkChangeCallback, which later calls reportNetwork to push the preferred network to the
 * engine. TunnelCallback answers the engine's calls: it protects sockets, finds the app that owns
 * a connection, blocks apps with no recent foreground use and forwards events to the service.
 */
package h.a.a.b.vpn;

import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.ProxyInfo;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.gson.Gson;

import app.hermes.HermesException;
import app.model.ObjectListType;
import app.model.ServerConfig;
import app.model.TrafficStats;
import app.model.VpnConfig;
import app.util.AppUtils;

import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import mobile.Callback;
import mobile.Mobile;

import org.torladex.vpn.hermes.services.StandardVpnService;

public class TunnelController implements NetworkMonitor.NetworkListener {
    public final TunnelHost service;
    public final VpnConfig config;
    public final ServerConfig serverPrefs;

    public final AppInspector processInfo;
    public final NetworkMonitor networkMonitor;

    /**
     * Interface descriptor from establish(). After a successful handoff it is detached, so closing
     * this object no longer closes the descriptor.
     */
    public ParcelFileDescriptor tunnelFd;
    /**
     * Set only at the end of a successful connect and checked first, so a later call returns
     * early.
     */
    public boolean connected = false;

    public TunnelController(Context context, TunnelHost service, VpnConfig config, ServerConfig serverPrefs) {
        processInfo = new AppInspector(context);
        networkMonitor = new NetworkMonitor(context, processInfo);

        this.service = service;
        this.config = config;
        this.serverPrefs = serverPrefs;
    }

    @SneakyThrows
    synchronized public void connect() {
        if (connected) {
            return;
        }
        StandardVpnService vpnService = (StandardVpnService) service;
        vpnService.sendBroadcast(vpnService.buildStatusIntent("VPN_ACTION", "CONNECTING"));

        // the first network that carries a default route
        Network network = null;
        // Candidates are taken in the order getAllNetworks returns them. A candidate whose link
        // properties are missing throws; the exception is swallowed and the loop moves on.
        for (Network candidate : networkMonitor.connectivityManager.getAllNetworks()) {
            boolean hasDefaultRoute = false;
            try {
                for (RouteInfo route : networkMonitor.connectivityManager.getLinkProperties(candidate).getRoutes()) {
                    if (route.isDefaultRoute()) {
                        hasDefaultRoute = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            if (hasDefaultRoute) {
                network = candidate;
                break;
            }
        }
        // Stays empty when no network has a default route, or when that network lists no DNS
        // servers.
        String dnsServer = "";
        if (network != null) {
            dnsServer = networkMonitor.describeDnsServers(network);
        }
        // After this check config.nameServer always equals dnsServer, so the value is current when
        // config is serialized below.
        if (config.nameServer == null || !config.nameServer.equals(dnsServer)) {
            config.nameServer = dnsServer;
        }

        // A null serverPrefs is passed as null. A non-empty return string is treated as an error
        // message and thrown.
        final String startResult = Mobile.af(new TunnelCallback(service, processInfo, networkMonitor), config.toString(), serverPrefs != null ? serverPrefs.toString() : null, null);
        if (startResult.length() > 0) {
            throw new HermesException(startResult);
        }

        // Same convention: an empty string means success.
        String err = Mobile.bg();
        if (err.length() > 0) {
            throw new HermesException(err);
        }

        // Any failure from here calls Mobile.ah, unregisters the network callback and closes the
        // descriptor before rethrowing. establish() returns null when the app is not prepared;
        // that fails at getFd and takes the same path.
        try {
            tunnelFd = buildTunnel(config);
            boolean ok = Mobile.ag(tunnelFd.getFd(), true);
            if (!ok) {
                throw new HermesException("attach tunnel fd failed");
            }
            // Detaching after the handoff keeps tunnelFd from closing a descriptor that has been
            // passed on. When the handoff fails, the detach is skipped and the catch below closes
            // it.
            tunnelFd.detachFd();
        } catch (Throwable tr) {
            Mobile.ah();
            if (networkMonitor.callback != null) {
                networkMonitor.connectivityManager.unregisterNetworkCallback(networkMonitor.callback);
                networkMonitor.callback = null;
            }
            if (tunnelFd != null) {
                try {
                    tunnelFd.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            // Close errors are ignored, so the caller sees the original failure.
            throw tr;
        }

        try {
            // The two-second pause holds the controller lock, so another connect call also waits.
            // CONNECTED is broadcast only after the pause.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // ignore
        }

        vpnService.sendBroadcast(vpnService.buildStatusIntent("VPN_ACTION", "CONNECTED"));
        connected = true;
    }

    /**
     * Sends all IPv4 traffic into the tunnel through a /24 interface address and one DNS server.
     * It registers the network callback before establish, so connect's failure path can unregister
     * it.
     */
    public final ParcelFileDescriptor buildTunnel(VpnConfig config) {
        VpnService.Builder builder = ((VpnService) service).new Builder();

        builder
                .addAddress(config.tunAddress, 24)
                .addDnsServer(config.tunDns)
                .addRoute("0.0.0.0", 0)
                .setSession(service.getSessionName())
                .setConfigureIntent(service.getConfigureIntent());

        // Stored on networkMonitor so connect's catch block can unregister it if a later step
        // fails.
        networkMonitor.callback = new NetworkChangeCallback(networkMonitor, this);
        // Transport types are alternatives, so this matches Wi-Fi or cellular networks that reach
        // the internet, are unrestricted and are not a VPN, which keeps this tunnel itself out.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        networkMonitor.connectivityManager.registerNetworkCallback(networkRequest, networkMonitor.callback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] fields = config.httpProxyAddress.split(":");
            ProxyInfo proxyInfo = ProxyInfo.buildDirectProxy(fields[0], Integer.parseInt(fields[1]));
            builder.setHttpProxy(proxyInfo);
        }

        return builder.establish();
    }

    /**
     * Prefers Wi-Fi over cellular, passes presence, transport type and DNS string to Mobile.aq,
     * and returns whether any network is tracked.
     */
    public final boolean reportNetwork() {
        Network network = networkMonitor.wifiNetwork;
        if (network == null) {
            network = networkMonitor.cellularNetwork;
        }
        boolean hasNetwork = false;
        String networkType = "";
        if (network != null) {
            NetworkCapabilities networkCapabilities = networkMonitor.connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                // Cellular is checked first, so a network with both transports is reported as
                // "cellular". Null capabilities or neither transport leave the type empty.
                boolean hasTransportCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                boolean hasTransportWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                if (hasTransportCellular) {
                    networkType = "cellular";
                } else if (hasTransportWifi) {
                    networkType = "wifi";
                }
            }
        }
        // A null network gives an empty DNS string.
        String dnsServers = networkMonitor.describeDnsServers(network);
        // hasNetwork depends only on a tracked network existing, not on readable capabilities.
        if (network != null) {
            hasNetwork = true;
        }
        Mobile.aq(hasNetwork, networkType, dnsServers);
        return hasNetwork;
    }

    /**
     * Receives the engine's calls using the same AppInspector and NetworkMonitor as the
     * controller. It casts the service to StandardVpnService for each forwarded event.
     */
    public static class TunnelCallback implements Callback {
        public final TunnelHost service;
        public final AppInspector processInfo;
        public final NetworkMonitor networkMonitor;

        public TunnelCallback(TunnelHost service, AppInspector processInfo, NetworkMonitor networkMonitor) {
            this.service = service;
            this.processInfo = processInfo;
            this.networkMonitor = networkMonitor;
        }

        /**
         * VpnService.protect lets this socket bypass the tunnel. The long descriptor is narrowed
         * to int.
         */
        public void protectFd(long fd, String address) {
            ((StandardVpnService) service).protect((int) fd);
        }

        /**
         * Returns "" to allow and "block_background_task" to block. This app and system apps are
         * allowed. Any other app is blocked only when usage stats are available and non-empty and
         * show zero foreground time for it over usageWindow; a package missing from the stats
         * counts as zero.
         */
        public String blockProcessNameRequest(String name) {
            if (processInfo.packageName.equals(name)) {
                return "";
            }
            boolean ok = true;
            boolean isSystemApp = false;
            try {
                // Double-checked read: the appInfoCache lock is taken only on a miss, and the read
                // is repeated inside it, so concurrent misses for one name query the package
                // manager once.
                Boolean sysApp = processInfo.appInfoCache.get(name);
                if (sysApp != null) {
                    isSystemApp = sysApp.booleanValue();
                } else {
                    synchronized (processInfo.appInfoCache) {
                        sysApp = processInfo.appInfoCache.get(name);
                        if (sysApp != null) {
                            isSystemApp = sysApp.booleanValue();
                        } else {
                            ApplicationInfo appInfo = processInfo.packageManager.getApplicationInfo(name, PackageManager.GET_META_DATA);
                            // Either flag marks a system app, including a system app that has
                            // since been updated.
                            isSystemApp = (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
                            processInfo.appInfoCache.put(name, Boolean.valueOf(isSystemApp));
                        }
                    }
                }
            } catch (Exception e) {
                // An unknown package makes getApplicationInfo throw. It is treated as non-system
                // and is not cached, so it is looked up again next time.
                isSystemApp = false;
            }
            if (!isSystemApp && processInfo.usageStatsManager != null) {
                long timestamp = System.currentTimeMillis();

                Map<String, UsageStats> usageStatsMap = null;
                // Stats fetched under 1000 ms ago are reused. The same check is repeated under the
                // processInfo lock so only one thread refreshes them.
                if (processInfo.usageStatsCache != null && timestamp - processInfo.usageStatsTime < 1000L) {
                    usageStatsMap = processInfo.usageStatsCache;
                } else {
                    synchronized (processInfo) {
                        if (processInfo.usageStatsCache != null && timestamp - processInfo.usageStatsTime < 1000L) {
                            usageStatsMap = processInfo.usageStatsCache;
                        } else {
                            // The fetch time is set before the query, so callers served after this
                            // refresh reuse it for a second. On failure the time returns to 0,
                            // which forces a retry.
                            processInfo.usageStatsTime = System.currentTimeMillis();

                            try {
                                // Aggregates per package over the window ending now, by default
                                // the last 86,400,000 ms.
                                processInfo.usageStatsCache = processInfo.usageStatsManager.queryAndAggregateUsageStats(timestamp - processInfo.usageWindow, timestamp);
                            } catch (Throwable e) {
                                Log.d(processInfo.TAG, "getLatestUsageStats: e = " + e);
                                processInfo.usageStatsCache = null;
                                processInfo.usageStatsTime = 0L;
                            }
                            usageStatsMap = processInfo.usageStatsCache;
                        }
                    }
                }
                // Null or empty stats leave ok true, so nothing is blocked on that basis.
                if (usageStatsMap != null && usageStatsMap.size() != 0) {
                    UsageStats usageStats = usageStatsMap.get(name);
                    long totalForegroundTime = 0L;
                    long lastTimeUsed = 0L;
                    long lastTimestamp = 0L;
                    if (usageStats != null) {
                        totalForegroundTime = usageStats.getTotalTimeInForeground();
                        lastTimeUsed = usageStats.getLastTimeUsed();
                        lastTimestamp = usageStats.getLastTimeStamp();
                    }
                    // An app with 1500 ms in the foreground stays allowed; 0 ms, or no entry at
                    // all, blocks it.
                    boolean foregroundTask = totalForegroundTime > 0L;
                    if (foregroundTask) {
                        Log.d(processInfo.TAG, "isForegroundTask: " + name + " is foreground task, totalTime is " + totalForegroundTime + "ms.");
                    } else {
                        Log.d(processInfo.TAG, "isForegroundTask: " + name + " is background task." +
                                "lastTimestamp: " + lastTimestamp + ", lastUseTimestamp: " + lastTimeUsed);
                        ok = false;
                    }
                }

            }
            return ok ? "" : "block_background_task";
        }

        @Override
        public String getConnectionProcessName(String proto, String localAddr, String remoteAddr) {
            String packageName = null;
            // Any protocol string other than "udp", in any letter case, is treated as TCP.
            int protocol = NetworkMonitor.PROTOCOL_TCP;
            try {
                if ("udp".equalsIgnoreCase(proto)) {
                    protocol = NetworkMonitor.PROTOCOL_UDP;
                }
                InetSocketAddress local = NetworkMonitor.parseAddress(localAddr);
                InetSocketAddress remote = NetworkMonitor.parseAddress(remoteAddr);
                if (local != null && remote != null) {
                    int uid;
                    // From Android Q the system reports the owner directly. Before that,
                    // AppUtils.findConnectionUid is tried with true and then false for an IPv4
                    // local address, and only with false otherwise; -1 means no owner.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        uid = networkMonitor.connectivityManager.getConnectionOwnerUid(protocol, local, remote);
                    } else if (local.getAddress() instanceof Inet4Address) {
                        uid = AppUtils.findConnectionUid(protocol, local, remote, true);
                        if (uid == -1) {
                            uid = AppUtils.findConnectionUid(protocol, local, remote, false);
                        }
                    } else {
                        uid = AppUtils.findConnectionUid(protocol, local, remote, false);
                    }

                    if (uid != -1) {
                        // A UID shared by several packages yields only the first of them.
                        String[] packages = networkMonitor.processInfo.packageManager.getPackagesForUid(uid);
                        if (packages == null || packages.length == 0) {
                            packageName = "";
                        } else {
                            packageName = packages[0];
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("h", "getConnectionProcessName: e = " + e);
            }
            return packageName;
        }

        @Override
        public void onAuthFailure() {
            Log.d(StandardVpnService.TAG, "auth failure, disconnect");
            ((StandardVpnService) service).monitorAuthStatus();
        }

        @Override
        public boolean onDeviceConnected(String clientId, String deviceId) {
            return false;
        }

        @Override
        public void onServerPrefsUpdated(String serverPrefsString) {
            ServerConfig serverPrefs = ServerConfig.parse(serverPrefsString);
            ((StandardVpnService) service).hermesClient.setServerPrefs(serverPrefs);
        }

        @Override
        public void onRuleConfigUpdated(boolean updated) {
            StandardVpnService vpnService = (StandardVpnService) service;
            // The boolean travels in the "message" extra of a RULE_CONFIG_UPDATED broadcast.
            Intent intent = vpnService.buildStatusIntent("VPN_NOTIFICATION", "RULE_CONFIG_UPDATED");
            intent.putExtra("message", updated);
            vpnService.sendBroadcast(intent);
        }

        @Override
        public void onActiveDevicesStats(final String clientId, final String deviceId) {
            ((StandardVpnService) service).onActiveDevicesStats(clientId, deviceId);
        }

        @Override
        public void onTokenUpdated(String clientId, String token) {
            ((StandardVpnService) service).updateToken(token);
        }

        @Override
        public void onAllServerUnavailable(String message) {
            ((StandardVpnService) service).onAllServerUnavailable(message);
        }

        @Override
        public void onActiveRequestsUpdated(String requestsJson, String trafficJson) {
            // An empty or malformed requests string yields an empty list, and malformed traffic
            // JSON yields a fresh TrafficStats, so the service still receives both values.
            List<Object> requests = new ArrayList<>();
            if (requestsJson != null && requestsJson.length() != 0) {
                try {
                    Type listType = new ObjectListType().getType();
                    requests = new Gson().fromJson(requestsJson, listType);
                } catch (Exception e) {
                    requests = new ArrayList<>();
                }
            }
            TrafficStats trafficStats;
            try {
                trafficStats = new Gson().fromJson(trafficJson, TrafficStats.class);
            } catch (Exception e) {
                trafficStats = new TrafficStats();
            }
            ((StandardVpnService) service).updateActiveRequests(requests, trafficStats);

        }

        @Override
        public boolean onNewProxyRequest(String method, String hostname, String address, String userAgent, String contentType) {
            return false;
        }

        @Override
        public boolean onNewDirectRequest(String hostname, String address, String contentType, String userAgent, String dnsCache) {
            return false;
        }

        @Override
        public void onNewBlockedRequest(String hostname, String address, String contentType, String source, String category, String reason, long size) {
            ((StandardVpnService) service).onNewBlockedRequest(hostname, address, contentType, source, category, reason, size);
        }

        @Override
        public void onPaymentRequired() {
            ((StandardVpnService) service).onPaymentRequired();
        }
    }
}
