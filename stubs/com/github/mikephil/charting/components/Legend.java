// Stand-in for MPAndroidChart (not served): the legend drawn under the chart, one label per line.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    private boolean wordWrap;

    public void setWordWrapEnabled(boolean enabled) { wordWrap = enabled; }
    public boolean isWordWrapEnabled() { return wordWrap; }
}
