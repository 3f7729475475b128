/*
 * Builds an EditText and a counter TextView in code inside a vertical LinearLayout, reading the
 * hint and the length cap straight from the android namespace of the XML attributes. The cap feeds
 * both a LengthFilter on the field and the counter's denominator. A TextWatcher refreshes the
 * counter after every edit, and getText hands out the field's live Editable.
 */
package com.pelralia.iotree.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Multi-line text box with a length limit and an "n/max" counter under it. Takes the standard
 * android:hint and android:maxLength (default 200) from XML.
 */
public class LimitTextLayout extends LinearLayout {

    private static final int DEFAULT_MAX_LENGTH = 200;
    /**
     * Lets the constructor read android:hint and android:maxLength directly; the class declares no
     * styleable attributes of its own.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private EditText editText;
    private TextView countTv;
    /**
     * Character cap, fixed in the constructor; it is 200 when the attribute is absent or there are
     * no attrs.
     */
    private int maxLength = DEFAULT_MAX_LENGTH;

    public LimitTextLayout(Context context) {
        this(context, null);
    }

    public LimitTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        CharSequence hint = null;
        if (attrs != null) {
            // A hint given as a string resource comes back as a non-zero id and is resolved
            // through the context. A literal hint has id 0 and is read as plain text. With
            // neither, hint stays null and the field shows no hint.
            int hintRes = attrs.getAttributeResourceValue(ANDROID_NS, "hint", 0);
            hint = hintRes != 0 ? context.getText(hintRes) : attrs.getAttributeValue(ANDROID_NS, "hint");
            maxLength = attrs.getAttributeIntValue(ANDROID_NS, "maxLength", DEFAULT_MAX_LENGTH);
        }
        editText = new EditText(context);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setMinLines(3);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setHint(hint);
        // The filter cuts typing and pastes at maxLength, so the counter never passes
        // maxLength/maxLength.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        countTv = new TextView(context);
        countTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        countTv.setTextColor(Color.GRAY);
        LayoutParams countParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countParams.gravity = Gravity.END;
        addView(countTv, countParams);
        // Shows the count before any typing, for example 0/200 with the default cap.
        updateCount();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including deletions and text set in code, so the
                // counter always matches editText.length().
                updateCount();
            }
        });
    }

    private void updateCount() {
        countTv.setText(editText.length() + "/" + maxLength);
    }

    /**
     * Returns the field's live Editable rather than a snapshot, so reading it later reflects any
     * further typing.
     */
    public Editable getText() {
        return editText.getText();
    }
}
