// Stand-in for MPAndroidChart's components.Description: the chart's description text, which the app switches off.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
