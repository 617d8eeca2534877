package app.ui.chart;

import c.d.a.a.i.d_2;

import org.torladex.vpn.app.incognitovpn.ui.views.chart.FeatureLineChart;

/**
 * The type Line chart renderer
 */
public class LineChartRenderer implements d_2 {
    /**
     * Set once in the constructor and never reassigned.
     */
    public final FeatureLineChart chart;

    /**
     * Instantiates a new Line chart renderer.
     *
     * @param chart the chart
     */
    public LineChartRenderer(FeatureLineChart chart) {
        this.chart = chart;
    }
}
