/*
 * Static help screen that inflates the common-problems layout and sets the shared top title in
 * initView. goBack only finishes the activity, and no Java code here calls it; its public (View)
 * signature is the shape an android:onClick attribute binds to.
 */
package com.pelralia.iotree.activity;

import android.os.Bundle;
import android.view.View;

import com.pelralia.iotree.R;

/**
 * Shows the common problems text.
 */
public class CommonProblemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_common_problem);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        topTitle.setText(getResources().getString(R.string.common_problem_title));
    }

    public void goBack(View view) {
        finish();
    }
}
