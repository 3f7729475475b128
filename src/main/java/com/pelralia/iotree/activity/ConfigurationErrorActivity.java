/*
 * Dead-end screen with a title and a try-again button. Try-again sends RESULT_OK back and closes
 * the screen. The back arrow closes it without setting a result.
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelralia.iotree.R;

/**
 * Shown when adding a device found none; "try again" returns RESULT_OK to the caller.
 */
public class ConfigurationErrorActivity extends BaseActivity {

    private Button tryAgainBt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_configuration_error);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        tryAgainBt = (Button) findViewById(R.id.try_again_bt);
        topTitle.setText(getResources().getString(R.string.configuration_error_title));
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        tryAgainBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.try_again_bt:
                // An empty intent with RESULT_OK is the only signal sent. goBack finishes without
                // setResult, so the caller then sees the default RESULT_CANCELED.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            default:
                break;
        }
    }

    public void goBack(View view) {
        finish();
    }
}
