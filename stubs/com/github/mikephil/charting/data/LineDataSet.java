// Stand-in for MPAndroidChart (not served on Maven Central): only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One line: its entries and how it is drawn. Sizes given in dp are kept in pixels. This stand-in
 * draws no circles, values or highlight lines; their settings are only kept.
 */
public class LineDataSet {

    public enum Mode { LINEAR, CUBIC_BEZIER }

    private final List<Entry> entries;
    private final String label;
    private int color;
    private float lineWidth = Utils.convertDpToPixel(1f);
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private float circleRadius = Utils.convertDpToPixel(8f);
    private int circleColor;
    private float circleHoleRadius = Utils.convertDpToPixel(4f);
    private int circleHoleColor;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private boolean drawVerticalHighlightIndicator = true;
    private boolean drawHorizontalHighlightIndicator = true;
    private Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
    }

    public List<Entry> getEntries() { return entries; }
    public int getColor() { return color; }
    public float getLineWidth() { return lineWidth; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public Drawable getFillDrawable() { return fillDrawable; }
    public Mode getMode() { return mode; }

    public void setColor(int color) { this.color = color; }
    public void setLineWidth(float width) { lineWidth = Utils.convertDpToPixel(Math.max(0f, Math.min(10f, width))); }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public void setCircleRadius(float radius) { circleRadius = Utils.convertDpToPixel(radius); }
    public void setCircleColor(int color) { circleColor = color; }
    public void setCircleHoleRadius(float radius) { circleHoleRadius = Utils.convertDpToPixel(radius); }
    public void setCircleHoleColor(int color) { circleHoleColor = color; }
    public void setDrawFilled(boolean filled) { drawFilled = filled; }
    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }
    public void setDrawVerticalHighlightIndicator(boolean enabled) { drawVerticalHighlightIndicator = enabled; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { drawHorizontalHighlightIndicator = enabled; }
    public void setMode(Mode mode) { this.mode = mode; }
}
