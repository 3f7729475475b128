/*
 * Lets the user request a common share by typing an email address and submitting it. Typing
 * toggles a clear button and the submit button's look, and submit rejects empty or non-email input
 * with the same message. A valid address starts a RequestShareTask on a new thread with mHandler,
 * and a progress HUD is shown. The handler, running on the main thread, closes the HUD and then
 * finishes on success, toasts the returned text on failure, or toasts a network error.
 */
package com.pelralia.iotree.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pelralia.iotree.R;
import com.pelralia.iotree.engine.RequestShareTask;
import com.pelralia.iotree.utils.MobileActionUtils;
import com.pelralia.iotree.utils.T;

public class ApplyCommonShareFromOtherActivity extends BaseActivity {
    private static final String TAG = "ApplyCommonShareFromOtherActivity";
    private EditText editEt;
    private Button submitBt;
    private RelativeLayout editShanchuRel;
    private String editString;
    /**
     * These are the what codes mHandler acts on; any other code falls through the switch
     * untouched.
     */
    public static final int MSG_REQUERT_SHARE_SUCCESS = 0x1111;
    public static final int MSG_REQUERT_SHARE_FAILED = 0x1112;
    public static final int MSG_REQUERT_SHARE_NET_ERROR = 0x1113;
    /**
     * A no-argument Handler binds to the looper of the thread that builds it. As a field
     * initializer that is the activity's creating thread, so results from the worker thread are
     * handled on the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUERT_SHARE_SUCCESS:
                    dismissKProgressHUD();
                    finish();
                    break;
                case MSG_REQUERT_SHARE_FAILED:
                    dismissKProgressHUD();
                    // A failed result must carry a String or null in obj. Null or empty text only
                    // closes the HUD with no toast.
                    if (!TextUtils.isEmpty((String)(msg.obj))){
                        T.showShort(ApplyCommonShareFromOtherActivity.this,(String)(msg.obj));
                    }
                    break;
                case MSG_REQUERT_SHARE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(ApplyCommonShareFromOtherActivity.this,getResources().getString(R.string.net_error));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate, so any view lookup made from
        // super.onCreate already finds these views.
        setContentView(R.layout.activity_apply_common_share_from_other);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a HUD that is still showing if the screen is destroyed before a result arrives.
        dismissKProgressHUD();
    }

    @Override
    protected void initView() {
        super.initView();
        editEt = (EditText) findViewById(R.id.edit_et);
        submitBt = (Button) findViewById(R.id.submit_bt);
        editShanchuRel = (RelativeLayout) findViewById(R.id.edit_shanchu_rel);
        topTitle.setText(getResources().getString(R.string.apply_common_share));
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        submitBt.setOnClickListener(this);
        editShanchuRel.setOnClickListener(this);
        editEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The check trims the text first, so input like "  " counts as empty. That hides
                // the clear button, dims the submit text and makes submit unclickable.
                if (!TextUtils.isEmpty(editEt.getText().toString().trim())) {
                    editShanchuRel.setVisibility(View.VISIBLE);
                    submitBt.setTextColor(getResources().getColor(R.color.white));
                    submitBt.setClickable(true);
                } else {
                    editShanchuRel.setVisibility(View.INVISIBLE);
                    submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    submitBt.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The clear button shows only while the field has focus and non-blank text; losing
                // focus always hides it.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(editEt.getText().toString().trim())) {
                        editShanchuRel.setVisibility(View.VISIBLE);
                    } else {
                        editShanchuRel.setVisibility(View.INVISIBLE);
                    }
                } else {
                    editShanchuRel.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_shanchu_rel:
                // setText("") fires the text watcher, which also dims and disables submit.
                if (!TextUtils.isEmpty(editEt.getText().toString())) {
                    editEt.setText("");
                    editShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.submit_bt:
                // The trim here matches the watcher's, so a blank entry never reaches the task. A
                // tap on an empty field still gets the invalid-email message.
                editString = editEt.getText().toString().trim();
                if (TextUtils.isEmpty(editString)) {
                    T.showShort(this,getResources().getString(R.string.invalid_email));
                    return;
                }
                if (!MobileActionUtils.isEmail(editString)) {
                    T.showShort(this,getResources().getString(R.string.invalid_email));
                    return;
                }

                // The task gets mHandler to report back. The HUD is shown after start, which is
                // fine because a reply is only handled once this click handler has returned.
                RequestShareTask requestShareTask = new RequestShareTask(this,mHandler,editString);
                new Thread(requestShareTask).start();
                showKProgressHUDDialog();
                break;
        }
    }
}
