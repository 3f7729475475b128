/*
 * Builds a vertical radio list from a list of Device objects and later maps the checked row back
 * to its device. setData rebuilds everything: it clears the check, the rows and the items list,
 * then adds one Item and one RadioButton per device in the same order. Child index i and items
 * index i therefore always name the same device, and getCurrentItem relies on that pairing to
 * return the Item of the checked row.
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelralia.iotree.R;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.utils.CommonUtil;
import com.pelralia.iotree.utils.DeviceTypeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Single choice of the device a fault report is for: one radio row per device (picture, name and
 * MAC). Nothing is chosen until the user taps a row.
 */
public class FaultDeviceChooseView extends RadioGroup {

    /**
     * Kept parallel to the child views: entry i wraps the device shown by row i. Only setData adds
     * to it.
     */
    private List<Item> items = new ArrayList<Item>();

    public FaultDeviceChooseView(Context context) {
        this(context, null);
    }

    public FaultDeviceChooseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setData(List<Device> deviceList) {
        // The check, the rows and the items all go first, so a second call never keeps rows or a
        // choice from the first. A null list leaves an empty group, and getCurrentItem then
        // returns null.
        clearCheck();
        removeAllViews();
        items.clear();
        if (deviceList == null) {
            return;
        }
        Context context = getContext();
        // The 40 dp icon size and 8 dp padding are converted to pixels once and shared by every
        // row.
        int iconSize = CommonUtil.dip2px(context, 40);
        int padding = CommonUtil.dip2px(context, 8);
        for (int i = 0; i < deviceList.size(); i++) {
            Device device = deviceList.get(i);
            items.add(new Item(device));
            RadioButton row = new RadioButton(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablePadding(padding);
            // Device type 5 gets the five_keyboard_device_pic drawable; every other type,
            // including unrecognised ones, gets nine_keyboard_device_pic.
            int picture = DeviceTypeUtil.getDeviceType(device.getDeviceType()) == 5
                    ? R.drawable.five_keyboard_device_pic : R.drawable.nine_keyboard_device_pic;
            Drawable icon = context.getResources().getDrawable(picture);
            // setCompoundDrawables draws a drawable only at its bounds, so the icon is given a
            // square of iconSize here.
            icon.setBounds(0, 0, iconSize, iconSize);
            row.setCompoundDrawables(icon, null, null, null);
            // An empty or null name falls back to device_default_name, and a null MAC leaves the
            // second line blank, so each row always has a name line and a MAC line.
            String name = !TextUtils.isEmpty(device.getDeviceName()) ? device.getDeviceName()
                    : context.getString(R.string.device_default_name);
            row.setText(name + "\n" + (device.getMac() != null ? device.getMac() : ""));
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The chosen device, or null when none is chosen.
     */
    public Item getCurrentItem() {
        // Stops at the shorter of the two lists. Because the checked button's index picks the
        // Item, rows must not be added or reordered outside setData.
        for (int i = 0; i < getChildCount() && i < items.size(); i++) {
            if (((RadioButton) getChildAt(i)).isChecked()) {
                return items.get(i);
            }
        }
        return null;
    }

    public static class Item {
        private Device device;

        Item(Device device) {
            this.device = device;
        }

        /**
         * Reads the MAC from the wrapped device on every call, so it is null whenever the device's
         * MAC is.
         */
        public String getMac() {
            return device.getMac();
        }
    }
}
