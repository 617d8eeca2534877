/*
 * Configures an MPAndroidChart line chart as a bare, non-zoomable filled curve with hidden Y axes
 * and a bottom X axis. Every constructor runs initChart, which creates the paint and the value
 * marker before any setter can use them, then defers the viewport offsets until layout. Callers
 * set colors and the marker unit, then pass points to setEntries, which reads the current colors
 * at that moment. onDraw adds a ringed dot at the highlight pixel position whenever one is set.
 * buildMonthLabels separately turns timestamps into per-point month flags held in monthLabels.
 */
package org.torladex.vpn.app.incognitovpn.ui.views.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ui.chart.LineChartRenderer;

import org.torladex.vpn.app.incognitovpn.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Line graphic
 */
public class FeatureLineChart extends LineChart {

    /**
     * Read by setEntries only when it runs, so changing these afterwards leaves the current data
     * set unchanged until setEntries is called again; onDraw reads lineColor on every draw for the
     * inner dot.
     */
    public int lineColor = Color.parseColor("#F7E041");
    public int lineFilledColor = Color.parseColor("#F5EEBD");
    public String maskerTextUnit = "";
    /**
     * Pixel coordinates of the selected point; onDraw draws the dot only while this is non-null.
     */
    public MPPointD highlight;
    public Paint paint;
    public DetailsMarkerView marker;
    public ArrayList<MonthLabel> monthLabels = new ArrayList<>();
    /**
     * Each constructor calls initChart after the superclass is set up, so paint and marker are
     * never null once construction returns.
     */
    public FeatureLineChart(Context context) {
        super(context);
        initChart();
    }

    public FeatureLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public FeatureLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChart();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawn after super so the dot sits on top of the curve: an 8dp outer ring in the
        // secondary color, then a 4dp center in lineColor (16px and 8px at density 2).
        super.onDraw(canvas);

