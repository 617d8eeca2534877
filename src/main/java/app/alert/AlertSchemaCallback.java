package app.alert;

import b.s.j;
import b.s.r.c_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.torladex.vpn.app.incognitovpn.storage.AppDatabase_Impl;

/**
 * The tables created in a() and the expectations checked in b() must describe the same schema, or
 * validation fails.
 */
public class AlertSchemaCallback extends j.a {
    public final AppDatabase_Impl database;

    public AlertSchemaCallback(AppDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    @Override
    public void a(b.v.a.b_2 deletable) {
        b.v.a.f.a sql = (b.v.a.f.a) deletable;
        // IF NOT EXISTS makes each statement harmless when the table or index already exists.
        sql.b.execSQL("CREATE TABLE IF NOT EXISTS `Alert` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rid` TEXT, `host` TEXT, `port` INTEGER NOT NULL, `user_agent` TEXT, `occurred_at` INTEGER NOT NULL, `occurred_count` INTEGER NOT NULL, `ruleset_name` TEXT, `ruleset_category` TEXT, `app_name` TEXT, `package_name` TEXT, `updated_at` INTEGER NOT NULL, `size` INTEGER NOT NULL)");
        sql.b.execSQL("CREATE INDEX IF NOT EXISTS `index_Alert_rid_occurred_at` ON `Alert` (`rid`, `occurred_at`)");
        sql.b.execSQL("CREATE INDEX IF NOT EXISTS `index_Alert_updated_at` ON `Alert` (`updated_at`)");
        sql.b.execSQL("CREATE INDEX IF NOT EXISTS `index_Alert_ruleset_category` ON `Alert` (`ruleset_category`)");

        sql.b.execSQL("CREATE TABLE IF NOT EXISTS `RecordData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `value` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        sql.b.execSQL("CREATE INDEX IF NOT EXISTS `index_RecordData_type_created_at` ON `RecordData` (`type`, `created_at`)");
        sql.b.execSQL("CREATE INDEX IF NOT EXISTS `index_RecordData_type_updated_at` ON `RecordData` (`type`, `updated_at`)");

        sql.b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single hash row however often this runs.
        sql.b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cb4637f7266dfaede431bad4a9ed13b1')");
    }

    @Override
    public j.b_2 b(b.v.a.b_2 deletable) {
        // The third argument is true exactly for the columns declared NOT NULL in a(). Only id has
        // 1 in the fourth argument, matching its PRIMARY KEY.
        HashMap<String, c_2.a> _columnsAlert = new HashMap<String, c_2.a>(13);
        _columnsAlert.put("id", new c_2.a("id", "INTEGER", true, 1, null, 1));
        _columnsAlert.put("rid", new c_2.a("rid", "TEXT", false, 0, null, 1));
        _columnsAlert.put("host", new c_2.a("host", "TEXT", false, 0, null, 1));
        _columnsAlert.put("port", new c_2.a("port", "INTEGER", true, 0, null, 1));
        _columnsAlert.put("user_agent", new c_2.a("user_agent", "TEXT", false, 0, null, 1));
        _columnsAlert.put("occurred_at", new c_2.a("occurred_at", "INTEGER", true, 0, null, 1));
        _columnsAlert.put("occurred_count", new c_2.a("occurred_count", "INTEGER", true, 0, null, 1));
        _columnsAlert.put("ruleset_name", new c_2.a("ruleset_name", "TEXT", false, 0, null, 1));
        _columnsAlert.put("ruleset_category", new c_2.a("ruleset_category", "TEXT", false, 0, null, 1));
        _columnsAlert.put("app_name", new c_2.a("app_name", "TEXT", false, 0, null, 1));
        _columnsAlert.put("package_name", new c_2.a("package_name", "TEXT", false, 0, null, 1));
        _columnsAlert.put("updated_at", new c_2.a("updated_at", "INTEGER", true, 0, null, 1));
        _columnsAlert.put("size", new c_2.a("size", "INTEGER", true, 0, null, 1));
        final HashSet<c_2.b_2> _foreignKeysAlert = new HashSet<c_2.b_2>(0);
        final HashSet<c_2.d_2> _indicesAlert = new HashSet<c_2.d_2>(3);
        _indicesAlert.add(new c_2.d_2("index_Alert_rid_occurred_at", false, Arrays.asList("rid", "occurred_at")));
        _indicesAlert.add(new c_2.d_2("index_Alert_updated_at", false, Arrays.asList("updated_at")));
        _indicesAlert.add(new c_2.d_2("index_Alert_ruleset_category", false, Arrays.asList("ruleset_category")));
        final c_2 _infoAlert = new c_2("Alert", _columnsAlert, _foreignKeysAlert, _indicesAlert);
        // The existing Alert table is read back and compared with the expected columns, foreign
        // keys and indices.
        final c_2 _existingAlert = c_2.a(deletable, "Alert");
        if (!_infoAlert.equals(_existingAlert)) {
            // Returns at the first mismatch, so RecordData is not checked when Alert already
            // fails. The message shows expected and found side by side.
            return new j.b_2(false, "Alert(org.torladex.vpn.app.incognitovpn.storage.Alert).\n"
                    + " Expected:\n" + _infoAlert + "\n"
                    + " Found:\n" + _existingAlert);
        }

        // Must match the RecordData CREATE TABLE in a() column for column, including NOT NULL.
        HashMap<String, c_2.a> _columnsRecordData = new HashMap<String, c_2.a>(5);
        _columnsRecordData.put("id", new c_2.a("id", "INTEGER", true, 1, null, 1));
        _columnsRecordData.put("type", new c_2.a("type", "TEXT", false, 0, null, 1));
        _columnsRecordData.put("value", new c_2.a("value", "INTEGER", true, 0, null, 1));
        _columnsRecordData.put("created_at", new c_2.a("created_at", "INTEGER", true, 0, null, 1));
        _columnsRecordData.put("updated_at", new c_2.a("updated_at", "INTEGER", true, 0, null, 1));
        final HashSet<c_2.b_2> _foreignKeysRecordData = new HashSet<c_2.b_2>(0);
        final HashSet<c_2.d_2> _indicesRecordData = new HashSet<c_2.d_2>(2);
        _indicesRecordData.add(new c_2.d_2("index_RecordData_type_created_at", false, Arrays.asList("type", "created_at")));
        _indicesRecordData.add(new c_2.d_2("index_RecordData_type_updated_at", false, Arrays.asList("type", "updated_at")));
        final c_2 _infoRecordData = new c_2("RecordData", _columnsRecordData, _foreignKeysRecordData, _indicesRecordData);
        final c_2 _existingRecordData = c_2.a(deletable, "RecordData");
        if (!_infoRecordData.equals(_existingRecordData)) {
            return new j.b_2(false, "RecordData(org.torladex.vpn.app.incognitovpn.storage.RecordData).\n"
                    + " Expected:\n" + _infoRecordData + "\n"
                    + " Found:\n" + _existingRecordData);
        }
        // Reached only when both tables match their expected layout.
        return new j.b_2(true, null);
    }
}
