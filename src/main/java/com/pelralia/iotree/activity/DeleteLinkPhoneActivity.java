/*
 * Lets the user remove a linked phone number after confirming it with an SMS verification code.
 * What is typed in the phone field decides whether the code button and the delete button can be
 * pressed. Requesting a code checks SMS permissions and validates the number, then starts a send
 * task on a worker thread and a 60-second countdown on mHandler. The delete button validates both
 * fields and runs a delete task on another thread. Both tasks are handed mHandler, whose message
 * codes decide how the progress dialog closes, which toast appears and whether the screen
 * finishes. An incoming SMS fills in the code and ends the countdown early.
 */
package com.pelralia.iotree.activity;

import android.Manifest;
import android.content.pm.PackageManager;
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
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.engine.DeleteLinkPhoneTask;
import com.pelralia.iotree.engine.SendVerifyCodeMessageTask;
import com.pelralia.iotree.receiver.SMSBroadcastReceiver;
import com.pelralia.iotree.utils.DialogUtils;
import com.pelralia.iotree.utils.MobileActionUtils;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class DeleteLinkPhoneActivity extends BaseActivity {
//    1分钟的计时消息
    private static final int MSG_COUNT_DOWN = 0x1111;

//    获取获取短信验证码成功
    public static final int MSG_GET_VERIFY_CODE_SUCCESS = 0x1112;
//    获取获取短信验证码失败
    public static final int MSG_GET_VERIFY_CODE_FAILED = 0x1113;
//    删除挂机电话号码成功
    public static final int MSG_DELETE_LINK_PHONE_SUCCESS = 0x1114;
//    删除挂机电话号码失败
    public static final int MSG_DELETE_LINK_PHONE_FAILED = 0x1115;
//    删除挂机电话号码网络异常
    public static final int MSG_DELETE_LINK_PHONE_NET_ERROR = 0x1116;
//    获取短信验证码网络异常
    public static final int MSG_GET_VERIFY_CODE_NET_ERROR = 0x1117;
    private static final String TAG = "DeleteLinkPhoneActivity";
    private EditText userEt;
    private EditText verificationCodeEt;
    private TextView getVerificationCodeTv;
    private RelativeLayout userShanchuRel;
    private RelativeLayout getVerificationCodeRel;
    private String userString;
    private String verificationCodeString;
    private Button deleteLinkBt;
    /**
     * Seconds left before a new code may be requested. It is set to 60 on each request and
     * decremented once per tick down to 0.
     */
    private int countdown;
//    验证码广播监听
    private SMSBroadcastReceiver mSMSBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_delete_link_phone);

        super.onCreate(savedInstanceState);

        initSMSBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so the self-rescheduling countdown stops touching views once the
        // activity is destroyed.
        mHandler.removeMessages(MSG_COUNT_DOWN);
    }

    @Override
    protected void initView() {
        super.initView();
        userEt=(EditText)findViewById(R.id.user_et);
        deleteLinkBt =(Button)findViewById(R.id.delete_link_bt);
        getVerificationCodeTv =(TextView)findViewById(R.id.get_verification_code_tv);
        verificationCodeEt =(EditText)findViewById(R.id.verification_code_et);
        userShanchuRel =(RelativeLayout)findViewById(R.id.user_shanchu_rel);
        getVerificationCodeRel =(RelativeLayout)findViewById(R.id.get_verification_code_rel);
        // Until a phone number is typed, the code button is inert and greyed out; the phone
        // watcher turns it on.
        getVerificationCodeTv.setClickable(false);
        getVerificationCodeTv.setTextColor(getResources().getColor(R.color.small_gray));
        topTitle.setText(getResources().getString(R.string.delete_link));
    }

    /**
     * 初始化广播监听
     */
    private void initSMSBroadcastReceiver() {
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();
//        短信验证码获取成功回调
        mSMSBroadcastReceiver.setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {

            @Override
            public void onReceived(String message) {
                // A received code ends the wait early. Removing the pending tick freezes countdown
                // at its current value, and the button is restored at once instead of at 0.
                verificationCodeEt.setText(message);
                mHandler.removeMessages(MSG_COUNT_DOWN);
                getVerificationCodeTv.setText(getResources().getString(R.string.get_verification_code));
                getVerificationCodeTv.setClickable(true);
                getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
            }
        });
    }

    /**
     * 设置监听
     */
    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();

        // The clear icon starts hidden and both action buttons start unclickable. The watchers and
        // the focus listener below change these as the user types.
        userShanchuRel.setVisibility(View.INVISIBLE);
        deleteLinkBt.setOnClickListener(this);
        getVerificationCodeTv.setOnClickListener(this);
        userShanchuRel.setOnClickListener(this);
        getVerificationCodeTv.setOnClickListener(this);
        deleteLinkBt.setClickable(false);
        getVerificationCodeTv.setClickable(false);
