// Stand-in for MPAndroidChart (not served on Maven Central): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointD;

/**
 * A plain line chart: each data set is drawn as a line (straight or smoothed), optionally filled
 * below, over an x range from the smallest x to the largest plus the axis' space, and a y range
 * from 0 (or below) to the largest y. The x axis labels come from its formatter. A tap selects the
 * nearest entry, a second tap on it clears the selection.
 */
public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private IMarker marker;
    private OnChartValueSelectedListener selectionListener;
    private Entry selected;
    private Highlight selectedHighlight;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private float xMin, xMax, yMin, yMax = 1f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    // This chart draws no borders or grid background and does not zoom: these calls change nothing.
    public void setDrawBorders(boolean enabled) { }
    public void setDrawGridBackground(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setMarker(IMarker marker) { this.marker = marker; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { selectionListener = l; }

    /** Space in pixels between the view's edges and the plotted area. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        selected = null;
        selectedHighlight = null;
        notifyDataSetChanged();
    }

    /** Recomputes the value ranges from the data. */
    public void notifyDataSetChanged() {
        // yMin starts at 0, so the y range always reaches down to 0 and has no margin above the
        // top value, unlike the library, whose y axis fits the data's own minimum and maximum with
        // a margin by default.
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = 0f;
        yMax = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 0f;
        }
        xMax += xAxis.getSpaceMax();
        if (xMax <= xMin) xMax = xMin + 1f;
        if (yMax <= yMin) yMax = yMin + 1f;
    }

    /** Where a value lies on the view, in pixels. */
    public MPPointD getPixelForValues(float x, float y, YAxis.AxisDependency axis) {
        // The axis argument is ignored and every value maps through the one shared range, where
        // the library uses the transformer of the given axis.
        float width = getWidth() - offsetLeft - offsetRight;
        float height = getHeight() - offsetTop - offsetBottom;
        return MPPointD.getInstance(offsetLeft + (x - xMin) / (xMax - xMin) * width,
                offsetTop + (1f - (y - yMin) / (yMax - yMin)) * height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, where the library draws its no-data text.
        if (data == null) return;
        float bottom = getHeight() - offsetBottom;
        for (LineDataSet set : data.getDataSets()) {
            Path line = new Path();
            MPPointD previous = null;
            for (Entry e : set.getEntries()) {
                MPPointD p = getPixelForValues(e.getX(), e.getY(), YAxis.AxisDependency.LEFT);
                if (previous == null) {
                    line.moveTo((float) p.x, (float) p.y);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    float midX = (float) (previous.x + p.x) / 2f;
                    line.cubicTo(midX, (float) previous.y, midX, (float) p.y, (float) p.x, (float) p.y);
                } else {
                    line.lineTo((float) p.x, (float) p.y);
                }
                previous = p;
            }
            if (previous == null) continue;
            Drawable fill = set.getFillDrawable();
            if (set.isDrawFilledEnabled() && fill != null) {
                MPPointD first = getPixelForValues(set.getEntries().get(0).getX(), 0f, YAxis.AxisDependency.LEFT);
                Path area = new Path(line);
                area.lineTo((float) previous.x, bottom);
                area.lineTo((float) first.x, bottom);
                area.close();
                int saveId = canvas.save();
                canvas.clipPath(area);
                fill.setBounds(0, 0, getWidth(), getHeight());
                fill.draw(canvas);
                canvas.restoreToCount(saveId);
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(line, linePaint);
        }
        if (xAxis.isEnabled()) drawXAxis(canvas, bottom);
        if (marker != null && selected != null) {
            MPPointD p = getPixelForValues(selected.getX(), selected.getY(), YAxis.AxisDependency.LEFT);
            marker.refreshContent(selected, selectedHighlight);
            marker.draw(canvas, (float) p.x, (float) p.y);
        }
    }

    /** Draws the axis line and labelCount labels spread evenly over the data's x values. */
    private void drawXAxis(Canvas canvas, float bottom) {
        labelPaint.setColor(xAxis.getTextColor());
        labelPaint.setTextSize(xAxis.getTextSize());
        labelPaint.setTextAlign(Paint.Align.CENTER);
        float lineY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom : offsetTop;
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(offsetLeft, lineY, getWidth() - offsetRight, lineY, labelPaint);
        }
        // Without a formatter no labels are drawn, where the library falls back to its default
        // number formatter.
        if (xAxis.getValueFormatter() == null) return;
        float last = xMax - xAxis.getSpaceMax();
        int count = xAxis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float x = xMin + (last - xMin) * i / (count - 1);
            String label = xAxis.getValueFormatter().getAxisLabel(x, xAxis);
            float px = (float) getPixelForValues(x, 0f, YAxis.AxisDependency.LEFT).x;
            canvas.drawText(label, px, lineY + xAxis.getTextSize() * 1.2f, labelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Entry nearest = null;
            int nearestSet = 0;
            double distance = Double.MAX_VALUE;
            for (int s = 0; s < data.getDataSets().size(); s++) {
                for (Entry e : data.getDataSets().get(s).getEntries()) {
                    double d = Math.abs(getPixelForValues(e.getX(), e.getY(), YAxis.AxisDependency.LEFT).x - event.getX());
                    if (d < distance) {
                        distance = d;
                        nearest = e;
                        nearestSet = s;
                    }
                }
            }
            if (nearest == null || nearest == selected) {
                selected = null;
                selectedHighlight = null;
                if (selectionListener != null) selectionListener.onNothingSelected();
            } else {
                selected = nearest;
                selectedHighlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
                if (selectionListener != null) selectionListener.onValueSelected(nearest, selectedHighlight);
            }
            invalidate();
        }
        return true;
    }
}
