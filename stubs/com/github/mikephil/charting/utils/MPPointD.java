// Stand-in for MPAndroidChart (not served on Maven Central): only the members this app calls.
package com.github.mikephil.charting.utils;

/** A point in pixels. */
public class MPPointD {
    public double x;
    public double y;

    public static MPPointD getInstance(double x, double y) {
        MPPointD point = new MPPointD();
        point.x = x;
        point.y = y;
        return point;
    }
}
