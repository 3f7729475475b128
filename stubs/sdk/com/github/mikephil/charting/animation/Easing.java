// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.animation.Easing: the easing curves
// the chart animations take.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    public enum EasingOption implements TimeInterpolator {
        /**
         * Only this option exists here, while the real EasingOption has many more curves.
         */
        EaseInOutQuart {
            @Override
            public float getInterpolation(float t) {
                t *= 2f;
                if (t < 1f) return 0.5f * t * t * t * t;
                t -= 2f;
                return -0.5f * (t * t * t * t - 2f);
            }
        }
    }
}
