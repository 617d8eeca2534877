package app.alert;

import android.database.Cursor;

import androidx.appcompat.app.AppCompatDelegateImpl;

import b.q.e_2;
import b.s.i;
import b.s.k;
import b.s.q.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns each page's cursor rows into RecordData. The query must select columns aliased id, type,
 * value, created_at and updated_at.
 */
public class RecordPagingSource extends a<RecordData> {
    /**
     * Creates a new paged data source over the given query.
     *
     * @param sourceQuery The SQLiteQuery to use to query the DB.
     * @param db          The database to query the data from.
     * @param tables      The list of table names that should be observed by this data source.
     */
    public RecordPagingSource(e_2.a<Integer, RecordData> factory, i db, k sourceQuery, boolean inTransaction, String... tables) {
        super(db, sourceQuery, inTransaction, tables);
    }

    @Override
    public List<RecordData> h(Cursor cursor) {
        final int _cursorIndexOfId = AppCompatDelegateImpl.i.i0(cursor, "id");
        final int _cursorIndexOfType = AppCompatDelegateImpl.i.i0(cursor, "type");
        final int _cursorIndexOfValue = AppCompatDelegateImpl.i.i0(cursor, "value");
        final int _cursorIndexOfCreatedAt = AppCompatDelegateImpl.i.i0(cursor, "created_at");
        final int _cursorIndexOfUpdatedAt = AppCompatDelegateImpl.i.i0(cursor, "updated_at");
        // The list is sized from the row count up front. moveToNext reads from the cursor's
        // current position, so a fresh cursor, which starts before the first row, yields every
        // row.
        final List<RecordData> _result = new ArrayList<RecordData>(cursor.getCount());
        while(cursor.moveToNext()) {
            final RecordData _item;
            _item = new RecordData();
            _item.id = cursor.getInt(_cursorIndexOfId);
            _item.type = cursor.getString(_cursorIndexOfType);
            _item.value = cursor.getLong(_cursorIndexOfValue);
            _item.createdAt = cursor.getLong(_cursorIndexOfCreatedAt);
            _item.updatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
            _result.add(_item);
        }
        return _result;
    }
}
