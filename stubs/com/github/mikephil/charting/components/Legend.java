// Stand-in for MPAndroidChart (com.github.mikephil.charting), only the members our code calls, in the
// forms it calls them (our code mixes chart-library versions, so this follows our callers).
// The legend settings our code makes. PieChart draws the legend right of the chart, centred,
// as a coloured square and the label for each slice, whatever form and position are set.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {

    public enum LegendForm {
        SQUARE
    }

    public enum LegendPosition {
        RIGHT_OF_CHART_CENTER
    }

    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private LegendForm form = LegendForm.SQUARE;
    private LegendPosition position = LegendPosition.RIGHT_OF_CHART_CENTER;

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    /** Size in dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }
}
