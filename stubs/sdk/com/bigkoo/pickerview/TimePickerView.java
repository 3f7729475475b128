// Stand-in for Android-PickerView 3.2's com.bigkoo.pickerview.TimePickerView: a dialog holding the
// caller's custom layout above an android.widget.DatePicker; returnData() hands the picked day to
// the OnTimeSelectListener. The wheel's looks (labels, sizes, colours, cycling, shown fields) are not
// taken over: the DatePicker shows year, month and day.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.listener.CustomListener;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final OnTimeSelectListener mListener;
    private final DatePicker mDatePicker;
    private final Dialog mDialog;

    TimePickerView(Builder builder) {
        Context context = builder.mContext;
        mListener = builder.mListener;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // With no layout resource this stub shows no buttons at all, whereas the library falls
        // back to its own layout with submit and cancel buttons; here the caller must then call
        // returnData and dismiss itself.
        if (builder.mLayoutRes != 0) {
            View custom = LayoutInflater.from(context).inflate(builder.mLayoutRes, content, false);
            content.addView(custom);
            if (builder.mCustomListener != null) builder.mCustomListener.customLayout(custom);
        }
        mDatePicker = new DatePicker(context);
        mDatePicker.setCalendarViewShown(false);
        if (builder.mStartDate != null) mDatePicker.setMinDate(builder.mStartDate.getTimeInMillis());
        if (builder.mEndDate != null) mDatePicker.setMaxDate(builder.mEndDate.getTimeInMillis());
        Calendar date = builder.mDate != null ? builder.mDate : Calendar.getInstance();
        mDatePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(mDatePicker, lp);

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(content);
        mDialog.setCanceledOnTouchOutside(builder.mOutSideCancelable);
        mDialog.getWindow().setGravity(builder.mGravity);
    }

    public void show() {
        mDialog.show();
    }

    /** Delivers the picked day (at 00:00) to the listener; no view started this picker, so v is null. */
    public void returnData() {
        if (mListener == null) return;
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        mListener.onTimeSelect(picked.getTime(), null);
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public static class Builder {
        private final Context mContext;
        private final OnTimeSelectListener mListener;
        private int mLayoutRes;
        private CustomListener mCustomListener;
        private Calendar mDate;
        private Calendar mStartDate;
        private Calendar mEndDate;
        private boolean mOutSideCancelable = true;
        private int mGravity = Gravity.CENTER;

        public Builder(Context context, OnTimeSelectListener listener) {
            mContext = context;
            mListener = listener;
        }

        public Builder setLayoutRes(int res, CustomListener customListener) {
            mLayoutRes = res;
            mCustomListener = customListener;
            return this;
        }

        public Builder setDate(Calendar date) {
            mDate = date;
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            mStartDate = startDate;
            mEndDate = endDate;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            mOutSideCancelable = cancelable;
            return this;
        }

        public Builder gravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /** Always shown as a dialog here. */
        public Builder isDialog(boolean isDialog) {
            return this;
        }

        public Builder setType(boolean[] type) {
            return this;
        }

        public Builder setContentSize(int textSize) {
            return this;
        }

        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            return this;
        }

        public Builder setLineSpacingMultiplier(float multiplier) {
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            return this;
        }

        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public Builder setDividerColor(int color) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
