/*
 * Holds one alert row as mutable public fields that map one-to-one onto the Alert table columns.
 * The full constructor splits a host:port string, sets the count to 1 and sets both timestamps to
 * the current time. save() then overwrites those timestamps with the given Date and inserts the
 * row in one transaction, using AlertDaoImpl's insertion adapter. save() depends on AppDatabase
 * handing out an AlertDaoImpl, and it must run off the main thread.
 */
package app.alert;

import android.content.Context;

import java.util.Date;

import org.torladex.vpn.app.incognitovpn.storage.AppDatabase;

public class Alert {
    public int id;

    public String rid;
    public String host;
    public int port;
    public String userAgent;
    /**
     * occurredAt and updatedAt hold epoch milliseconds, taken from System.currentTimeMillis or
     * Date.getTime.
     */
    public long occurredAt;
    public int occurredCount;
    public String rulesetName;
    public String rulesetCategory;
    public String appName;
    public String packageName;
    public long updatedAt;
    public long size;

    public Alert() {
    }

    public Alert(String host, String category) {
        // equals() calls equals() on rid, userAgent and rulesetName, and the empty strings passed
        // here keep those non-null.
        this("", host, "", category, "", 0, "", "");
    }

    public Alert(String rid, String host, String userAgent, String rulesetCategory, String rulesetName, long size, String packageName, String appName) {

        // "example.com:8080" gives host "example.com" and port 8080. "example.com" leaves port at
        // its default 0. A non-numeric part such as "example.com:x" falls back to port 80. A null
        // host throws NullPointerException here.
        final String[] pp = host.split(":");
        this.host = pp[0];
        if (pp.length >= 2) {
            try {
                this.port = Integer.parseInt(pp[1]);
            } catch (Exception e) {
                this.port = 80;
            }
        }

        long occurredAt = System.currentTimeMillis();
        this.rid = rid;
        this.userAgent = userAgent;
        this.rulesetName = rulesetName;
        this.appName = appName;
        this.packageName = packageName;
        this.rulesetCategory = rulesetCategory;
        this.occurredCount = 1;
        this.occurredAt = occurredAt;
        this.updatedAt = occurredAt;
        this.size = size;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        final Alert o = (Alert) obj;
        if (o == null) return false;
        // port, size, appName, packageName and updatedAt are not compared, so two alerts that
        // differ only in those fields are equal.
        return o.id == this.id && this.rid.equals(o.rid) && this.host.equals(o.host) && this.userAgent.equals(o.userAgent) && o.occurredAt == this.occurredAt && o.occurredCount == this.occurredCount && this.rulesetName.equals(o.rulesetName) && this.rulesetCategory.equals(o.rulesetCategory);
    }

    public void save(Context context, Date now) {
        AppDatabase database = AppDatabase.getInstance(context);

        AlertDao dao = database.getRequestDao();

        // Both timestamps are replaced by now, discarding the constructor's clock reading. id is
        // not written back after the insert, so this object keeps whatever id it had before, 0 by
        // default.
        this.occurredAt = now.getTime();
        this.updatedAt = now.getTime();
        Alert[] alerts = {this};
        // insert this alert inside a transaction
        AlertDaoImpl daoImpl = (AlertDaoImpl) dao;
        // Room's check throws when called on the main thread. endTransaction in finally rolls the
        // insert back if setTransactionSuccessful was not reached.
        daoImpl.database.assertNotMainThread();
        daoImpl.database.beginTransaction();
        try {
            // Binds and inserts each alert on the shared statement, and releases it also when
            // binding or executeInsert throws.
            daoImpl.insertAdapter.insert(alerts);
            daoImpl.database.setTransactionSuccessful();
        } finally {
            daoImpl.database.endTransaction();
        }
    }
}
