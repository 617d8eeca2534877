/*
 * Reads and writes Alert rows on one RoomDatabase through four paths: an insertion adapter that
 * Alert.save drives directly, a shared DELETE statement, a single-row query and a paged query by
 * category. The insert and both SELECTs keep the column order id through size, and both read paths
 * map columns by name into fresh Alert objects. deleteBefore and findLatest assert they are off
 * the main thread before touching the database. The paged query leaves execution to
 * AlertPagingSource.
 */
package app.alert;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is a generated Room database class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AlertDaoImpl implements AlertDao {
    // Shared with Alert.save, which begins and ends transactions on it directly.
    public final RoomDatabase database;

    // Public because Alert.save calls it inside its own transaction.
    public final EntityInsertionAdapter<Alert> insertAdapter;

    public final SharedSQLiteStatement deleteStatement;

    public AlertDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<Alert>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT assigns the next id.
                // Any other id is inserted as given, and a duplicate makes OR ABORT fail the
                // statement with a constraint error.
                return "INSERT OR ABORT INTO `Alert` (`id`,`rid`,`host`,`port`,`user_agent`,`occurred_at`,`occurred_count`,`ruleset_name`,`ruleset_category`,`app_name`,`package_name`,`updated_at`,`size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Alert entity) {
                // Placeholders 1 to 13 follow the column list in createQuery(). Null strings are
                // bound as SQL NULL, which the TEXT columns allow, while the int and long fields
                // are always bound.
                stmt.bindLong(1, entity.id);
                if (entity.rid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, entity.rid);
                }
                if (entity.host == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.host);
                }
                stmt.bindLong(4, entity.port);
                if (entity.userAgent == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.userAgent);
                }
                stmt.bindLong(6, entity.occurredAt);
                stmt.bindLong(7, entity.occurredCount);
                if (entity.rulesetName == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, entity.rulesetName);
                }
                if (entity.rulesetCategory == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, entity.rulesetCategory);
                }
                if (entity.appName == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, entity.appName);
                }
                if (entity.packageName == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, entity.packageName);
                }
                stmt.bindLong(12, entity.updatedAt);
                stmt.bindLong(13, entity.size);
            }
        };
        // allocated but never used
        new AtomicBoolean(false);
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Deletes every row whose id is strictly below the argument: with startId 100, ids
                // 1 to 99 go and 100 stays.
                final String _query = "DELETE FROM alert where id < ?";
                return _query;
            }
        };
    }

    // Returns the number of rows deleted, which is 0 when no row has a smaller id.
    public int deleteBefore(int startId) {
        this.database.assertNotMainThread();
        // The shared statement is reused across calls, so it is rebound on each call and handed
        // back only after the transaction has ended.
        final SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, startId);
        this.database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            // release the shared statement so it can be reused
            this.deleteStatement.release(_stmt);
        }
    }

    public Alert findLatest() {
        // Sorts by highest id with LIMIT 1. AUTOINCREMENT never reuses ids, so with auto-assigned
        // ids this picks the most recently inserted row.
        final String _sql = "SELECT `Alert`.`id` AS `id`, `Alert`.`rid` AS `rid`, `Alert`.`host` AS `host`, `Alert`.`port` AS `port`, `Alert`.`user_agent` AS `user_agent`, `Alert`.`occurred_at` AS `occurred_at`, `Alert`.`occurred_count` AS `occurred_count`, `Alert`.`ruleset_name` AS `ruleset_name`, `Alert`.`ruleset_category` AS `ruleset_category`, `Alert`.`app_name` AS `app_name`, `Alert`.`package_name` AS `package_name`, `Alert`.`updated_at` AS `updated_at`, `Alert`.`size` AS `size` FROM alert ORDER BY id DESC LIMIT 1";
        // The query has zero bind arguments. The pooled query object is released in finally
        // together with the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotMainThread();
        // false skips copying the cursor, and null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfRid = CursorUtil.getColumnIndexOrThrow(_cursor, "rid");
            final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
            final int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "port");
            final int _cursorIndexOfUserAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "user_agent");
            final int _cursorIndexOfOccurredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurred_at");
            final int _cursorIndexOfOccurredCount = CursorUtil.getColumnIndexOrThrow(_cursor, "occurred_count");
            final int _cursorIndexOfRulesetName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleset_name");
            final int _cursorIndexOfRulesetCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleset_category");
            final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final Alert _result;
            // An empty table yields null rather than an exception. NULL TEXT columns read back as
            // null strings.
            if (_cursor.moveToFirst()) {
                _result = new Alert();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.rid = _cursor.getString(_cursorIndexOfRid);
                _result.host = _cursor.getString(_cursorIndexOfHost);
                _result.port = _cursor.getInt(_cursorIndexOfPort);
                _result.userAgent = _cursor.getString(_cursorIndexOfUserAgent);
                _result.occurredAt = _cursor.getLong(_cursorIndexOfOccurredAt);
                _result.occurredCount = _cursor.getInt(_cursorIndexOfOccurredCount);
                _result.rulesetName = _cursor.getString(_cursorIndexOfRulesetName);
                _result.rulesetCategory = _cursor.getString(_cursorIndexOfRulesetCategory);
                _result.appName = _cursor.getString(_cursorIndexOfAppName);
                _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
                _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                _result.size = _cursor.getLong(_cursorIndexOfSize);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public DataSource.Factory<Integer, Alert> findByCategory(String category) {
        final String _sql = "SELECT `Alert`.`id` AS `id`, `Alert`.`rid` AS `rid`, `Alert`.`host` AS `host`, `Alert`.`port` AS `port`, `Alert`.`user_agent` AS `user_agent`, `Alert`.`occurred_at` AS `occurred_at`, `Alert`.`occurred_count` AS `occurred_count`, `Alert`.`ruleset_name` AS `ruleset_name`, `Alert`.`ruleset_category` AS `ruleset_category`, `Alert`.`app_name` AS `app_name`, `Alert`.`package_name` AS `package_name`, `Alert`.`updated_at` AS `updated_at`, `Alert`.`size` AS `size` FROM alert WHERE ruleset_category = ? ORDER BY updated_at DESC";
        // The category is bound once here, and every DataSource the factory creates shares this
        // same bound statement. Rows come newest updated_at first.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, category);
        return new DataSource.Factory<Integer, Alert>() {

            @Override
            public DataSource<Integer, Alert> create() {
                // Naming the alert table lets each source watch it and be invalidated when it
                // changes. The paging library then asks the factory for a new source.
                return new AlertPagingSource(this, AlertDaoImpl.this.database, _statement, false, "alert");
            }
        };
    }
}
