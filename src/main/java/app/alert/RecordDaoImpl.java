package app.alert;

import android.database.Cursor;

import androidx.appcompat.app.AppCompatDelegateImpl;
import androidx.lifecycle.LiveData;

import b.q.e_2;
import b.s.b_2;
import b.s.c_2;
import b.s.g_2;
import b.s.i;
import b.s.k;
import b.s.l;
import b.v.a.f.f_2;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RecordDaoImpl implements RecordDao {
    public final i __db;

    public final c_2<RecordData> __insertionAdapterOfRecordData;

    public final b_2<RecordData> __updateAdapterOfRecordData;


    public RecordDaoImpl(final i __db) {
        this.__db = __db;
        this.__insertionAdapterOfRecordData = new c_2<RecordData>(__db) {
            @Override
            public String b() {
                // nullif(?, 0) turns an unset id of 0 into NULL, so the key is generated rather
                // than stored as 0. OR ABORT makes a constraint clash throw instead of replacing
                // the row.
                return "INSERT OR ABORT INTO `RecordData` (`id`,`type`,`value`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void d(f_2 statement, RecordData value) {
                // Bind positions follow the column list: 1 id, 2 type, 3 value, 4 created_at, 5
                // updated_at.
                statement.b.bindLong(1, value.id);
                // A null type is bound as SQL NULL, since bindString refuses null.
                if (value.type == null) {
                    statement.b.bindNull(2);
                } else {
                    statement.b.bindString(2, value.type);
                }
                statement.b.bindLong(3, value.value);
                statement.b.bindLong(4, value.createdAt);
                statement.b.bindLong(5, value.updatedAt);
            }
        };
        this.__updateAdapterOfRecordData = new b_2<RecordData>(__db) {
            @Override
            public String b() {
                // The id is bound twice, at 1 for SET and at 6 for WHERE, so the key itself never
                // changes. A row that matches no id updates nothing and raises no error.
                return "UPDATE OR ABORT `RecordData` SET `id` = ?,`type` = ?,`value` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?";
            }

            @Override
            public void d(f_2 statement, RecordData value) {
                statement.b.bindLong(1, value.id);
                if (value.type == null) {
                    statement.b.bindNull(2);
                } else {
                    statement.b.bindString(2, value.type);
                }
                statement.b.bindLong(3, value.value);
                statement.b.bindLong(4, value.createdAt);
                statement.b.bindLong(5, value.updatedAt);
                statement.b.bindLong(6, value.id);
            }
        };
        new AtomicBoolean(false);
    }

    /**
     * On a throw the statement goes back through c(_stmt) before rethrowing. __db.i() runs only
     * after success, while __db.e() runs on every path. The generated id is not written back, so
     * counter.id stays as passed.
     */
    public void insert(final RecordData counter) {
        __db.b();
        __db.c();
        try {
            f_2 _stmt = __insertionAdapterOfRecordData.a();
            try {
                __insertionAdapterOfRecordData.d(_stmt, counter);
                _stmt.c.executeInsert();
            } catch (Throwable e) {
                __insertionAdapterOfRecordData.c(_stmt);
                throw e;
            }
            // Release the shared statement once it has been used
            if (_stmt == __insertionAdapterOfRecordData.c) {
                __insertionAdapterOfRecordData.a.set(false);
            }
            __db.i();
        } finally {
            __db.e();
        }
    }

    public void update(final RecordData counter) {
        __db.b();
        __db.c();
        try {
            f_2 _stmt = __updateAdapterOfRecordData.a();
            try {
                __updateAdapterOfRecordData.d(_stmt, counter);
                _stmt.a();
            } catch (Throwable e) {
                __updateAdapterOfRecordData.c(_stmt);
                throw e;
            }
            // Release the shared statement once it has been used
            if (_stmt == __updateAdapterOfRecordData.c) {
                __updateAdapterOfRecordData.a.set(false);
            }
            __db.i();
        } finally {
            __db.e();
        }
    }

    public RecordData findByType(final String type) {
        // With no ORDER BY, LIMIT 1 picks any one row when several share a type. A null type binds
        // NULL, and "type = NULL" never matches, so the result is then null.
        final k _statement = k.d("SELECT `RecordData`.`id` AS `id`, `RecordData`.`type` AS `type`, `RecordData`.`value` AS `value`, `RecordData`.`created_at` AS `created_at`, `RecordData`.`updated_at` AS `updated_at` FROM recorddata WHERE type = ? LIMIT 1", 1);
        if (type == null) {
            _statement.f(1);
        } else {
            _statement.i(1, type);
        }
        __db.b();
        final Cursor _cursor = b.s.r.b_2.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = AppCompatDelegateImpl.i.i0(_cursor, "id");
            final int _cursorIndexOfType = AppCompatDelegateImpl.i.i0(_cursor, "type");
            final int _cursorIndexOfValue = AppCompatDelegateImpl.i.i0(_cursor, "value");
            final int _cursorIndexOfCreatedAt = AppCompatDelegateImpl.i.i0(_cursor, "created_at");
            final int _cursorIndexOfUpdatedAt = AppCompatDelegateImpl.i.i0(_cursor, "updated_at");
            final RecordData _result;
            // No matching row gives null; addCount treats that as "insert a new counter".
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
            // Both are released even when reading the cursor throws.
            _cursor.close();
            _statement.o();
        }
    }

    /**
     * The query runs again inside the callable each time recorddata is reported changed, so the
     * bound statement must outlive this call.
     */
    public LiveData<RecordData> findLiveByType(final String type) {
        final k _statement = k.d("SELECT `RecordData`.`id` AS `id`, `RecordData`.`type` AS `type`, `RecordData`.`value` AS `value`, `RecordData`.`created_at` AS `created_at`, `RecordData`.`updated_at` AS `updated_at` FROM recorddata WHERE type = ? LIMIT 1", 1);
        if (type == null) {
            _statement.f(1);
        } else {
            _statement.i(1, type);
        }
        g_2 _tracker = __db.e;
        String[] _tableNames = {"recorddata"};
        Callable<RecordData> _computeFunction = new Callable<RecordData>() {
            @Override
            public RecordData call() throws Exception {
                final Cursor _cursor = b.s.r.b_2.a(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = AppCompatDelegateImpl.i.i0(_cursor, "id");
                    final int _cursorIndexOfType = AppCompatDelegateImpl.i.i0(_cursor, "type");
                    final int _cursorIndexOfValue = AppCompatDelegateImpl.i.i0(_cursor, "value");
                    final int _cursorIndexOfCreatedAt = AppCompatDelegateImpl.i.i0(_cursor, "created_at");
                    final int _cursorIndexOfUpdatedAt = AppCompatDelegateImpl.i.i0(_cursor, "updated_at");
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

            // The callable can run many times, so the statement is released only when the callable
            // itself is collected.
            @Override
            protected void finalize() {
                _statement.o();
            }
        };
        b.s.f_2 _container = _tracker.i;
        String[] _resolvedTableNames = _tracker.d(_tableNames);
        // Every observed table must be known to the invalidation tracker
        for (String _tableName : _resolvedTableNames) {
            if (!_tracker.a_5.containsKey(_tableName.toLowerCase(Locale.US))) {
                throw new IllegalArgumentException("There is no table with name " + _tableName);
            }
        }
        return new l<>(_container.b, _container, false, _computeFunction, _resolvedTableNames);
    }

    public e_2.a<Integer, RecordData> findPagedByType(final String type) {
        // The argument is a LIKE pattern, such as from dailyCounterKey. Matches are returned
        // newest update first.
        final k _statement = k.d("SELECT `RecordData`.`id` AS `id`, `RecordData`.`type` AS `type`, `RecordData`.`value` AS `value`, `RecordData`.`created_at` AS `created_at`, `RecordData`.`updated_at` AS `updated_at` FROM recorddata WHERE type LIKE ? ORDER BY updated_at DESC", 1);
        if(type == null) {
            _statement.f(1);
        } else {
            _statement.i(1, type);
        }
        return new e_2.a<Integer, RecordData>() {
            @Override
            public e_2 a() {
                // Every source made by this factory shares the one bound statement.
                return new RecordPagingSource(this, __db, _statement, false, "recorddata");
            }
        };
    }
}
