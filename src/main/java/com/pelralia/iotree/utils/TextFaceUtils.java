package com.pelralia.iotree.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TextFaceUtils {

    /**
     * The thin face of the large PM2.5 number.
     */
    private static final String TYPE_C_FONT = "fonts/DejaVuSans-ExtraLight.ttf";

    private static Typeface typeC;

    public static void setTextTypeC(Context context, TextView textView) {
        if (typeC == null) {
            typeC = Typeface.createFromAsset(context.getApplicationContext().getAssets(), TYPE_C_FONT);
        }
        textView.setTypeface(typeC);
    }
}
