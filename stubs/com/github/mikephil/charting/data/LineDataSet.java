// Stand-in for MPAndroidChart (not served on Maven Central): only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One line: its entries and how it is drawn. The line width is given in dp and kept in pixels.
 * This stand-in draws no circles, values or highlight lines: their setters change nothing.
 */
public class LineDataSet {

    public enum Mode { LINEAR, CUBIC_BEZIER }

    private final List<Entry> entries;
    private int color;
    private float lineWidth = Utils.convertDpToPixel(1f);
    private boolean drawFilled;
    private Drawable fillDrawable;
    private Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
    }

    public List<Entry> getEntries() { return entries; }
    public int getColor() { return color; }
    public float getLineWidth() { return lineWidth; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public Drawable getFillDrawable() { return fillDrawable; }
    public Mode getMode() { return mode; }

    public void setColor(int color) { this.color = color; }
    public void setLineWidth(float width) { lineWidth = Utils.convertDpToPixel(Math.max(0f, Math.min(10f, width))); }
    public void setDrawFilled(boolean filled) { drawFilled = filled; }
    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }
    public void setMode(Mode mode) { this.mode = mode; }

    public void setDrawValues(boolean enabled) { }
    public void setDrawCircles(boolean enabled) { }
    public void setCircleRadius(float radius) { }
    public void setCircleColor(int color) { }
    public void setCircleHoleRadius(float radius) { }
    public void setCircleHoleColor(int color) { }
    public void setDrawVerticalHighlightIndicator(boolean enabled) { }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { }
}
