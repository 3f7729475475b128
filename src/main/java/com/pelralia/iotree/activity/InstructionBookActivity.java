/*
 * Static screen that shows the instruction-book layout under its own top title. goBack just
 * finishes the activity.
 */
package com.pelralia.iotree.activity;

import android.os.Bundle;
import android.view.View;

import com.pelralia.iotree.R;

/**
 * Shows the instructions text.
 */
public class InstructionBookActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_instruction_book);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        topTitle.setText(getResources().getString(R.string.instruction_book_title));
    }

    public void goBack(View view) {
        finish();
    }
}
