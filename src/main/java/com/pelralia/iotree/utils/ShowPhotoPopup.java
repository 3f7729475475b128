package com.pelralia.iotree.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pelralia.iotree.R;

/**
 * Bottom popup offering the camera or the album (layout choose_camero_icon_dailog).
 */
public class ShowPhotoPopup implements View.OnClickListener {

    public interface OnPhotoListener {
        void onPickAlbum();

        void onTakePhoto();
    }

    private PopupWindow popupWindow;
    private OnPhotoListener listener;

    public ShowPhotoPopup(Activity activity, OnPhotoListener listener) {
        this.listener = listener;
        View view = LayoutInflater.from(activity).inflate(R.layout.choose_camero_icon_dailog, null);
        view.findViewById(R.id.btn_take).setOnClickListener(this);
        view.findViewById(R.id.btn_album).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public void show(View anchor) {
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        switch (v.getId()) {
            case R.id.btn_take:
                listener.onTakePhoto();
                break;
            case R.id.btn_album:
                listener.onPickAlbum();
                break;
            default:
                break;
        }
    }
}
