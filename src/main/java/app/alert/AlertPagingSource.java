/*
 * Turns the category query from AlertDaoImpl into pages of Alert objects. The base
 * LimitOffsetDataSource counts the rows, runs the statement with LIMIT and OFFSET for each
 * requested range, and hands each resulting cursor to convertRows.
 */
package app.alert;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.List;

public class AlertPagingSource extends LimitOffsetDataSource<Alert> {

    /**
     * inTransaction false runs the count and page queries without a wrapping transaction.
     * tableNames lists the tables whose changes invalidate this source.
     */
    public AlertPagingSource(DataSource.Factory<Integer, Alert> sourceFactory, RoomDatabase db, RoomSQLiteQuery statement, boolean inTransaction, String... tableNames) {
        super(db, statement, inTransaction, tableNames);
    }

    @Override
    public List<Alert> convertRows(Cursor cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int _cursorIndexOfRid = CursorUtil.getColumnIndexOrThrow(cursor, "rid");
        final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(cursor, "host");
        final int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(cursor, "port");
        final int _cursorIndexOfUserAgent = CursorUtil.getColumnIndexOrThrow(cursor, "user_agent");
        final int _cursorIndexOfOccurredAt = CursorUtil.getColumnIndexOrThrow(cursor, "occurred_at");
        final int _cursorIndexOfOccurredCount = CursorUtil.getColumnIndexOrThrow(cursor, "occurred_count");
        final int _cursorIndexOfRulesetName = CursorUtil.getColumnIndexOrThrow(cursor, "ruleset_name");
        final int _cursorIndexOfRulesetCategory = CursorUtil.getColumnIndexOrThrow(cursor, "ruleset_category");
        final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(cursor, "app_name");
        final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(cursor, "package_name");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
        final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
        // The list is sized to the page's row count, and an empty cursor returns an empty list,
        // not null.
        final List<Alert> _result = new ArrayList<Alert>(cursor.getCount());
        // moveToNext from the cursor's start position visits each row of the page once, in the
        // query's updated_at order.
        while (cursor.moveToNext()) {
            final Alert _item;
            _item = new Alert();
            _item.id = cursor.getInt(_cursorIndexOfId);
            _item.rid = cursor.getString(_cursorIndexOfRid);
            _item.host = cursor.getString(_cursorIndexOfHost);
            _item.port = cursor.getInt(_cursorIndexOfPort);
            _item.userAgent = cursor.getString(_cursorIndexOfUserAgent);
            _item.occurredAt = cursor.getLong(_cursorIndexOfOccurredAt);
            _item.occurredCount = cursor.getInt(_cursorIndexOfOccurredCount);
            _item.rulesetName = cursor.getString(_cursorIndexOfRulesetName);
            _item.rulesetCategory = cursor.getString(_cursorIndexOfRulesetCategory);
            _item.appName = cursor.getString(_cursorIndexOfAppName);
            _item.packageName = cursor.getString(_cursorIndexOfPackageName);
            _item.updatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
            _item.size = cursor.getLong(_cursorIndexOfSize);
            _result.add(_item);
        }
        return _result;
    }
}
