/*
 * Supplies Room's open helper with the schema for the Alert and RecordData tables. It creates both
 * tables with their indexes, drops them, and checks an existing file against the expected layout.
 * onValidateSchema builds the expected TableInfo for each table and compares it with what
 * TableInfo.read finds in the file, stopping at the first mismatch. onOpen forwards the open
 * database to AppDatabase_Impl.
 */
package app.alert;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.torladex.vpn.app.incognitovpn.storage.AppDatabase_Impl;

/**
 * The tables created in createAllTables() and the expectations checked in onValidateSchema() must
 * describe the same schema, or validation fails.
 */
public class AlertSchemaCallback extends RoomOpenHelper.Delegate {
    public final AppDatabase_Impl database;

    /**
     * Passes the schema version to the Delegate base class.
     */
    public AlertSchemaCallback(AppDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase sql) {
        // IF NOT EXISTS makes a repeated call leave an existing table and its rows untouched.
        sql.execSQL("CREATE TABLE IF NOT EXISTS `Alert` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rid` TEXT, `host` TEXT, `port` INTEGER NOT NULL, `user_agent` TEXT, `occurred_at` INTEGER NOT NULL, `occurred_count` INTEGER NOT NULL, `ruleset_name` TEXT, `ruleset_category` TEXT, `app_name` TEXT, `package_name` TEXT, `updated_at` INTEGER NOT NULL, `size` INTEGER NOT NULL)");
        // The column order in this composite index, rid then occurred_at, must be repeated exactly
        // in onValidateSchema.
        sql.execSQL("CREATE INDEX IF NOT EXISTS `index_Alert_rid_occurred_at` ON `Alert` (`rid`, `occurred_at`)");
        sql.execSQL("CREATE INDEX IF NOT EXISTS `index_Alert_updated_at` ON `Alert` (`updated_at`)");
        sql.execSQL("CREATE INDEX IF NOT EXISTS `index_Alert_ruleset_category` ON `Alert` (`ruleset_category`)");

        sql.execSQL("CREATE TABLE IF NOT EXISTS `RecordData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `value` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        sql.execSQL("CREATE INDEX IF NOT EXISTS `index_RecordData_type_created_at` ON `RecordData` (`type`, `created_at`)");
        sql.execSQL("CREATE INDEX IF NOT EXISTS `index_RecordData_type_updated_at` ON `RecordData` (`type`, `updated_at`)");

        sql.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the single row with this id, so running creation again does
        // not add a second hash row.
        sql.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cb4637f7266dfaede431bad4a9ed13b1')");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase db) {
        // room_master_table is left in place. Only the two data tables are removed, and their
        // indexes go with them.
        db.execSQL("DROP TABLE IF EXISTS `Alert`");
        db.execSQL("DROP TABLE IF EXISTS `RecordData`");
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        // No RoomDatabase.Callback is registered, so there is nothing to notify.
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        // Hands the open database to AppDatabase_Impl, which starts its invalidation tracker.
        database.onDatabaseOpened(db);
    }

    @Override
    public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The third argument is true exactly for the columns declared NOT NULL in createAllTables(). Only id has
        // 1 in the fourth argument, matching its PRIMARY KEY.
        HashMap<String, TableInfo.Column> _columnsAlert = new HashMap<String, TableInfo.Column>(13);
        // The fifth argument is null for every column because the CREATE TABLE declares no DEFAULT
        // values.
        _columnsAlert.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAlert.put("rid", new TableInfo.Column("rid", "TEXT", false, 0, null, 1));
        _columnsAlert.put("host", new TableInfo.Column("host", "TEXT", false, 0, null, 1));
        _columnsAlert.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, 1));
        _columnsAlert.put("user_agent", new TableInfo.Column("user_agent", "TEXT", false, 0, null, 1));
        _columnsAlert.put("occurred_at", new TableInfo.Column("occurred_at", "INTEGER", true, 0, null, 1));
        _columnsAlert.put("occurred_count", new TableInfo.Column("occurred_count", "INTEGER", true, 0, null, 1));
        _columnsAlert.put("ruleset_name", new TableInfo.Column("ruleset_name", "TEXT", false, 0, null, 1));
        _columnsAlert.put("ruleset_category", new TableInfo.Column("ruleset_category", "TEXT", false, 0, null, 1));
        _columnsAlert.put("app_name", new TableInfo.Column("app_name", "TEXT", false, 0, null, 1));
        _columnsAlert.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0, null, 1));
        _columnsAlert.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
        _columnsAlert.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
        // An empty set matches the table, which declares no foreign keys.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlert = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlert = new HashSet<TableInfo.Index>(3);
        // false marks each index as non-unique, matching the plain CREATE INDEX statements.
        _indicesAlert.add(new TableInfo.Index("index_Alert_rid_occurred_at", false, Arrays.asList("rid", "occurred_at")));
        _indicesAlert.add(new TableInfo.Index("index_Alert_updated_at", false, Arrays.asList("updated_at")));
        _indicesAlert.add(new TableInfo.Index("index_Alert_ruleset_category", false, Arrays.asList("ruleset_category")));
        final TableInfo _infoAlert = new TableInfo("Alert", _columnsAlert, _foreignKeysAlert, _indicesAlert);
        // TableInfo.read inspects the actual file, and equals compares the name, columns, foreign
        // keys and indexes.
        final TableInfo _existingAlert = TableInfo.read(db, "Alert");
        if (!_infoAlert.equals(_existingAlert)) {
            // A false result carries expected and found descriptions for the failure message.
            // RecordData is not checked once Alert fails.
            return new RoomOpenHelper.ValidationResult(false, "Alert(org.torladex.vpn.app.incognitovpn.storage.Alert).\n"
                    + " Expected:\n" + _infoAlert + "\n"
                    + " Found:\n" + _existingAlert);
        }

        // Must match the RecordData CREATE TABLE in createAllTables() column for column, including NOT NULL.
        HashMap<String, TableInfo.Column> _columnsRecordData = new HashMap<String, TableInfo.Column>(5);
        _columnsRecordData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsRecordData.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsRecordData.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, 1));
        _columnsRecordData.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
        _columnsRecordData.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecordData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecordData = new HashSet<TableInfo.Index>(2);
        _indicesRecordData.add(new TableInfo.Index("index_RecordData_type_created_at", false, Arrays.asList("type", "created_at")));
        _indicesRecordData.add(new TableInfo.Index("index_RecordData_type_updated_at", false, Arrays.asList("type", "updated_at")));
        final TableInfo _infoRecordData = new TableInfo("RecordData", _columnsRecordData, _foreignKeysRecordData, _indicesRecordData);
        final TableInfo _existingRecordData = TableInfo.read(db, "RecordData");
        if (!_infoRecordData.equals(_existingRecordData)) {
            return new RoomOpenHelper.ValidationResult(false, "RecordData(org.torladex.vpn.app.incognitovpn.storage.RecordData).\n"
                    + " Expected:\n" + _infoRecordData + "\n"
                    + " Found:\n" + _existingRecordData);
        }
        // Reached only when both tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
