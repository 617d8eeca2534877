package org.torladex.vpn.app.incognitovpn.ui.views.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DateFormatSymbols;

/**
 * Labels the x axis from the chart's monthLabels: the point at index x shows its month's short
 * name when its label is visible, and nothing otherwise.
 */
public class FeatureChartAxisFormatter extends ValueFormatter {

    public final FeatureLineChart chart;

    public FeatureChartAxisFormatter(FeatureLineChart chart) {
        this.chart = chart;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        int index = Math.round(value);
        if (index < 0 || index >= chart.monthLabels.size()) {
            return "";
        }
        FeatureLineChart.MonthLabel label = chart.monthLabels.get(index);
        if (!label.visible) {
            return "";
        }
        return DateFormatSymbols.getInstance().getShortMonths()[(int) label.value];
    }
}
