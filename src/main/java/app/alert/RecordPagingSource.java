package app.alert;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns each page's cursor rows into RecordData. The query must select columns aliased id, type,
 * value, created_at and updated_at.
 */
public class RecordPagingSource extends LimitOffsetDataSource<RecordData> {
    /**
     * Creates a new paged data source over the given query.
     *
     * @param sourceQuery The SQLiteQuery to use to query the DB.
     * @param db          The database to query the data from.
     * @param tables      The list of table names that should be observed by this data source.
     */
    public RecordPagingSource(DataSource.Factory<Integer, RecordData> factory, RoomDatabase db, RoomSQLiteQuery sourceQuery, boolean inTransaction, String... tables) {
        super(db, sourceQuery, inTransaction, tables);
    }

    @Override
    public List<RecordData> convertRows(Cursor cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
        final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(cursor, "value");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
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
