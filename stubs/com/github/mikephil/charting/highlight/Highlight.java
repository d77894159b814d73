// Stand-in for MPAndroidChart (com.github.mikephil.charting), only the members our code calls, in the
// forms it calls them (our code mixes chart-library versions, so this follows our callers).
// Which slice a tap selected: the entry's index in the data set, and the data set's index.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final int entryIndex;
    private final int dataSetIndex;

    public Highlight(int entryIndex, int dataSetIndex) {
        this.entryIndex = entryIndex;
        this.dataSetIndex = dataSetIndex;
    }

    @Override
    public String toString() {
        return "Highlight, entryIndex: " + entryIndex + ", dataSetIndex: " + dataSetIndex;
    }
}
