/*
 * Declares the events a tunnel host receives: blocked requests, unavailable servers,
 * active-request and traffic updates, token changes, payment prompts and device stats.
 */
package h.a.a.b.vpn;

import app.model.TrafficStats;

import java.util.List;

public interface VpnEventListener {
    void onNewBlockedRequest(String hostname, String address, String contentType, String source, String category, String reason, long size);

    void onAllServerUnavailable(String message);

    void updateActiveRequests(List<Object> requests, TrafficStats stats);

    void updateToken(String newToken);

    void onPaymentRequired();

    void onActiveDevicesStats(String clientId, String deviceId);
}
