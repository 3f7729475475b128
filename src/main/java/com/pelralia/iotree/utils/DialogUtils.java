/*
 * Small helpers that show and hide a spinning progress HUD and a plain message dialog. Every
 * helper does nothing when the context is null.
 */
package com.pelralia.iotree.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.kaopiz.kprogresshud.KProgressHUD;

public class DialogUtils {

    /** Shows the given HUD, or a new one when it is null; returns the shown HUD for dismissKProgressHUD. */
    public static KProgressHUD showKProgressHUDDialog(KProgressHUD kProgressHUD, Context context) {
        // Without a context no HUD can be built, so the caller's instance comes back unchanged and
        // may be null.
        if (context == null) return kProgressHUD;
        // A new HUD is built only when none is passed in, so a caller that stores the return value
        // reuses the same HUD on later calls.
        if (kProgressHUD == null) kProgressHUD = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        // show() returns the HUD itself, which lets callers keep the value and later pass it to
        // dismissKProgressHUD.
        return kProgressHUD.show();
    }

    public static void dismissKProgressHUD(KProgressHUD kProgressHUD, Context context) {
        if (context == null) return;
        // The isShowing check makes a repeated dismiss, or a dismiss of a HUD never shown, a
        // no-op.
        if (kProgressHUD != null && kProgressHUD.isShowing()) kProgressHUD.dismiss();
    }

    public static void showAlertDialog(Context context, String msg) {
        if (context == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null message becomes "".
        msg = TextUtils.isEmpty(msg) ? "" : msg;
        builder.setMessage(msg);
        // Passing a null listener gives the OK button no action other than closing the dialog.
        builder.setPositiveButton("OK", null);
        Dialog dialog = builder.create();
        // Touching outside the dialog does not close it; the OK button does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
