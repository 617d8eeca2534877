/*
 * Stand-in for the callback interface of the VPN core native library (see Mobile): the events the
 * core hands to the app while a tunnel runs. Only the members the app implements.
 */
package mobile;

public interface Callback {
    void protectFd(long fd, String address);

    String blockProcessNameRequest(String name);

    String getConnectionProcessName(String proto, String localAddr, String remoteAddr);

    void onAuthFailure();

    boolean onDeviceConnected(String clientId, String deviceId);

    void onServerPrefsUpdated(String serverPrefs);

    void onRuleConfigUpdated(boolean updated);

    void onActiveDevicesStats(String clientId, String deviceId);

    void onTokenUpdated(String clientId, String token);

    void onAllServerUnavailable(String message);

    void onActiveRequestsUpdated(String requestsJson, String trafficJson);

    boolean onNewProxyRequest(String method, String hostname, String address, String userAgent, String contentType);

    boolean onNewDirectRequest(String hostname, String address, String contentType, String userAgent, String dnsCache);

    void onNewBlockedRequest(String hostname, String address, String contentType, String source, String category, String reason, long size);

    void onPaymentRequired();
}
