package app.ui.chart;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import org.torladex.vpn.app.incognitovpn.ui.views.chart.FeatureLineChart;

/**
 * The type Line chart renderer
 */
public class LineChartRenderer implements OnChartValueSelectedListener {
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

    /**
     * Keeps the chart's highlight at the pixel position of the selected value; the chart draws
     * its ring there.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        chart.highlight = chart.getPixelForValues(e.getX(), e.getY(), YAxis.AxisDependency.LEFT);
        chart.invalidate();
    }

    @Override
    public void onNothingSelected() {
        chart.highlight = null;
        chart.invalidate();
    }
}
