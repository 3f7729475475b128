// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.utils.Utils: helpers of the charts.
package com.github.mikephil.charting.utils;

import android.os.Build;

public abstract class Utils {

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
