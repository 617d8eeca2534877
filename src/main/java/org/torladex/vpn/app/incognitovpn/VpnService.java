package org.torladex.vpn.app.incognitovpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import app.alert.Alert;
import app.alert.RecordData;
import app.model.TrafficStats;

import java.util.Date;

import org.torladex.vpn.hermes.services.StandardVpnService;

/**
 * The app's VPN service: names the session, opens the home screen from the system VPN entry,
 * keeps the foreground notification with the latest traffic, and records each blocked request.
 */
public class VpnService extends StandardVpnService {

    @Override
    public String getSessionName() {
        return getString(R.string.app_name);
    }

    @Override
    public PendingIntent getConfigureIntent() {
        return PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs on create (stats null) and on each active-requests update.
     */
    @Override
    public void initHermes(TrafficStats stats) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("vpn",
                getString(R.string.vpn_notification_channel), NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(this, "vpn")
                .setSmallIcon(R.drawable.ic_connected)
                .setContentTitle(getSessionName())
                .setContentIntent(getConfigureIntent())
                .setOngoing(true);
        if (stats != null) {
            builder.setContentText(getString(R.string.vpn_traffic_stats, stats.uploadVolume, stats.downloadVolume));
        }
        startForeground(1, builder.build());
    }

    /**
     * Stores the request for the category's list and adds it to the category's total and to
     * today's count and size, the records FeatureViewModel reads.
     */
    @Override
    public void onNewBlockedRequest(String hostname, String address, String contentType, String source, String category, String reason, long size) {
        Date now = new Date();
        new Alert("", hostname, "", category, reason, size, source, "").save(this, now);
        String day;
        synchronized (RecordData.DATE_FORMAT) {
            day = RecordData.DATE_FORMAT.format(now);
        }
        RecordData.addCount(this, RecordData.counterKey(category), 1, now);
        RecordData.addCount(this, "daily_counter_" + category + "_" + day, 1, now);
        RecordData.addCount(this, "daily_size_" + category + "_" + day, size, now);
    }
}
