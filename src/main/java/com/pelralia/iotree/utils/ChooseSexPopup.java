package com.pelralia.iotree.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelralia.iotree.R;

/**
 * Bottom popup with male, female and cancel. No layout names it, so the rows are built here.
 */
public class ChooseSexPopup {

    public interface OnChooseListener {
        void onChooseMale();

        void onChooseFeMale();

        void onChooseCancel();
    }

    private PopupWindow popupWindow;
    private OnChooseListener listener;

    public ChooseSexPopup(Activity activity, OnChooseListener listener) {
        this.listener = listener;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        addRow(activity, content, activity.getString(R.string.male), 1);
        addRow(activity, content, activity.getString(R.string.female), 2);
        addRow(activity, content, activity.getString(R.string.lay_dialog_cancel), 0);
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    private void addRow(Activity activity, LinearLayout content, String text, final int choice) {
        TextView row = new TextView(activity);
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(Color.BLACK);
        row.setGravity(Gravity.CENTER);
        row.setHeight(CommonUtil.dip2px(activity, 50));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (choice == 1) {
                    listener.onChooseMale();
                } else if (choice == 2) {
                    listener.onChooseFeMale();
                } else {
                    listener.onChooseCancel();
                }
            }
        });
        content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void show(View anchor) {
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
