/*
 * Shows a timer dialog with an on/off checkbox and a wheel of hour entries from 1h to 12h, and
 * reports the choice through OnSetTimeDialogListener.confirmTimer. showTimeSetDialog takes the
 * current timer in minutes, preselects the matching wheel entry, and sets the checkbox and status
 * text by whether the timer is zero. The checkbox listener only changes the status text; onClick
 * reads the checkbox and wheel again when confirm is pressed. Both buttons close the dialog
 * through dissmissDialog, which does nothing while the activity is null, finishing or destroyed.
 */
package com.pelralia.iotree.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class ShowTimeSetDialog implements View.OnClickListener {
    private Activity activity;
    /**
     * Last value sent to the listener. It keeps its previous value if the selected entry yields no
     * digits.
     */
    private int timerValue;
    private Dialog setTimeDialog;
    private RelativeLayout confirmTimerRel,cancelTimerRel;
    private WheelView mHour;
    private CheckBox timeOnOffCb;
    private TextView setTimeResultTv;
    private OnSetTimeDialogListener onSetTimeDialogListener;
    /**
     * Wheel entries, rebuilt on each show; index i holds i+1 hours.
     */
    private List<String> hour;

    public ShowTimeSetDialog(Activity activity, OnSetTimeDialogListener onSetTimeDialogListener){
        this.activity = activity;
        this.onSetTimeDialogListener = onSetTimeDialogListener;
    }

    public void showTimeSetDialog(int value) {
        try {
            // A dialog shown by an earlier call is closed first, since this field keeps only the
            // latest one.
            if (setTimeDialog != null && setTimeDialog.isShowing()) {
                setTimeDialog.dismiss();
            }
            setTimeDialog = new Dialog(activity);
            setTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.set_time_dialog, null);

            setTimeDialog.setContentView(view);
            setTimeDialog.setCanceledOnTouchOutside(true);

            Display display = activity.getWindowManager().getDefaultDisplay();
            Window window = setTimeDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 90% of the display width, truncated to int; for example 1080 px gives 972.
            lp.width = (int) (display.getWidth() * 0.9);
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
            setTimeDialog.show();


            timeOnOffCb = (CheckBox)view.findViewById(R.id.time_on_off_cb);
            setTimeResultTv = (TextView)view.findViewById(R.id.set_time_result_tv);
            mHour = (WheelView)view.findViewById(R.id.wv_hour);

            hour = new ArrayList<String>();
            // Builds twelve entries, from "1h" at index 0 to "12h" at index 11.
            for (int i = 1; i < 13; i++) {
                hour.add(i + "h");
            }
            mHour.setOffset(2);
            mHour.setItems(hour);
            // value is in minutes; pick the matching hour entry
            if(value != 0){
                // Below 120 minutes both branches pick index 0 ("1h"). From 120 to 719 the index
                // is value/60 - 1, so 150 gives 1, which is "2h". Exactly 720 gives index 11.
                // Values above 720, or negative ones, match no branch, so no selection is set
                // here, yet the checkbox below is still turned on.
                if(value > 0 && value < 60) mHour.setSeletion(0);
                else if(value >= 60 && value < 120) mHour.setSeletion(0);
                else if(value >= 120 && value <180) mHour.setSeletion(1);
                else if(value >= 180 && value <240) mHour.setSeletion(2);
                else if(value >= 240 && value <300) mHour.setSeletion(3);
                else if(value >= 300 && value <360) mHour.setSeletion(4);
                else if(value >= 360 && value <420) mHour.setSeletion(5);
                else if(value >= 420 && value <480) mHour.setSeletion(6);
                else if(value >= 480 && value <540) mHour.setSeletion(7);
                else if(value >= 540 && value <600) mHour.setSeletion(8);
                else if(value >= 600 && value <660) mHour.setSeletion(9);
                else if(value >= 660 && value <720) mHour.setSeletion(10);
                else if(value == 720) mHour.setSeletion(11);
                // Any nonzero value counts as timer on, whichever hour was picked.
                timeOnOffCb.setChecked(true);
                setTimeResultTv.setText(activity.getResources().getString(R.string.timer_open));
            }else{// timer off
                // With the timer off, the wheel still shows the first entry.
                mHour.setSeletion(0);
                timeOnOffCb.setChecked(false);
                setTimeResultTv.setText(activity.getResources().getString(R.string.timer_close));
            }
            confirmTimerRel = (RelativeLayout)view.findViewById(R.id.confirm_timer_rel);
            cancelTimerRel = (RelativeLayout)view.findViewById(R.id.cancel_timer_rel);

            confirmTimerRel.setOnClickListener(this);
            cancelTimerRel.setOnClickListener(this);

            // Only the status text follows the checkbox here; the value to report is worked out
            // from the checkbox state at confirm time.
            timeOnOffCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        setTimeResultTv.setText(activity.getResources().getString(R.string.timer_open));
                    else
                        setTimeResultTv.setText(activity.getResources().getString(R.string.timer_close));
                }
            });
        }catch (Exception e){

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm_timer_rel:
                // Nothing is reported when there is no listener or no selected wheel entry, but
                // the dialog is still closed below.
                if(onSetTimeDialogListener != null
                        && !TextUtils.isEmpty(mHour.getSeletedItem())) {
                    if(!timeOnOffCb.isChecked()){
                        // An unchecked box reports 0 whatever hour is selected.
                        timerValue = 0;
                    }else {
                        // Strips the unit from the entry: "3h" splits to "3" and is sent as 3. The
                        // listener therefore gets whole hours, while showTimeSetDialog takes
                        // minutes.
                        String selectedHours = mHour.getSeletedItem().split("h")[0].trim();
                        if(!TextUtils.isEmpty(selectedHours)){
                            timerValue = Integer.parseInt(selectedHours);
                        }
                    }
                    onSetTimeDialogListener.confirmTimer(timerValue);
                }
                dissmissDialog(setTimeDialog);
                break;
            // Cancel closes the dialog without calling the listener, leaving timerValue unchanged.
            case R.id.cancel_timer_rel:
                dissmissDialog(setTimeDialog);
                break;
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


    /**
     * Receives 0 for timer off, or otherwise the selected hour count from 1 to 12.
     */
    public interface OnSetTimeDialogListener{
        void confirmTimer(int value);
    }
}
