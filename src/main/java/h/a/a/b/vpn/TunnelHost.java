/*
 * Gives buildTunnel the session name and configure intent for the VPN builder.
 */
package h.a.a.b.vpn;

import android.app.PendingIntent;

public interface TunnelHost {
    String getSessionName();

    PendingIntent getConfigureIntent();
}
