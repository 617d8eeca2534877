// Stand-in for MPAndroidChart (not served on Maven Central): only the members this app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns an axis value into its label text. */
public abstract class ValueFormatter {

    public abstract String getAxisLabel(float value, AxisBase axis);
}
