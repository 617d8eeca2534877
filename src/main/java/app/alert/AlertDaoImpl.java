package app.alert;

import android.database.Cursor;

import androidx.appcompat.app.AppCompatDelegateImpl;

import b.s.k;
import b.s.n;
import b.v.a.f.f_2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is a generated Room database class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AlertDaoImpl implements AlertDao {
    public final b.s.i database;

    public final b.s.c_2<Alert> insertAdapter;

    public final n deleteStatement;

    public AlertDaoImpl(b.s.i database) {
        this.database = database;
        this.insertAdapter = new b.s.c_2<Alert>(database) {
            @Override
            public String b() {
                // nullif(?, 0) turns id 0 into NULL, so SQLite assigns a new autoincrement id. A
                // non-zero id is stored as given, and a duplicate aborts the insert.
                return "INSERT OR ABORT INTO `Alert` (`id`,`rid`,`host`,`port`,`user_agent`,`occurred_at`,`occurred_count`,`ruleset_name`,`ruleset_category`,`app_name`,`package_name`,`updated_at`,`size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void d(f_2 stmt, Alert entity) {
                // Bind indexes 1 to 13 must follow the column order in the INSERT above. A null
                // text field binds SQL NULL, which the TEXT columns allow.
                stmt.b.bindLong(1, entity.id);
                if (entity.rid == null) {
                    stmt.b.bindNull(2);
                } else {
                    stmt.b.bindString(2, entity.rid);
                }
                if (entity.host == null) {
                    stmt.b.bindNull(3);
                } else {
                    stmt.b.bindString(3, entity.host);
                }
                stmt.b.bindLong(4, entity.port);
                if (entity.userAgent == null) {
                    stmt.b.bindNull(5);
                } else {
                    stmt.b.bindString(5, entity.userAgent);
                }
                stmt.b.bindLong(6, entity.occurredAt);
                stmt.b.bindLong(7, entity.occurredCount);
                if (entity.rulesetName == null) {
                    stmt.b.bindNull(8);
                } else {
                    stmt.b.bindString(8, entity.rulesetName);
                }
                if (entity.rulesetCategory == null) {
                    stmt.b.bindNull(9);
                } else {
                    stmt.b.bindString(9, entity.rulesetCategory);
                }
                if (entity.appName == null) {
                    stmt.b.bindNull(10);
                } else {
                    stmt.b.bindString(10, entity.appName);
                }
                if (entity.packageName == null) {
                    stmt.b.bindNull(11);
                } else {
                    stmt.b.bindString(11, entity.packageName);
                }
                stmt.b.bindLong(12, entity.updatedAt);
                stmt.b.bindLong(13, entity.size);
            }
        };
        // allocated but never used
        new AtomicBoolean(false);
        this.deleteStatement = new n(database) {
            @Override
            public String b() {
                // The comparison is strict: with startId 100, the row with id 100 and all higher
                // ids are kept.
                final String _query = "DELETE FROM alert where id < ?";
                return _query;
            }
        };
    }

    public int deleteBefore(int startId) {
        this.database.b();
        final f_2 _stmt = this.deleteStatement.a();
        int _argIndex = 1;
        _stmt.b.bindLong(_argIndex, startId);
        this.database.c();
        try {
            final int _result = _stmt.a();
            this.database.i();
            return _result;
        } finally {
            this.database.e();
            // release the shared statement so it can be reused
            if (_stmt == this.deleteStatement.c) {
                this.deleteStatement.a.set(false);
            }
        }
    }

    public Alert findLatest() {
        // Returns the row with the highest id, or null when the table is empty.
        final String _sql = "SELECT `Alert`.`id` AS `id`, `Alert`.`rid` AS `rid`, `Alert`.`host` AS `host`, `Alert`.`port` AS `port`, `Alert`.`user_agent` AS `user_agent`, `Alert`.`occurred_at` AS `occurred_at`, `Alert`.`occurred_count` AS `occurred_count`, `Alert`.`ruleset_name` AS `ruleset_name`, `Alert`.`ruleset_category` AS `ruleset_category`, `Alert`.`app_name` AS `app_name`, `Alert`.`package_name` AS `package_name`, `Alert`.`updated_at` AS `updated_at`, `Alert`.`size` AS `size` FROM alert ORDER BY id DESC LIMIT 1";
        final k _statement = k.d(_sql, 0);
        this.database.b();
        final Cursor _cursor = b.s.r.b_2.a(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = AppCompatDelegateImpl.i.i0(_cursor, "id");
            final int _cursorIndexOfRid = AppCompatDelegateImpl.i.i0(_cursor, "rid");
            final int _cursorIndexOfHost = AppCompatDelegateImpl.i.i0(_cursor, "host");
            final int _cursorIndexOfPort = AppCompatDelegateImpl.i.i0(_cursor, "port");
            final int _cursorIndexOfUserAgent = AppCompatDelegateImpl.i.i0(_cursor, "user_agent");
            final int _cursorIndexOfOccurredAt = AppCompatDelegateImpl.i.i0(_cursor, "occurred_at");
            final int _cursorIndexOfOccurredCount = AppCompatDelegateImpl.i.i0(_cursor, "occurred_count");
            final int _cursorIndexOfRulesetName = AppCompatDelegateImpl.i.i0(_cursor, "ruleset_name");
            final int _cursorIndexOfRulesetCategory = AppCompatDelegateImpl.i.i0(_cursor, "ruleset_category");
            final int _cursorIndexOfAppName = AppCompatDelegateImpl.i.i0(_cursor, "app_name");
            final int _cursorIndexOfPackageName = AppCompatDelegateImpl.i.i0(_cursor, "package_name");
            final int _cursorIndexOfUpdatedAt = AppCompatDelegateImpl.i.i0(_cursor, "updated_at");
            final int _cursorIndexOfSize = AppCompatDelegateImpl.i.i0(_cursor, "size");
            final Alert _result;
            // With LIMIT 1, only the first row is read.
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
            // Runs in finally, so the cursor is closed even if reading a column throws.
            _cursor.close();
            _statement.o();
        }
    }

    public b.q.e_2.a<Integer, Alert> findByCategory(String category) {
        // Rows come newest updated_at first, which the updated_at index supports.
        final String _sql = "SELECT `Alert`.`id` AS `id`, `Alert`.`rid` AS `rid`, `Alert`.`host` AS `host`, `Alert`.`port` AS `port`, `Alert`.`user_agent` AS `user_agent`, `Alert`.`occurred_at` AS `occurred_at`, `Alert`.`occurred_count` AS `occurred_count`, `Alert`.`ruleset_name` AS `ruleset_name`, `Alert`.`ruleset_category` AS `ruleset_category`, `Alert`.`app_name` AS `app_name`, `Alert`.`package_name` AS `package_name`, `Alert`.`updated_at` AS `updated_at`, `Alert`.`size` AS `size` FROM alert WHERE ruleset_category = ? ORDER BY updated_at DESC";
        final k _statement = k.d(_sql, 1);
        int _argIndex = 1;
        // The category is bound once, and every source created by the factory below shares that
        // same statement.
        _statement.i(_argIndex, category);
        return new b.q.e_2.a<Integer, Alert>() {

            @Override
            public b.q.e_2 a() {
                return new AlertPagingSource(this, AlertDaoImpl.this.database, _statement, false, "alert");
            }
        };
    }
}
