/*
 * A titled screen with no inputs of its own. Leaving it by the back button or the back key always
 * sets RESULT_OK with an empty Intent before finishing, so the caller sees a successful result
 * either way.
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.pelralia.iotree.R;

public class AddressActivity extends BaseActivity {

    private static final String TAG = "AddressActivity";
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_address);
        super.onCreate(savedInstanceState);
        setDefault();
    }

    @Override
    protected void initView() {
        super.initView();

    }

    private void setDefault() {
        topTitle.setText(getResources().getString(R.string.address));
    }

    public void goBack(View v) {
        finishAction();
    }

    /**
     * The result is set before finish so the empty RESULT_OK Intent reaches the caller.
     */
    private void finishAction() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After finishAction the key event still goes on to super.onKeyDown, so the default back
        // handling runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }
}
