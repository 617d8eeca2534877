/*
 * Checks FeatureDetailActivity for the two card types that have a detail screen, ad blocking and
 * data control. The screen shows the recorded total, a seven-point line chart with month labels,
 * and the feature's alerts grouped under day headers. Records are written on the worker thread
 * through bg before the activity starts. await then idles the main looper until the loaded data
 * appears. The database is closed after each test so the next one starts empty. Month labelling on
 * FeatureLineChart is also tested on its own.
 */
package org.torladex.vpn.app.incognitovpn.ui.home;

import static org.torladex.vpn.app.incognitovpn.storage.Databases.bg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.alert.Alert;
import app.alert.RecordData;
import app.ui.cards.SettingsCard;
import app.util.AppUtils;

import com.github.mikephil.charting.components.XAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.torladex.vpn.app.incognitovpn.storage.AppDatabase;
import org.torladex.vpn.app.incognitovpn.storage.Databases;
import org.torladex.vpn.app.incognitovpn.ui.views.chart.FeatureLineChart;

@RunWith(RobolectricTestRunner.class)
public class FeatureDetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() throws Exception {
        Databases.close();
    }


    /**
     * Idles first and then sleeps, for up to 500 rounds; it fails if the condition still does not
     * hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent detailIntent(SettingsCard.CardType type) {
        return new Intent(RuntimeEnvironment.getApplication(), FeatureDetailActivity.class)
                .putExtra("feature_type", type);
    }

    /**
     * Returns daysAgo days before now at hour:00. Seconds and milliseconds are left as they are
     * now. For example, at(1, 12) is yesterday at 12:00.
     */
    private static long at(int daysAgo, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        return cal.getTimeInMillis();
    }

    /**
     * A tall screen lets all four rows be laid out, because getChildCount counts only rows that
     * are laid out.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void detailShowsTheRecordedTotalChartAndAlertsUnderDayHeaders() throws Exception {
        long today = at(0, 10);
        long yesterday = at(1, 12);
        bg(() -> {
            new Alert("a.com", "ad_blocker").save(app, new Date(today));
            // b.com is one hour before a.com, so both fall on today.
            new Alert("b.com", "ad_blocker").save(app, new Date(today - 3600_000L));
            new Alert("c.com", "ad_blocker").save(app, new Date(yesterday));
            new Alert("e.com", "ad_blocker").save(app, new Date(at(3, 12)));
            // This is a data_control alert, so it must not appear among the ad-blocking rows.
            new Alert("d.com", "data_control").save(app, new Date(today));
            RecordData.addCount(app, RecordData.counterKey("ad_blocker"), 2, new Date(today));
            // The two counter records add up to 2 + 1 = 3, which is the "3 total" awaited below.
            RecordData.addCount(app, RecordData.counterKey("ad_blocker"), 1, new Date(today));
            RecordData.addCount(app, "daily_counter_ad_blocker_" + AppUtils.formatDateYyyymmdd(today), 2, new Date(today));
            RecordData.addCount(app, "daily_counter_ad_blocker_" + AppUtils.formatDateYyyymmdd(yesterday), 1, new Date(yesterday));
            return RecordData.addCount(app, "daily_size_ad_blocker_" + AppUtils.formatDateYyyymmdd(today), 1500, new Date(today));
        });

        FeatureDetailActivity detail = Robolectric
                .buildActivity(FeatureDetailActivity.class, detailIntent(SettingsCard.CardType.AD_BLOCKS)).setup().get();

        await(() -> "3 total".equals(detail.totalView.getText().toString()));
        // The four rows are a, b, c and e, since d.com is excluded. Seven labels means the chart
        // covers a week.
        await(() -> detail.recyclerView.getChildCount() == 4 && detail.chart.monthLabels.size() == 7);
        FeatureDetailView first = (FeatureDetailView) detail.recyclerView.getChildAt(0);
        FeatureDetailView second = (FeatureDetailView) detail.recyclerView.getChildAt(1);
        FeatureDetailView third = (FeatureDetailView) detail.recyclerView.getChildAt(2);
        // Rows run newest first: a.com at 10:00, then b.com at 9:00, then c.com from yesterday.
        assertEquals("a.com", first.titleView.getText().toString());
        assertEquals("c.com", third.titleView.getText().toString());
        // A header opens each day, carrying that day's data size where one was recorded.
        await(() -> FeatureDetailView.formatBytes(1500).equals(first.labelView.getText().toString()));
        assertEquals(View.VISIBLE, first.dateView.getVisibility());
        assertEquals(View.GONE, second.dateView.getVisibility());
        assertEquals(View.VISIBLE, third.dateView.getVisibility());
        // No size was recorded for yesterday, so its header label stays empty.
        assertEquals("", third.labelView.getText().toString());
        // Each day's header tells its age from now, not from the day above it.
        assertEquals("3 days ago", ((FeatureDetailView) detail.recyclerView.getChildAt(3)).dateView.getText().toString());
        // Detail rows show sizes, not times.
        assertEquals(FeatureDetailView.formatBytes(0), first.valueView.getText().toString());
        // A tap on the chart selects the nearest day, where the chart then draws its ring.
        detail.chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, detail.chart.getWidth() / 2f, 10, 0));
        // The tap lands at half the chart's width and 10 px down.
        assertNotNull(detail.chart.highlight);
    }

    @Test
    public void aChartOfFewerThanSevenDaysIsPaddedWithTheDaysBefore() throws Exception {
        Calendar cal = Calendar.getInstance();
        // 2024 is a leap year, so padding back from March 3 passes through Feb 29. The points run
        // from Feb 26 at x 0 through Mar 1 at x 4 to Mar 3 at x 6.
        cal.set(2024, Calendar.MARCH, 3, 12, 0);
        bg(() -> RecordData.addCount(app, "daily_counter_data_control_20240303", 4, cal.getTime()));

        FeatureDetailActivity detail = Robolectric
                .buildActivity(FeatureDetailActivity.class, detailIntent(SettingsCard.CardType.DATA_CONTROL)).setup().get();
        await(() -> detail.chart.monthLabels.size() == 7);

        // Feb 26 to Mar 2 lead up to the one record, so March starts at x 4.
        XAxis axis = detail.chart.getXAxis();
        List<String> labels = new ArrayList<>();
        for (int x = 0; x < 7; x++) {
            labels.add(axis.getValueFormatter().getAxisLabel(x, axis));
        }
        // "Feb" sits on the second point, x 1, and "Mar" on x 4, where the month changes.
        assertEquals(Arrays.asList("", "Feb", "", "", "Mar", "", ""), labels);
    }

    @Test
    public void onlyAdBlockAndDataControlHaveADetailScreen() {
        // A create is enough, because an unsupported type or a missing extra finishes the activity
        // at once.
        assertTrue(Robolectric.buildActivity(FeatureDetailActivity.class,
                detailIntent(SettingsCard.CardType.HIDE_LOCATION)).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(FeatureDetailActivity.class).create().get().isFinishing());
    }

    @Test
    public void axisShowsAMonthOnSecondPointAndWhereTheMonthChanges() {
        FeatureLineChart chart = new FeatureLineChart(app);
        List<Long> days = new ArrayList<>();
        // Adding day - 1 days to January 1 gives Jan 29, 30, 31, Feb 1 and Feb 2, at x 0 to 4.
        for (int day : Arrays.asList(29, 30, 31, 32, 33)) {
            Calendar cal = Calendar.getInstance();
            cal.set(2024, Calendar.JANUARY, 1, 12, 0);
            cal.add(Calendar.DAY_OF_YEAR, day - 1);
            days.add(cal.getTimeInMillis());
        }
        chart.buildMonthLabels(days);

        XAxis axis = chart.getXAxis();
        List<String> labels = new ArrayList<>();
        // x runs to 5, one past the last point, and that position gets an empty label. The
        // expected list has "Jan" on the second point and "Feb" at x 3, the first of February.
        for (int x = 0; x <= 5; x++) {
            labels.add(axis.getValueFormatter().getAxisLabel(x, axis));
        }
        assertEquals(Arrays.asList("", "Jan", "", "Feb", "", ""), labels);
    }
}
