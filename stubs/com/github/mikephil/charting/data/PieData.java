// Stand-in for MPAndroidChart (com.github.mikephil.charting), only the members our code calls, in the
// forms it calls them (our code mixes chart-library versions, so this follows our callers).
// The chart's data: one data set and the formatter of its value labels.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class PieData {

    private final PieDataSet dataSet;
    private ValueFormatter valueFormatter;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    /** The label of entry index: the formatter's text, or the value itself without one. */
    public String formatValue(int index, ViewPortHandler viewPortHandler) {
        Entry e = dataSet.getEntries().get(index);
        if (valueFormatter == null) {
            return String.valueOf(e.getValue());
        }
        return valueFormatter.getFormattedValue(e.getValue(), e, 0, viewPortHandler);
    }
}
