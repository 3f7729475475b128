package com.pelralia.iotree.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hides the soft keyboard if it is open, e.g. before a popup shows over the screen.
     */
    public static void checkKeyboardState(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || !imm.isActive()) {
            return;
        }
        View focus = activity.getCurrentFocus();
        imm.hideSoftInputFromWindow((focus != null ? focus : view).getWindowToken(), 0);
    }
}
