/*
 * Shows every fault type from SystemDomain as a toggle tag and lays the tags out left to right,
 * wrapping to a new row when the next tag would overrun the width. The tags are created once in
 * the constructor, so the list must already be loaded in SystemDomain when the view is built.
 * onMeasure and onLayout walk the children with the same spacing and the same wrap test, so the
 * measured height fits what is laid out. getCheckedTags reads the texts of the checked tags back
 * in display order.
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.pelralia.iotree.R;
import com.pelralia.iotree.domain.SystemDomain;
import com.pelralia.iotree.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select tags of the fault types held in SystemDomain, laid out in wrapping rows.
 */
public class FaultTypeTagsView extends ViewGroup {

    /**
     * 8 dp gap, used both between tags in a row and between rows.
     */
    private int spacing;

    public FaultTypeTagsView(Context context) {
        this(context, null);
    }

    public FaultTypeTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = CommonUtil.dip2px(context, 8);
        // A null list gives a view with no tags, which measures to just its padding.
        List<String> faultTypes = SystemDomain.getInstance().getFaultTypeList();
        if (faultTypes != null) {
            for (String faultType : faultTypes) {
                addTag(context, faultType);
            }
        }
    }

    private void addTag(Context context, String text) {
        CheckBox tag = new CheckBox(context);
        // With no check box drawable, the checked state can show only through the background and
        // text colour resources set below.
        tag.setButtonDrawable(null);
        tag.setBackgroundResource(R.drawable.fault_tag_background);
        tag.setTextColor(context.getResources().getColorStateList(R.color.fault_tag_text));
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tag.setGravity(Gravity.CENTER);
        int padH = CommonUtil.dip2px(context, 12);
        int padV = CommonUtil.dip2px(context, 5);
        tag.setPadding(padH, padV, padH, padV);
        tag.setText(text);
        addView(tag, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns the texts of the checked tags in child order, and an empty list, never null, when
     * none is checked. Each child is cast to CheckBox, so only addTag may add children.
     */
    public List<String> getCheckedTags() {
        List<String> checked = new ArrayList<String>();
        for (int i = 0; i < getChildCount(); i++) {
            CheckBox tag = (CheckBox) getChildAt(i);
            if (tag.isChecked()) {
                checked.add(tag.getText().toString());
            }
        }
        return checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width lets every tag stay on one row. Otherwise the row limit is the
        // given width less the horizontal padding.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // Wraps only when the row already holds a tag (x > 0), so a tag wider than maxWidth
            // takes a row of its own instead of leaving an empty one. Example: with maxWidth 300
            // and spacing 8, tags 120 and 150 wide share a row (128 + 150 = 278). A third tag 60
            // wide sees x = 286 and 346 > 300, so it starts a new row.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            // x always carries one trailing spacing, so usedWidth subtracts it to record the row's
            // real right edge.
            x += w + spacing;
            usedWidth = Math.max(usedWidth, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Adds the last row, which the loop never closes, plus the vertical padding. With no
        // visible tags the height is just the padding.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        usedWidth += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(usedWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the same rule as onMeasure, but in coordinates that start at the left padding,
        // hence the x > getPaddingLeft() wrap test. Both methods must keep the same spacing and
        // wrap condition, or tags could land below the measured height.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
