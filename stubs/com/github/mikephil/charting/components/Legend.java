// Stand-in for MPAndroidChart (not served): the legend drawn under the chart, one label per line.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    /** Each label has a line of its own, so there is nothing to wrap. */
    public void setWordWrapEnabled(boolean enabled) { }
}
