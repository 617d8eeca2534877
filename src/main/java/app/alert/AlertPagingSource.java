package app.alert;

import android.database.Cursor;

import androidx.appcompat.app.AppCompatDelegateImpl;

import b.s.k;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps query rows to Alert objects. Column names must match those written by AlertDaoImpl and
 * created by AlertSchemaCallback.
 */
public class AlertPagingSource extends b.s.q.a<Alert> {

    public AlertPagingSource(b.q.e_2.a<Integer, Alert> sourceFactory, b.s.i db, k statement, boolean inTransaction, String... tableNames) {
        super(db, statement, inTransaction, tableNames);
    }

    @Override
    public List<Alert> h(Cursor cursor) {
        final int _cursorIndexOfId = AppCompatDelegateImpl.i.i0(cursor, "id");
        final int _cursorIndexOfRid = AppCompatDelegateImpl.i.i0(cursor, "rid");
        final int _cursorIndexOfHost = AppCompatDelegateImpl.i.i0(cursor, "host");
        final int _cursorIndexOfPort = AppCompatDelegateImpl.i.i0(cursor, "port");
        final int _cursorIndexOfUserAgent = AppCompatDelegateImpl.i.i0(cursor, "user_agent");
        final int _cursorIndexOfOccurredAt = AppCompatDelegateImpl.i.i0(cursor, "occurred_at");
        final int _cursorIndexOfOccurredCount = AppCompatDelegateImpl.i.i0(cursor, "occurred_count");
        final int _cursorIndexOfRulesetName = AppCompatDelegateImpl.i.i0(cursor, "ruleset_name");
        final int _cursorIndexOfRulesetCategory = AppCompatDelegateImpl.i.i0(cursor, "ruleset_category");
        final int _cursorIndexOfAppName = AppCompatDelegateImpl.i.i0(cursor, "app_name");
        final int _cursorIndexOfPackageName = AppCompatDelegateImpl.i.i0(cursor, "package_name");
        final int _cursorIndexOfUpdatedAt = AppCompatDelegateImpl.i.i0(cursor, "updated_at");
        final int _cursorIndexOfSize = AppCompatDelegateImpl.i.i0(cursor, "size");
        // getCount only sizes the list up front; the loop below decides how many rows are read.
        final List<Alert> _result = new ArrayList<Alert>(cursor.getCount());
        // moveToNext starts from the cursor's current position. A cursor placed before its first
        // row yields every row, but one already moved skips earlier rows.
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
