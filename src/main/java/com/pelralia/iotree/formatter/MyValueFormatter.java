/*
 * Formats chart data labels as a number with two decimals and thousands grouping, followed by the
 * pm unit string from the application resources.
 */
package com.pelralia.iotree.formatter;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class MyValueFormatter implements ValueFormatter {

    private DecimalFormat mFormat;

    public MyValueFormatter(){
        // Two fixed decimals with grouping: 1234.5 becomes "1,234.50" with English symbols, and
        // the separators follow the default locale.
        mFormat = new DecimalFormat("###,###,###,##0.00");
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // The unit is appended with no space and looked up again on each call.
        return mFormat.format(value) + PuremateApplication.getInstance().getResources().getString(R.string.pm_unit);
    }
}
