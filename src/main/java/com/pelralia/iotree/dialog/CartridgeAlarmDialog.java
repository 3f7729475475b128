/*
 * Shows a one-button cartridge alarm dialog over the given activity and reports the button press
 * through OnCartridgeAlarmDialogListener. showCartridgeAlarmDialog closes any dialog from an
 * earlier call, sizes the new window to 90% of the display width and wires the confirm button to
 * onClick. onClick calls confirmAlarm and then closes the dialog through dissmissDialog, which
 * does nothing while the activity is null, finishing or destroyed.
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

public class CartridgeAlarmDialog implements View.OnClickListener {
    private Activity activity;
    private Dialog cartridgeAlarmDialog;
    private OnCartridgeAlarmDialogListener onCartridgeAlarmDialogListener;
    RelativeLayout confirmAlarmRel;
    public CartridgeAlarmDialog(Activity activity, OnCartridgeAlarmDialogListener onCartridgeAlarmDialogListener){
        this.activity = activity;
        this.onCartridgeAlarmDialogListener = onCartridgeAlarmDialogListener;
    }

    public void showCartridgeAlarmDialog() {
        try {
            // Closes the previous dialog before the field is overwritten, so this object tracks at
            // most one at a time.
            dissmissDialog(cartridgeAlarmDialog);
            cartridgeAlarmDialog = new Dialog(activity);
            cartridgeAlarmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.cartridge_alarm_dialog, null);

            cartridgeAlarmDialog.setContentView(view);
            // Tapping outside closes the dialog without calling confirmAlarm.
            cartridgeAlarmDialog.setCanceledOnTouchOutside(true);

            Display display = activity.getWindowManager().getDefaultDisplay();
            Window window = cartridgeAlarmDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 90% of the display width, truncated to int; for example 1080 px gives 972.
            lp.width = (int) (display.getWidth() * 0.9);
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
            cartridgeAlarmDialog.show();
            // The button is looked up and wired only after show. Any exception in this block is
            // caught and dropped, so the dialog may then be missing or lack a working button.
            confirmAlarmRel=(RelativeLayout)view.findViewById(R.id.confirm_alarm_rel);
            confirmAlarmRel.setOnClickListener(this);
        }catch (Exception e){}
    }

    public void dissmissDialog(Dialog dialog) {
        if (!activityIsAlive()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    protected boolean activityIsAlive() {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm_alarm_rel:
                // The listener runs before the dismissal; with a null listener the press only
                // closes the dialog.
                if(onCartridgeAlarmDialogListener != null) onCartridgeAlarmDialogListener.confirmAlarm();
                dissmissDialog(cartridgeAlarmDialog);
                break;
        }
    }
    public interface OnCartridgeAlarmDialogListener{
        void confirmAlarm();
    }
}
