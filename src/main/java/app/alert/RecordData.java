/*
 * Holds one counter row: a type key, a running value, and creation and last-update times in
 * milliseconds. Helpers build exact and LIKE-pattern keys, and addCount reads the row through
 * RecordDaoImpl, then inserts or updates it.
 */
package app.alert;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.torladex.vpn.app.incognitovpn.storage.AppDatabase;

public class RecordData {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    public int id;

    public String type;

    public long value;

    public long createdAt;

    public long updatedAt;


    public RecordData() {
    }

    public RecordData(String type, long value) {
        this.type = type;
        this.value = value;
    }

    public static String counterKey(String type) {
        return "counter_" + type;
    }

    public static String dailyCounterKey(String type) {
        // For type "x" this gives "daily_counter_x_%", a pattern for findPagedByType.
        return new StringBuffer("daily_counter_").append(type).append("_").append("%").toString();
    }

    public static String dailySizeKey(String type) {
        return new StringBuffer("daily_size_").append(type).append("_").append("%").toString();
    }

    public static long addCount(Context context, String type, long count, Date when) {
        long result;
        RecordDao counterDao = AppDatabase.getInstance(context).getCounterDao();
        long timestamp = when.getTime();

        // The class lock stops two addCount calls in this process from interleaving their read and
        // write; for example, a stored 5 plus a count of 3 is written and returned as 8.
        synchronized (RecordData.class) {
            // Throws ClassCastException unless the DAO is a RecordDaoImpl, the only type with
            // these methods.
            RecordDaoImpl dao = (RecordDaoImpl) counterDao;
            RecordData data = dao.findByType(type);
            if (data == null) {
                data = new RecordData(type, count);
                data.createdAt = timestamp;
                data.updatedAt = timestamp;
                dao.insert(data);
            } else {
                data.value += count;
                data.updatedAt = timestamp;
                dao.update(data);
            }
            result = data.value;
        }

        return result;
    }
}
