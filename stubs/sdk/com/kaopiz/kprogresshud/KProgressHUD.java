// Stand-in for KProgressHUD's com.kaopiz.kprogresshud.KProgressHUD: a small dialog, built in code,
// showing a spinning ProgressBar on a dark rounded box.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context mContext;
    private Dialog mDialog;
    private Style mStyle = Style.SPIN_INDETERMINATE;
    private boolean mCancellable;
    private int mAnimationSpeed = 1;
    private float mDimAmount;

    public KProgressHUD(Context context) {
        mContext = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        mStyle = style;
        return this;
    }

    public KProgressHUD setCancellable(boolean isCancellable) {
        mCancellable = isCancellable;
        return this;
    }

    /**
     * The value is only stored here and never read, so the ProgressBar spins at its usual speed;
     * in the library it changes how fast the spinner turns.
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        mAnimationSpeed = scale;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDimAmount = dimAmount;
        return this;
    }

    public KProgressHUD show() {
        if (mDialog == null) {
            float density = mContext.getResources().getDisplayMetrics().density;
            int padding = (int) (20 * density);
            GradientDrawable box = new GradientDrawable();
            box.setColor(Color.parseColor("#b0000000"));
            box.setCornerRadius(10 * density);
            FrameLayout content = new FrameLayout(mContext);
            content.setBackground(box);
            content.setPadding(padding, padding, padding, padding);
            content.addView(new ProgressBar(mContext), new FrameLayout.LayoutParams(
                    (int) (40 * density), (int) (40 * density), Gravity.CENTER));

            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(content);
            Window window = mDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(mDimAmount);
            window.setGravity(Gravity.CENTER);
        }
        mDialog.setCancelable(mCancellable);
        mDialog.show();
        return this;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
