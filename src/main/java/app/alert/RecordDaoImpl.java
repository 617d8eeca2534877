/*
 * Reads and writes the RecordData table. It offers a single-row lookup by exact type, the same
 * lookup as observable LiveData, a paged LIKE search, and insert and update. Writes go through two
 * statement adapters built once in the constructor and reused, and each write runs in its own
 * transaction. Reads bind the type and map cursor columns by name onto RecordData fields. Insert,
 * update and findByType assert that they are not on the main thread.
 */
package app.alert;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RecordDaoImpl implements RecordDao {
    /**
     * Database behind every statement, transaction and invalidation tracker used below.
     */
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<RecordData> __insertionAdapterOfRecordData;

    public final EntityDeletionOrUpdateAdapter<RecordData> __updateAdapterOfRecordData;


    public RecordDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRecordData = new EntityInsertionAdapter<RecordData>(__db) {
            @Override
            public String createQuery() {
                // nullif sends an id of 0, the default in a new RecordData, as NULL instead of 0;
                // OR ABORT makes a constraint conflict fail the statement rather than replace a
                // row.
                return "INSERT OR ABORT INTO `RecordData` (`id`,`type`,`value`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, RecordData value) {
                // Bind order must match the column list in the query; type is the only reference
                // field, so only it needs a null branch.
                statement.bindLong(1, value.id);
                if (value.type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.type);
                }
                statement.bindLong(3, value.value);
                statement.bindLong(4, value.createdAt);
                statement.bindLong(5, value.updatedAt);
            }
        };
        this.__updateAdapterOfRecordData = new EntityDeletionOrUpdateAdapter<RecordData>(__db) {
            @Override
            public String createQuery() {
                // The row is found by id and every column is rewritten, id included with its own
                // value; an id matching no row updates nothing and raises no error.
                return "UPDATE OR ABORT `RecordData` SET `id` = ?,`type` = ?,`value` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, RecordData value) {
                statement.bindLong(1, value.id);
                if (value.type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.type);
                }
                statement.bindLong(3, value.value);
                statement.bindLong(4, value.createdAt);
                statement.bindLong(5, value.updatedAt);
                // The sixth placeholder is the WHERE key, so id is bound twice.
                statement.bindLong(6, value.id);
            }
        };
        new AtomicBoolean(false);
    }

    /**
     * The adapter releases its statement on every path. setTransactionSuccessful() runs only
     * after success, while endTransaction() runs on every path. The generated id is not written back, so
     * counter.id stays as passed.
     */
    public void insert(final RecordData counter) {
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // acquire, bind, executeInsert, and release of the shared statement
            __insertionAdapterOfRecordData.insert(counter);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Commits only if handle returns without throwing; the changed-row count it returns is
     * discarded, so a missing id goes unnoticed.
     */
    public void update(final RecordData counter) {
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // acquire, bind, executeUpdateDelete, and release of the shared statement
            __updateAdapterOfRecordData.handle(counter);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public RecordData findByType(final String type) {
        // LIMIT 1 without ORDER BY means that if several rows share a type, whichever one SQLite
        // reads first is returned.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `RecordData`.`id` AS `id`, `RecordData`.`type` AS `type`, `RecordData`.`value` AS `value`, `RecordData`.`created_at` AS `created_at`, `RecordData`.`updated_at` AS `updated_at` FROM recorddata WHERE type = ? LIMIT 1", 1);
        // A null type binds NULL, and type = NULL is never true in SQL, so a null argument always
        // yields null.
        if (type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        __db.assertNotMainThread();
        // The finally block closes the cursor and releases the pooled statement even when a column
        // lookup throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
            final RecordData _result;
            // No row gives null rather than an empty object; addCount relies on this to decide
            // between insert and update.
            if (_cursor.moveToFirst()) {
                _result = new RecordData();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.type = _cursor.getString(_cursorIndexOfType);
                _result.value = _cursor.getLong(_cursorIndexOfValue);
                _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public LiveData<RecordData> findLiveByType(final String type) {
        // Unlike findByType, the statement is acquired once here and reused by every
        // recomputation, so the query body only closes its cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `RecordData`.`id` AS `id`, `RecordData`.`type` AS `type`, `RecordData`.`value` AS `value`, `RecordData`.`created_at` AS `created_at`, `RecordData`.`updated_at` AS `updated_at` FROM recorddata WHERE type = ? LIMIT 1", 1);
        if (type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        InvalidationTracker _tracker = __db.getInvalidationTracker();
        String[] _tableNames = {"recorddata"};
        // Rerun each time the tracker reports a change to recorddata, delivering the first
        // matching row or null.
        Callable<RecordData> _computeFunction = new Callable<RecordData>() {
            @Override
            public RecordData call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                    final RecordData _result;
                    if (_cursor.moveToFirst()) {
                        _result = new RecordData();
                        _result.id = _cursor.getInt(_cursorIndexOfId);
                        _result.type = _cursor.getString(_cursorIndexOfType);
                        _result.value = _cursor.getLong(_cursorIndexOfValue);
                        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The statement returns to the pool only when this Callable is garbage-collected,
                // which cannot happen while the LiveData still references it.
                _statement.release();
            }
        };
        // createLiveData throws when an observed table is unknown to the invalidation tracker
        return _tracker.createLiveData(_tableNames, false, _computeFunction);
    }

    public DataSource.Factory<Integer, RecordData> findPagedByType(final String type) {
        // The argument is a LIKE pattern: for the keys from dailyCounterKey, the trailing %
        // matches any suffix and each underscore matches any single character. Rows come newest
        // updated_at first.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `RecordData`.`id` AS `id`, `RecordData`.`type` AS `type`, `RecordData`.`value` AS `value`, `RecordData`.`created_at` AS `created_at`, `RecordData`.`updated_at` AS `updated_at` FROM recorddata WHERE type LIKE ? ORDER BY updated_at DESC", 1);
        // A null pattern binds NULL, which matches no rows.
        if(type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        return new DataSource.Factory<Integer, RecordData>() {
            @Override
            public DataSource<Integer, RecordData> create() {
                // Each create() call builds a fresh source that shares this one bound statement;
                // the LimitOffsetDataSource base pages it with LIMIT and OFFSET.
                return new RecordPagingSource(this, __db, _statement, false, "recorddata");
            }
        };
    }
}
