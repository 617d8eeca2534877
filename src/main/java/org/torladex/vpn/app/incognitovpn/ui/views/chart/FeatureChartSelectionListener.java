package org.torladex.vpn.app.incognitovpn.ui.views.chart;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Keeps the chart's highlight at the pixel position of the selected value, and clears it when
 * nothing is selected; the chart draws its ring there.
 */
public class FeatureChartSelectionListener implements OnChartValueSelectedListener {

    public final FeatureLineChart chart;

    public FeatureChartSelectionListener(FeatureLineChart chart) {
        this.chart = chart;
    }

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