/**
 * 获取用户账号时，UI界面处理
 */
        userEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(userEt.getText().toString().trim())){
                    userShanchuRel.setVisibility(View.VISIBLE);
                    // Typing in the phone field must not re-enable the code button mid-countdown.
                    // A queued tick means a countdown is running, so the button stays unclickable;
                    // after the last tick nothing is queued and it becomes clickable.
                    getVerificationCodeTv.setClickable(!mHandler.hasMessages(MSG_COUNT_DOWN));
                    getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
                    // The delete button is enabled only when both the phone and code fields hold
                    // text. Each watcher checks the other field, so either typing order ends in
                    // the same state.
                    if(!TextUtils.isEmpty(verificationCodeEt.getText().toString())){
                        deleteLinkBt.setTextColor(getResources().getColor(R.color.white));
                        deleteLinkBt.setClickable(true);
                    }else{
                        deleteLinkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        deleteLinkBt.setClickable(false);
                    }
                }else{
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    getVerificationCodeTv.setClickable(false);
                    getVerificationCodeTv.setTextColor(getResources().getColor(R.color.small_gray));
                    deleteLinkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    deleteLinkBt.setClickable(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    /**
     * 获取验证码时，UI界面处理
     */
        verificationCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the phone watcher for the code field. Clearing the code always disables
                // the delete button, even when a phone number is present.
                if(!TextUtils.isEmpty(verificationCodeEt.getText().toString().trim())){
                    if(!TextUtils.isEmpty(userEt.getText().toString())){
                        deleteLinkBt.setTextColor(getResources().getColor(R.color.white));
                        deleteLinkBt.setClickable(true);
                    }else{
                        deleteLinkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        deleteLinkBt.setClickable(false);
                    }
                }else{
                    deleteLinkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    deleteLinkBt.setClickable(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        userEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon shows only while the phone field has focus and holds non-blank
                // text; losing focus always hides it.
                if(hasFocus){
                    if(!TextUtils.isEmpty(userEt.getText().toString().trim())){
                        userShanchuRel.setVisibility(View.VISIBLE);
                    }else{
                        userShanchuRel.setVisibility(View.INVISIBLE);
                    }
                }else{
                    userShanchuRel.setVisibility(View.INVISIBLE);
                }
            }
        });

    }
    public void goBack(View v){
        finish();
    }

    /**
     * 获取用户输入的验证码
     */
    private void getVerificationCode() {
        // Checks run in order: an empty number shows an input prompt, then a number failing the
        // mobile format check shows the phone error dialog. In either case no request is sent.
        userString = userEt.getText().toString().trim();
        if(TextUtils.isEmpty(userString)){
            DialogUtils.showAlertDialog(this, getResources().getString(R.string.input_phone_first));
            return;
        }
        if(!MobileActionUtils.isMobileNumber(userString)){
            showPhoneErrorDialog();
            return;
        }
        // The send runs on a new thread so the network call stays off the UI thread, and its
        // result comes back through mHandler. The 4 is passed as given.
        SendVerifyCodeMessageTask sendVerifyCodeMessageTask = new SendVerifyCodeMessageTask(userString, mHandler, 4);
        Thread t = new Thread(sendVerifyCodeMessageTask);
        t.start();

        showKProgressHUDDialog();
        // The countdown starts as soon as the request is sent, not when it succeeds, so a failed
        // request still locks the button for 60 seconds. Sending the first tick with no delay
        // makes the label read 59s at once.
        countdown=60;
        mHandler.sendEmptyMessage(MSG_COUNT_DOWN);
        getVerificationCodeTv.setClickable(false);
    }

    /**
     * 申请验证码所需要的权限
     */
    private void initSmsPermission() {
        // When runtime checks apply, a code is requested directly only if neither RECEIVE_SMS nor
        // READ_SMS is denied. Otherwise both are requested together; a granted result proceeds
        // with the request, and anything else shows a toast asking for SMS permission.
        if (PermissionsUtils.shouldRequestPermissions()) {
            if (PermissionsUtils.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_DENIED &&
                    PermissionsUtils.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_DENIED) {
                getVerificationCode();
            } else {
                RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext())
                        .request(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (!granted) {
                                    T.showLong(DeleteLinkPhoneActivity.this, getResources().getString(R.string.allow_sms_permission));
                                } else {
                                    getVerificationCode();
                                }
                            }
                        });
            }
        } else {
            getVerificationCode();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
//          删除挂机电话号码
            case R.id.delete_link_bt:
                // Both fields are re-read and trimmed at click time rather than taken from the
                // watchers' state. Checks run as empty phone, empty code, then phone format,
                // stopping at the first that fails.
                userString = userEt.getText().toString().trim();
                verificationCodeString = verificationCodeEt.getText().toString().trim();
                if (TextUtils.isEmpty(userString)) {
                    DialogUtils.showAlertDialog(this, getResources().getString(R.string.input_phone_first));
                    return;
                }
                if (TextUtils.isEmpty(verificationCodeString)) {
                    DialogUtils.showAlertDialog(this, getResources().getString(R.string.invalid_verification));
                    return;
                }
                if (!MobileActionUtils.isMobileNumber(userString)) {
                    showPhoneErrorDialog();
                    return;
                }
                // The delete runs on its own thread. The progress dialog stays up until mHandler
                // receives one of the delete result codes.
                DeleteLinkPhoneTask deleteLinkPhoneTask = new DeleteLinkPhoneTask(this, mHandler, verificationCodeString, userString);
                Thread t = new Thread(deleteLinkPhoneTask);
                t.start();
                showKProgressHUDDialog();
                break;
//          获取验证码
            case R.id.get_verification_code_tv:
                initSmsPermission();
                break;
            case R.id.user_shanchu_rel:
                // Clearing the field also fires the phone watcher, which disables both action
                // buttons.
                if(!TextUtils.isEmpty(userEt.getText().toString())){
                    userEt.setText("");
                    userShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
  //          进入界面1分钟
                case MSG_COUNT_DOWN:
                    // Each tick decrements first. Starting from 60, the label shows 59s, then 58s
                    // a second later, down to 1s; the tick that reaches 0 restores the label,
                    // clickability and colour, and schedules nothing more.
                    countdown--;
                    if (countdown > 0) {
                        getVerificationCodeTv.setText(countdown + "s");
                        // Removing before rescheduling keeps at most one tick queued, so a second
                        // send cannot start a parallel chain that would count down twice as fast.
                        mHandler.removeMessages(MSG_COUNT_DOWN);
                        mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                    } else if (countdown == 0) {
                        getVerificationCodeTv.setText(getResources().getString(R.string.get_verification_code));
                        getVerificationCodeTv.setClickable(true);
                        getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
                    }
                    break;
//              获取验证码成功
                case MSG_GET_VERIFY_CODE_SUCCESS:
                    dismissKProgressHUD();
                    break;
//              获取验证码失败
                case MSG_GET_VERIFY_CODE_FAILED:
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                    T.showShort(DeleteLinkPhoneActivity.this, (String) msg.obj);
                    }
                    break;
//              删除挂机电话号码成功
                case MSG_DELETE_LINK_PHONE_SUCCESS:
                    // Only a successful delete closes the screen. Every other outcome leaves the
                    // user on the form to retry.
                    dismissKProgressHUD();
                    finish();
                    break;
//              删除挂机电话号码失败
                case MSG_DELETE_LINK_PHONE_FAILED:
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                    T.showShort(DeleteLinkPhoneActivity.this, (String) msg.obj);
                    }
                    break;
//              删除挂机电话号码异常
                case MSG_DELETE_LINK_PHONE_NET_ERROR:
                // Network errors from both tasks share one branch and a generic message, since no
                // server text comes with them.
                case MSG_GET_VERIFY_CODE_NET_ERROR:
                    dismissKProgressHUD();
                T.showShort(DeleteLinkPhoneActivity.this, getResources().getString(R.string.net_error));
                    break;
                default:
                    break;
            }
        }
    };
}