        //Hit => Draw the little circle on the chart
        if (highlight != null) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimarySecondary));
            canvas.drawCircle((float) highlight.x, (float) highlight.y, dpToPx(8), paint);
            paint.setColor(lineColor);
            canvas.drawCircle((float) highlight.x, (float) highlight.y, dpToPx(4), paint);
        }
    }

    /**
     * Set line color
     *
     * @param lineColor The line color
     */
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Set line color from resource ID
     *
     * @param resId Resource ID
     */
    public void setLineColorResId(int resId) {
        this.lineColor = ContextCompat.getColor(getContext(), resId);
    }

    /**
     * Set line filled color
     *
     * @param lineFilledColor Filled color
     */
    public void setLineFilledColor(int lineFilledColor) {
        this.lineFilledColor = lineFilledColor;
    }

    /**
     * Set line filled color from resource ID
     *
     * @param resId Resource ID
     */
    public void setLineFilledColorResId(int resId) {
        this.lineFilledColor = ContextCompat.getColor(getContext(), resId);
    }

    /**
     * The marker keeps its own copy of the unit, and that copy is what its label uses, so both
     * fields are updated together.
     */
    public void setMaskerTextUnit(String maskerTextUnit) {
        this.maskerTextUnit = maskerTextUnit;
        this.marker.setMaskerTextUnit(maskerTextUnit);
    }

    @SuppressLint("ViewConstructor")
    public static class DetailsMarkerView extends MarkerView {

        public TextView valueText;
        public String maskerTextUnit = "";

        public DetailsMarkerView(Context context) {
            super(context, R.layout.chart_marker);
            valueText = findViewById(R.id.tv_value);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);
            // Y is truncated toward zero before the unit is appended, so 12.9 with unit "MB" shows
            // "12 MB".
            valueText.setText(String.valueOf((int) e.getY()).concat(" ").concat(maskerTextUnit));
        }

        public final int dpToPx(float dp) {
            // Rounds to the nearest pixel: 1dp at density 1.5 gives 1.5+0.5=2.
            return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
        }


        @Override
        public MPPointF getOffset() {
            // Places the popup 4dp right of the point, with its bottom edge 8dp above it.
            return new MPPointF(dpToPx(4), -getHeight() - dpToPx(8));
        }

        public void setMaskerTextUnit(String textUnit) {
            this.maskerTextUnit = textUnit;
        }
    }

    public final int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density
            + 0.5f);
    }

    /**
     * Both Y axes are disabled, so only the X axis labels and the curve are drawn.
     */
    public void initChart() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        YAxis.YAxisLabelPosition positionInMask = YAxis.YAxisLabelPosition.INSIDE_CHART;


        // disable data description
        setDrawBorders(false);
        getDescription().setEnabled(false);
        setDrawGridBackground(false);
        setScaleEnabled(false);
        setDoubleTapToZoomEnabled(false);

        // disable legend outside view
        getLegend().setEnabled(false);

        YAxis rightAxis = getAxisRight();
        rightAxis.setPosition(positionInMask);
        rightAxis.setEnabled(false);

        YAxis leftAxis = getAxisLeft();
        leftAxis.setPosition(positionInMask);
        leftAxis.setEnabled(false);

        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        // Adds a quarter X unit of empty space after the last point.
        xAxis.setSpaceMax(0.25f);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
        xAxis.setTextSize(11f);
        xAxis.setValueFormatter(new FeatureChartAxisFormatter(this));

        marker = new DetailsMarkerView(getContext());
        marker.setChartView(this); // For bounds calculation
        setMarker(marker);

        // Point selection is handled by a LineChartRenderer built around this chart.
        setOnChartValueSelectedListener(new LineChartRenderer(this));

        // Deferred until the chart view has been laid out
        post(() -> adjustViewport(this));
    }

    /**
     * Adjust
     *
     * @param chart Chart
     */
    public void adjustViewport(LineChart chart) {
        // A negative right offset lets the plotting area run 22dp past the right edge, while 20dp
        // at the bottom leaves room for the X labels; postInvalidate redraws with the new offsets.
        float xOffset = -dpToPx(22);
        float yOffset = dpToPx(20);
        chart.setViewPortOffsets(0, 0, xOffset, yOffset);
        chart.postInvalidate();
    }


    /**
     * Replaces any earlier data with one unlabeled data set built from the given entries.
     */
    public void setEntries(List<Entry> entries) {
        LineDataSet set1 = new LineDataSet(entries, "");

        set1.setColor(lineColor);
        // Clamped to 0..10; at density 3, 1dp becomes 3.
        float lineWidth = dpToPx(1F);
        if (lineWidth < 0) {
            lineWidth = 0;
        } else if (lineWidth > 10) {
            lineWidth = 10;
        }
        set1.setLineWidth(lineWidth);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);
        set1.setCircleRadius(8F);
        int circleColor = ContextCompat.getColor(getContext(), R.color.colorPrimarySecondary);
        set1.setCircleColor(circleColor);
        set1.setCircleHoleRadius(4F);
        set1.setCircleHoleColor(lineColor);
        set1.setDrawFilled(true);
        // The area under the curve is filled with lineFilledColor.
        set1.setFillDrawable(new ColorDrawable(lineFilledColor));
        set1.setDrawVerticalHighlightIndicator(false);
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        //Limit number of labels on horizontal axis
        AxisBase xAxis = getXAxis();
        // Label count is the entry count kept within 2..25: 40 entries give 25, 10 give 10, and 0
        // or 1 give 2; forcing the count spreads the labels evenly across the axis range.
        int mLabelCount = 25;
        mLabelCount = entries.size()>mLabelCount ? mLabelCount: entries.size();
        mLabelCount = mLabelCount<2?2:mLabelCount;
        xAxis.setLabelCount(mLabelCount, true);

        LineData lineData = new LineData(set1);
        setData(lineData);

        // Makes the chart recompute axis ranges from the new data before redrawing.
        notifyDataSetChanged();
        invalidate();
    }


    /**
     * Produces one MonthLabel per millisecond timestamp, in order, holding the zero-based month in
     * the default time zone. Example: Jan 30, Jan 31, Feb 1, Feb 2 give months 0,0,1,1 with
     * visibility false, true, true, false.
     */
    public void buildMonthLabels(List<Long> xValues){
        monthLabels.clear();
        // One Calendar is reused; the month is read before the calendar is moved to the previous
        // timestamp.
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < xValues.size(); i++) {
            Long timeStamp = xValues.get(i);
            cal.setTimeInMillis(timeStamp);
            long month = cal.get(Calendar.MONTH);
            boolean needShowMonth = true;
            //Show the month only when it differs from the previous point
            if (i>0){
                try {
                    cal.setTimeInMillis(xValues.get(i - 1)); //Get previous value in the chart
                    int previousDataTimeStampMonth = cal.get(Calendar.MONTH);
                    if (previousDataTimeStampMonth==month){
                        needShowMonth = false;
                    }
                } catch (Exception ex) {
                    // A failure here is only reported, leaving the label visible.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            // The first point never shows its month, the second one always does
            if (i<1){
                needShowMonth = false;
            } else if (i == 1){
                needShowMonth = true;
            }
            // The month number is stored as a float value.
            monthLabels.add(new MonthLabel(month,needShowMonth));
        }
    }

    public void setMaskerTextUnit(int maskerTextUnitResId) {
        // Same as the String overload, with the unit resolved from a string resource.
        this.maskerTextUnit = getContext().getString(maskerTextUnitResId);
        this.marker.setMaskerTextUnit(this.maskerTextUnit);
    }



    /**
     * Pairs a month number with whether it is shown; the no-argument constructor leaves value at 0
     * and visible true.
     */
    public static class MonthLabel {

        public float value;
        public boolean visible = true;

        public MonthLabel(){
        }

        @Override
        public String toString() {
            return "{value:"+value+",  isShow: "+visible+"}";
        }

        public MonthLabel(float value, boolean visible) {
            this.value = value;
            this.visible = visible;
        }
    }
}
