// Stand-in for MPAndroidChart (com.github.mikephil.charting), only the members our code calls, in the
// forms it calls them (our code mixes chart-library versions, so this follows our callers).
// One value of a chart. toString gives "Entry, val (sum): <value>": our onValueSelected handlers
// parse the text after "(sum): " with Float.parseFloat.
package com.github.mikephil.charting.data;

public class Entry {

    private final float value;

    public Entry(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Entry, val (sum): " + value;
    }
}
