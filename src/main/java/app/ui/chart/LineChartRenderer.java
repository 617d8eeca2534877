package app.ui.chart;

import org.torladex.vpn.app.incognitovpn.ui.views.chart.FeatureLineChart;

/**
 * The type Line chart renderer
 */
public class LineChartRenderer {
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
