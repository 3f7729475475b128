// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.components.Legend: the legend's
// settings (this plain chart draws no legend).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        LINE
    }

    private LegendForm mForm = LegendForm.LINE;

    public void setForm(LegendForm form) {
        mForm = form;
    }
}
