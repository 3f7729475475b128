/*
 * Shows a confirm/cancel dialog over the given activity and reports only a confirm press, through
 * OnShowIfOpenLcDialogListener.confirmLc. ifOpenLcDialog closes any dialog from an earlier call,
 * builds the new one at 90% of the display width and then wires both buttons to onClick. Both
 * buttons close the dialog through dissmissDialog, which does nothing while the activity is null,
 * finishing or destroyed.
 */
package com.pelralia.iotree.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelralia.iotree.R;

public class ShowIfOpenLcDialog implements View.OnClickListener {
    private Activity activity;
    private Dialog ifOpenLCDialog;
    private OnShowIfOpenLcDialogListener onShowIfOpenLcDialogListener;

    public ShowIfOpenLcDialog(Activity activity, OnShowIfOpenLcDialogListener onShowIfOpenLcDialogListener){
        this.activity = activity;
        this.onShowIfOpenLcDialogListener = onShowIfOpenLcDialogListener;
    }

    public void ifOpenLcDialog() {
        try {
            // Closes the previous dialog before the field is replaced, so only the latest one is
            // tracked.
            dissmissDialog(ifOpenLCDialog);
            ifOpenLCDialog = new Dialog(activity);
            ifOpenLCDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.if_open_lc_dialog, null);

            ifOpenLCDialog.setContentView(view);
            // Tapping outside leaves the dialog open, so the two buttons are the way to answer it.
            ifOpenLCDialog.setCanceledOnTouchOutside(false);

            Display display = activity.getWindowManager().getDefaultDisplay();
            Window window = ifOpenLCDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 90% of the display width, truncated to int; for example 720 px gives 648.
            lp.width = (int) (display.getWidth() * 0.9);
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
            ifOpenLCDialog.show();
            RelativeLayout confirm_lc_rel=(RelativeLayout)view.findViewById(R.id.confirm_lc_rel);
            RelativeLayout cancel_lc_rel=(RelativeLayout)view.findViewById(R.id.cancel_lc_rel);

            // Listeners are set after show. If any step above throws, the exception is swallowed
            // and the buttons may stay unwired.
            confirm_lc_rel.setOnClickListener(this);
            cancel_lc_rel.setOnClickListener(this);
        }catch (Exception e){

        }
    }

    public void dissmissDialog(Dialog dialog) {
        if (!activityIsAlive()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    /**
     * True only for a non-null activity that is neither destroyed nor finishing.
     */
    protected boolean activityIsAlive() {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // confirmLc runs before the dialog closes; the cancel branch below closes it with no
            // callback.
            case R.id.confirm_lc_rel:
                if(onShowIfOpenLcDialogListener != null) onShowIfOpenLcDialogListener.confirmLc();
                dissmissDialog(ifOpenLCDialog);
                break;
            case R.id.cancel_lc_rel:
                dissmissDialog(ifOpenLCDialog);
                break;
        }
    }

    public interface OnShowIfOpenLcDialogListener{
        void confirmLc();
    }
}
