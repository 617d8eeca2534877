/*
 * Tests the Room storage under Robolectric. It covers saving alerts and reading them back as
 * latest and by category, RecordData counters that insert and then accumulate, live and paged
 * queries over counter keys, the four paged streams of FeatureViewModel, and the schema that
 * AlertSchemaCallback creates and validates. Databases come from AppDatabase.getInstance, with
 * Databases.close run around every test. Paged results are loaded inline and copied, and live
 * results are collected by observers and waited for by polling the main looper.
 */
package app.alert;

import static org.torladex.vpn.app.incognitovpn.storage.Databases.bg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.paging.DataSource;
import androidx.paging.PagedList;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import app.ui.cards.FeatureViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torladex.vpn.app.incognitovpn.storage.AppDatabase;
import org.torladex.vpn.app.incognitovpn.storage.Databases;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void closeDatabase() throws Exception {
        Databases.close();
    }


    /**
     * Casts the shared instance's DAO to AlertDaoImpl; any other implementation would throw
     * ClassCastException here.
     */
    private AlertDaoImpl alerts() {
        return (AlertDaoImpl) AppDatabase.getInstance(app).getRequestDao();
    }

    private RecordDaoImpl records() {
        return (RecordDaoImpl) AppDatabase.getInstance(app).getCounterDao();
    }

    /**
     * Page size is 20, and both executors run inline on the calling thread, so the first load is
     * done before the ArrayList copies the loaded items.
     */
    private static <T> List<T> page(DataSource.Factory<Integer, T> factory) {
        PagedList<T> list = new PagedList.Builder<>(factory.create(), 20)
                .setFetchExecutor(Runnable::run).setNotifyExecutor(Runnable::run).build();
        return new ArrayList<>(list);
    }

    /**
     * Polls up to 500 times, draining the main looper and sleeping 10 ms each round, which is
     * about 5 seconds at most. It then asserts the condition, so a timeout fails the test instead
     * of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The observer is never removed, and it records every emitted value in order.
     */
    private static <T> List<T> observe(LiveData<T> live) {
        List<T> values = new ArrayList<>();
        live.observeForever((Observer<T>) values::add);
        return values;
    }

    /**
     * Returns null when nothing has been emitted yet, which is why the await conditions check for
     * null first.
     */
    private static <T> T last(List<T> values) {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Test
    public void savedAlertsComeBackLatestAndByCategoryNewestFirst() throws Exception {
        List<Alert> adBlocker = bg(() -> {
            // The host string carries a port, and the assertions below expect it stored
            // separately, as host a.com and port 8443.
            new Alert("a.com:8443", "ad_blocker").save(app, new Date(1000));
            new Alert("b.com", "ad_blocker").save(app, new Date(3000));
            new Alert("c.com", "data_control").save(app, new Date(2000));
            return page(alerts().findByCategory("ad_blocker"));
        });
        // The test expects c.com, the last one saved, to be latest, even though b.com's time of
        // 3000 is later than c.com's 2000.
        Alert latest = bg(() -> alerts().findLatest());

        assertEquals("c.com", latest.host);
        assertEquals("data_control", latest.rulesetCategory);
        assertEquals(2000, latest.occurredAt);
        // Only the two ad_blocker rows come back, b.com at 3000 ahead of a.com at 1000.
        assertEquals(2, adBlocker.size());
        assertEquals("b.com", adBlocker.get(0).host);
        assertEquals("a.com", adBlocker.get(1).host);
        assertEquals(8443, adBlocker.get(1).port);
        assertEquals(1000, adBlocker.get(1).updatedAt);
        assertEquals(1, adBlocker.get(1).occurredCount);
    }

    @Test
    public void findLatestIsNullOnEmptyTable() throws Exception {
        // An empty table gives null, not an exception.
        assertNull(bg(() -> alerts().findLatest()));
    }

    @Test
    public void addCountInsertsThenAddsReturningRunningTotal() throws Exception {
        // Adding 3 inserts the row and returns 3, adding 4 to the same key returns 7, and a
        // different key starts its own total, returning 2.
        assertEquals(3L, (long) bg(() -> RecordData.addCount(app, "counter_x", 3, new Date(100))));
        assertEquals(7L, (long) bg(() -> RecordData.addCount(app, "counter_x", 4, new Date(200))));
        assertEquals(2L, (long) bg(() -> RecordData.addCount(app, "counter_y", 2, new Date(300))));

        RecordData x = bg(() -> records().findByType("counter_x"));
        assertEquals(7, x.value);
        // createdAt keeps the first write's time of 100, while updatedAt moves to the second
        // write's time of 200.
        assertEquals(100, x.createdAt);
        assertEquals(200, x.updatedAt);
        assertNull(bg(() -> records().findByType("counter_z")));
    }

    @Test
    public void findLiveByTypeDeliversRecordAndLaterChange() throws Exception {
        // Observation starts before any row exists, so the first value can be null. The test then
        // waits for the row holding 5, and after the next write for 5 + 2 = 7.
        List<RecordData> values = observe(records().findLiveByType(RecordData.counterKey("ad_blocker")));

        bg(() -> RecordData.addCount(app, RecordData.counterKey("ad_blocker"), 5, new Date(100)));
        await(() -> last(values) != null && last(values).value == 5);

        bg(() -> RecordData.addCount(app, RecordData.counterKey("ad_blocker"), 2, new Date(200)));
        await(() -> last(values).value == 7);
    }

    @Test
    public void findPagedByTypeMatchesDailyKeysNewestFirst() throws Exception {
        List<List<RecordData>> pages = bg(() -> {
            RecordData.addCount(app, "daily_counter_ad_blocker_20240101", 1, new Date(100));
            RecordData.addCount(app, "daily_counter_ad_blocker_20240102", 2, new Date(200));
            RecordData.addCount(app, "daily_size_ad_blocker_20240102", 300, new Date(200));
            RecordData.addCount(app, "daily_counter_data_control_20240102", 4, new Date(200));
            RecordData.addCount(app, RecordData.counterKey("ad_blocker"), 3, new Date(300));
            List<List<RecordData>> result = new ArrayList<>();
            // The daily counter key for ad_blocker must match only the two
            // daily_counter_ad_blocker rows, leaving out the size row, the data_control row and
            // the plain counter. The 20240102 row, written at 200, must come before the 20240101
            // row, written at 100.
            result.add(page(records().findPagedByType(RecordData.dailyCounterKey("ad_blocker"))));
            result.add(page(records().findPagedByType(RecordData.dailySizeKey("ad_blocker"))));
            return result;
        });

        List<RecordData> counters = pages.get(0);
        assertEquals(2, counters.size());
        assertEquals("daily_counter_ad_blocker_20240102", counters.get(0).type);
        assertEquals("daily_counter_ad_blocker_20240101", counters.get(1).type);
        assertEquals(1, pages.get(1).size());
        assertEquals(300, pages.get(1).get(0).value);
    }

    @Test
    public void deleteBeforeRemovesOnlyLowerIds() throws Exception {
        List<Alert> kept = bg(() -> {
            for (int i = 1; i <= 3; i++) {
                new Alert("h" + i + ".com", "ad_blocker").save(app, new Date(i * 1000L));
            }
            // If the three saves get ids n, n+1 and n+2, the cut is n+1, so only h1 with id n lies
            // below it and one row is deleted.
            int cut = alerts().findLatest().id - 1;
            assertEquals(1, alerts().deleteBefore(cut));
            return page(alerts().findByCategory("ad_blocker"));
        });

        assertEquals(2, kept.size());
        assertEquals("h3.com", kept.get(0).host);
        assertEquals("h2.com", kept.get(1).host);
    }

    @Test
    public void viewModelPagesAlertsAndDailyRecordsPerCategory() throws Exception {
        bg(() -> {
            new Alert("ads.com", "ad_blocker").save(app, new Date(1000));
            new Alert("track.com", "data_control").save(app, new Date(2000));
            RecordData.addCount(app, "daily_counter_ad_blocker_20240101", 1, new Date(100));
            return RecordData.addCount(app, "daily_size_data_control_20240101", 64, new Date(100));
        });
        // Created only after the rows are written. Each of its four LiveData fields is then
        // observed, and the test waits until all four have emitted a paged list.
        FeatureViewModel model = new FeatureViewModel(app);
        List<PagedList<Alert>> adBlock = observe(model.adBlockStatusLive);
        List<PagedList<Alert>> dataControl = observe(model.dataControlStatusLive);
        List<PagedList<RecordData>> adBlockCounts = observe(model.adBlockCountLive);
        List<PagedList<RecordData>> dataControlSizes = observe(model.dataControlPagedLive);

        await(() -> last(adBlock) != null && last(dataControl) != null
                && last(adBlockCounts) != null && last(dataControlSizes) != null);
        assertEquals("ads.com", last(adBlock).get(0).host);
        assertEquals("track.com", last(dataControl).get(0).host);
        // adBlockCountLive carries the ad_blocker daily counters and dataControlPagedLive the
        // data_control daily sizes, with one row each here.
        assertEquals(1, last(adBlockCounts).get(0).value);
        assertEquals(64, last(dataControlSizes).get(0).value);
    }

    @Test
    public void schemaCallbackCreatesTablesAndIndicesItValidates() throws Exception {
        // A null name gives an in-memory database, and the empty callback creates nothing, so the
        // tables come only from AlertSchemaCallback.
        SupportSQLiteDatabase db = new FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(app).name(null)
                        .callback(new SupportSQLiteOpenHelper.Callback(1) {
                            @Override
                            public void onCreate(SupportSQLiteDatabase db) {
                            }

                            @Override
                            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                            }
                        }).build()).getWritableDatabase();
        // No database object is passed to the callback, and only createAllTables and
        // onValidateSchema are called on it.
        AlertSchemaCallback callback = new AlertSchemaCallback(null, 1);

        callback.createAllTables(db);
        List<String> names = new ArrayList<>();
        // Lists the user tables and indices by name, leaving out SQLite's own tables and
        // android_metadata.
        try (Cursor c = db.query("SELECT name FROM sqlite_master WHERE type IN ('table', 'index') AND name NOT LIKE 'sqlite%' AND name != 'android_metadata' ORDER BY name")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        assertEquals(List.of("Alert", "RecordData", "index_Alert_rid_occurred_at", "index_Alert_ruleset_category",
                "index_Alert_updated_at", "index_RecordData_type_created_at", "index_RecordData_type_updated_at",
                "room_master_table"), names);
        assertTrue(callback.onValidateSchema(db).isValid);

        // Dropping a single index must make validation fail, which shows the check covers indices
        // and not only tables.
        db.execSQL("DROP INDEX `index_RecordData_type_updated_at`");
        assertFalse(callback.onValidateSchema(db).isValid);
        db.close();
    }
}
