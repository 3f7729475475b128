/*
 * Takes an email address, checks it, and starts ShareDeviceTask on a worker thread for the device
 * whose MAC arrived in the macAddress extra. The task reports back through mHandler with one of
 * the three MSG_ codes. Success returns RESULT_OK to the caller and closes the screen. A failure
 * or a network error shows a toast and leaves the screen open for another try. A progress dialog
 * covers the wait between the tap and the reply.
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelralia.iotree.R;
import com.pelralia.iotree.engine.ShareDeviceTask;
import com.pelralia.iotree.utils.MobileActionUtils;
import com.pelralia.iotree.utils.T;

/**
 * Shares the device given by the extra macAddress with the account entered here.
 */
public class CommonShareToOtherActivity extends BaseActivity {
    private static final String TAG = "CommonShareToOtherActivity";
    public static final int MSG_SHARE_SUCCESS = 4369;
    public static final int MSG_SHARE_FAILED = 4370;
    public static final int MSG_SHARE_NET_ERROR = 4371;
    private EditText editEt;
    private Button submitBt;
    /**
     * Stays null when the activity was started without the extra, and is then passed to the task
     * as null.
     */
    private String macAddress;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may close dialogs, show toasts and finish.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHARE_SUCCESS:
                    dismissKProgressHUD();
                    setResult(RESULT_OK, new Intent());
                    finish();
                    break;
                case MSG_SHARE_FAILED:
                    dismissKProgressHUD();
                    // The failure text comes from the task in msg.obj. A null or empty text closes
                    // the dialog without a toast.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(CommonShareToOtherActivity.this, (String) msg.obj);
                    }
                    break;
                case MSG_SHARE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(CommonShareToOtherActivity.this, getResources().getString(R.string.net_error));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_common_share_to_other);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            macAddress = intent.getStringExtra("macAddress");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        editEt = (EditText) findViewById(R.id.edit_et);
        submitBt = (Button) findViewById(R.id.submit_bt);
        topTitle.setText(getResources().getString(R.string.common_share_to_other));
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        submitBt.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog if the screen is destroyed while the task is still running.
        dismissKProgressHUD();
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_bt:
                String editString = editEt.getText().toString().trim();
                // Empty input and text rejected by MobileActionUtils.isEmail get the same toast,
                // and no task starts.
                if (TextUtils.isEmpty(editString) || !MobileActionUtils.isEmail(editString)) {
                    T.showShort(this, getResources().getString(R.string.invalid_email));
                    return;
                }
                ShareDeviceTask task = new ShareDeviceTask(this, mHandler, macAddress, editString, null, 1);
                // The dialog is shown after the thread starts, yet it is always up before any
                // reply is handled. The reply is queued on the main thread, which stays busy in
                // this onClick until it returns.
                new Thread(task).start();
                showKProgressHUDDialog();
                break;
            default:
                break;
        }
    }
}
