// Stand-in for MPAndroidChart (not served on Maven Central): only the members this app calls.
package com.github.mikephil.charting.components;

/** A y axis; this stand-in draws none, so its label position changes nothing. */
public class YAxis extends AxisBase {

    public enum YAxisLabelPosition { INSIDE_CHART }

    public enum AxisDependency { LEFT }

    public void setPosition(YAxisLabelPosition position) { }
}
