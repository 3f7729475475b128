/*
 * Screen for moving the account to a new phone number: the user types the number, the password and
 * an SMS verification code, asks for a code, then submits. Text watchers on the three fields keep
 * the code link and the submit button enabled only when their inputs allow it. Clicks go through
 * onClick, which checks SMS permissions before a code request and validates every field before
 * starting ReBandPhoneTask on a new thread. Both background tasks are handed mHandler, whose cases
 * dismiss the progress HUD, show errors, run a 60-second countdown on the code link, or return
 * RESULT_OK and finish.
 */
package com.pelralia.iotree.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.engine.ReBandPhoneTask;
import com.pelralia.iotree.engine.SendVerifyCodeMessageTask;
import com.pelralia.iotree.receiver.SMSBroadcastReceiver;
import com.pelralia.iotree.utils.DialogUtils;
import com.pelralia.iotree.utils.MobileActionUtils;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class ChangeLinkPhoneTwoActivity extends BaseActivity {
    private static final String TAG = "ChangeLinkPhoneTwoActivity";
    //获取验证码成功
    public static final int MSG_GET_VERIFY_CODE_SUCCESS = 0x1112;
    //获取验证码失败
    public static final int MSG_GET_VERIFY_CODE_FAILED = 0x1113;
    //修改成功
    public static final int MSG_RELINK_PHONE_SUCCESS = 0x1114;
    //更换手机失败
    public static final int MSG_RELINK_PHONE_FAILED = 0x1115;
    //更换手机网络错误
    public static final int MSG_RELINK_PHONE_NET_ERROR = 0x1116;
    //获取验证码网络错误
    public static final int MSG_GET_VERIFY_CODE_NET_ERROR = 0x1117;

    /**
     * userEt holds the phone number, which is checked with isMobileNumber before a code request
     * and before submit. passEt holds the password, which must be 6 to 20 characters after
     * trimming when submitted.
     */
    private EditText userEt;
    private EditText passEt;
    private Button linkBt;

    /**
     * These strings are trimmed copies of the fields, refreshed each time a code is requested or
     * the form is submitted.
     */
    private String userString;
    private String passString;
    private TextView getVerificationCodeTv;
    private EditText verificationCodeEt;
    private String verificationCodeString;

    /**
     * userShanchuRel and passwordShanchuRel empty their own field when clicked, and are shown only
     * while that field has text.
     */
    private RelativeLayout userShanchuRel;
    private RelativeLayout passwordShanchuRel;
    private RelativeLayout passLengthSureRel;
    private RelativeLayout getVerificationCodeRel;
    private RelativeLayout sureRel;
    /**
     * countdown holds the seconds left before another code may be requested. getVerificationCode
     * sets it to 60, and each MSG_COUNT_DOWN tick decrements it before showing it.
     */
    private static final int MSG_COUNT_DOWN = 0x1111;
    private int countdown;

    //广播拦截短信验证码
    private SMSBroadcastReceiver mSMSBroadcastReceiver;

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread. So messages posted by the worker threads run here, where views may be changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // On success only the HUD is closed, because the countdown was already started
                // when the request was sent.
                case MSG_GET_VERIFY_CODE_SUCCESS:
                    dismissKProgressHUD();
                    break;
                case MSG_GET_VERIFY_CODE_FAILED:
                    dismissKProgressHUD();
                    // msg.obj is expected to be a String message. A failure without text closes
                    // the HUD silently.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(ChangeLinkPhoneTwoActivity.this, (String) msg.obj);
                    }
                    break;
                case MSG_GET_VERIFY_CODE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(ChangeLinkPhoneTwoActivity.this, getResources().getString(R.string.net_error));
                    break;
                // Trace: countdown 60 gives 59 and shows "59s", then reposts itself after 1000 ms.
                // When the value reaches 0, the label, click state and color are restored.
                // Removing pending ticks before reposting keeps at most one tick queued, so the
                // timer never speeds up. The watchers read hasMessages(MSG_COUNT_DOWN) to tell
                // whether it is running.
                case MSG_COUNT_DOWN:
                    countdown--;
                    if (countdown > 0) {
                        getVerificationCodeTv.setText(countdown + "s");
                        mHandler.removeMessages(MSG_COUNT_DOWN);
                        mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                    } else if (countdown == 0) {
                        getVerificationCodeTv.setText(getResources().getString(R.string.get_verification_code));
                        getVerificationCodeTv.setClickable(true);
                        getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
                    }
                    break;
                // The caller receives RESULT_OK with the boolean extra "changeSuccess" set to
                // true.
                case MSG_RELINK_PHONE_SUCCESS:
                    dismissKProgressHUD();
                    Intent intent = new Intent();
                    intent.putExtra("changeSuccess", true);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case MSG_RELINK_PHONE_FAILED:
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(ChangeLinkPhoneTwoActivity.this, (String) msg.obj);
                    }
                    break;
                case MSG_RELINK_PHONE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(ChangeLinkPhoneTwoActivity.this, getResources().getString(R.string.net_error));
                    break;
                default:
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_link_phone_two);
        super.onCreate(savedInstanceState);
        initSMSBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are dropped so the handler does not update views of a destroyed activity.
        mHandler.removeMessages(MSG_COUNT_DOWN);
    }

    @Override
    protected void initView() {
        super.initView();
        userEt = (EditText) findViewById(R.id.user_et);
        passEt = (EditText) findViewById(R.id.pass_et);
        linkBt = (Button) findViewById(R.id.link_bt);
        getVerificationCodeTv = (TextView) findViewById(R.id.get_verification_code_tv);
        verificationCodeEt = (EditText) findViewById(R.id.verification_code_et);

        userShanchuRel = (RelativeLayout) findViewById(R.id.user_shanchu_rel);
        passwordShanchuRel = (RelativeLayout) findViewById(R.id.password_shanchu_rel);
        getVerificationCodeRel = (RelativeLayout) findViewById(R.id.get_verification_code_rel);
        // The code link starts disabled and gray; the phone watcher enables it once a number is
        // typed.
        getVerificationCodeTv.setClickable(false);
        getVerificationCodeTv.setTextColor(getResources().getColor(R.color.small_gray));

        topTitle.setText(getResources().getString(R.string.change_link));

    }

    /**
     * 拦截短信
     */
    private void initSMSBroadcastReceiver() {
        // When the listener fires, the received text is placed in the code field. The countdown is
        // cancelled so the code link is usable again right away; cancelling also stops countdown
        // from reaching 0, so the restore branch in the handler is skipped.
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();
        mSMSBroadcastReceiver
                .setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
                    @Override
                    public void onReceived(String message) {
                        verificationCodeEt.setText(message);
                        mHandler.removeMessages(MSG_COUNT_DOWN);
                        getVerificationCodeTv.setText(getResources().getString(R.string.get_verification_code));
                        getVerificationCodeTv.setClickable(true);
                        getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
                    }
                });
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        // Initial state: both clear buttons are hidden, and the submit button and code link are
        // disabled until the watchers re-enable them.
        userShanchuRel.setVisibility(View.INVISIBLE);
        passwordShanchuRel.setVisibility(View.INVISIBLE);
        linkBt.setOnClickListener(this);
        getVerificationCodeTv.setOnClickListener(this);
        userShanchuRel.setOnClickListener(this);
        passwordShanchuRel.setOnClickListener(this);
        getVerificationCodeTv.setOnClickListener(this);
        linkBt.setClickable(false);
        getVerificationCodeTv.setClickable(false);
        //手机输入
        userEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-blank phone enables the code link unless a countdown tick is pending.
                // Submit is enabled only when the password and code are also non-empty; those two
                // are not trimmed here, so spaces alone count as input.
                if (!TextUtils.isEmpty(userEt.getText().toString().trim())) {
                    userShanchuRel.setVisibility(View.VISIBLE);
                    getVerificationCodeTv.setClickable(!mHandler.hasMessages(MSG_COUNT_DOWN));
                    getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
                    if (!TextUtils.isEmpty(passEt.getText().toString()) && !TextUtils.isEmpty(verificationCodeEt.getText().toString())) {
                        linkBt.setTextColor(getResources().getColor(R.color.white));
                        linkBt.setClickable(true);
                    } else {
                        linkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        linkBt.setClickable(false);
                    }

                } else {
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    // Clearing the phone always disables both the code link and submit, even
                    // during a countdown.
                    getVerificationCodeTv.setClickable(false);
                    getVerificationCodeTv.setTextColor(getResources().getColor(R.color.small_gray));
                    linkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    linkBt.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //密码输入
        passEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing a password recomputes the code link's click state from the phone field
                // and the countdown, but leaves its color unchanged.
                if (!TextUtils.isEmpty(passEt.getText().toString().trim())) {
                    passwordShanchuRel.setVisibility(View.VISIBLE);
                    getVerificationCodeTv.setClickable(!TextUtils.isEmpty(userEt.getText().toString().trim())
                            && !mHandler.hasMessages(MSG_COUNT_DOWN));
                    // Submit needs all three fields filled. Each of the three watchers repeats
                    // this rule, so the state is correct whichever field changed last.
                    if (!TextUtils.isEmpty(userEt.getText().toString()) && !TextUtils.isEmpty(verificationCodeEt.getText().toString())) {
                        linkBt.setTextColor(getResources().getColor(R.color.white));
                        linkBt.setClickable(true);
                    } else {
                        linkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        linkBt.setClickable(false);
                    }
                } else {
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                    linkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    linkBt.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        verificationCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit is enabled only if the code is non-blank and the phone and password
                // fields are non-empty.
                if (!TextUtils.isEmpty(verificationCodeEt.getText().toString().trim())) {
                    if (!TextUtils.isEmpty(userEt.getText().toString()) && !TextUtils.isEmpty(passEt.getText().toString())) {
                        linkBt.setTextColor(getResources().getColor(R.color.white));
                        linkBt.setClickable(true);
                    } else {
                        linkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        linkBt.setClickable(false);
                    }
                } else {
                    linkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    linkBt.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        userEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the focused field may show its clear button, and only when it holds
                // non-blank text. Losing focus hides both buttons.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(userEt.getText().toString().trim())) {
                        userShanchuRel.setVisibility(View.VISIBLE);
                    } else {
                        userShanchuRel.setVisibility(View.INVISIBLE);
                    }
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                } else {
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                }
            }
        });
        passEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Mirror of the phone field's focus rule, applied to the password field.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(passEt.getText().toString().trim())) {
                        passwordShanchuRel.setVisibility(View.VISIBLE);
                    } else {
                        passwordShanchuRel.setVisibility(View.INVISIBLE);
                    }
                    userShanchuRel.setVisibility(View.INVISIBLE);
                } else {
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * 获取验证码
     */
    private void getVerificationCode() {
        // An empty phone shows an alert, and a malformed one shows the phone error dialog. Either
        // way no request is sent and no countdown starts.
        userString = userEt.getText().toString().trim();
        if (TextUtils.isEmpty(userString)) {
            //提示输入手机号
            DialogUtils.showAlertDialog(this, getResources().getString(R.string.input_phone_first));
            return;
        }
        if (!MobileActionUtils.isMobileNumber(userString)) {
            showPhoneErrorDialog();
            return;
        }

        // The task runs on its own thread and reports through mHandler. The HUD is shown after
        // start, which still works: the task's reply is queued on the main looper and handled only
        // after this method returns.
        SendVerifyCodeMessageTask sendVerifyCodeMessageTask = new SendVerifyCodeMessageTask(userString, mHandler, 5);
        Thread thread = new Thread(sendVerifyCodeMessageTask);
        thread.start();
        showKProgressHUDDialog();
        // The countdown starts as soon as the request is sent, whatever its result, and the link
        // stays disabled until it ends or an SMS arrives.
        countdown = 60;
        // The first tick is sent without delay, so the label changes to "59s" at once.
        mHandler.sendEmptyMessage(MSG_COUNT_DOWN);
        getVerificationCodeTv.setClickable(false);


    }


    /**
     * 检查短信权限
     */
    private void initSmsPermission() {
        // When runtime permissions apply and RECEIVE_SMS or READ_SMS is denied, both are requested
        // together. A code is requested only if they are granted; a refusal shows a toast and
        // sends no code. With both already granted, or no runtime check needed, the code is
        // requested directly.
        if (PermissionsUtils.shouldRequestPermissions()) {
            int receiveSmsState;
            int readSmsState;
            receiveSmsState = PermissionsUtils.checkSelfPermission(Manifest.permission.RECEIVE_SMS);
            readSmsState = PermissionsUtils.checkSelfPermission(Manifest.permission.READ_SMS);
            if (receiveSmsState == PackageManager.PERMISSION_DENIED || readSmsState == PackageManager.PERMISSION_DENIED) {
                RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext())
                        .request(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (granted) {
                                    //获取验证码
                                    getVerificationCode();
                                } else {
                                    //提示开启短信权限
                                    T.showLong(ChangeLinkPhoneTwoActivity.this, getResources().getString(R.string.allow_sms_permission));
                                }
                            }
                        });
            } else {
                getVerificationCode();
            }
        } else {
            getVerificationCode();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the password and hides its clear button; clicking on an empty field does
            // nothing.
            case R.id.password_shanchu_rel:
                if (!TextUtils.isEmpty(passEt.getText().toString())) {
                    passEt.setText("");
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.get_verification_code_tv:
                initSmsPermission();

                break;
            case R.id.link_bt:
                // Checks run in order: phone empty, code empty, password empty, phone format, then
                // password length. The first failure shows a dialog and stops. For example, a
                // 5-character password passes the first four checks and is rejected by the length
                // check, while 20 characters is accepted.
                userString = userEt.getText().toString().trim();
                verificationCodeString = verificationCodeEt.getText().toString().trim();
                passString = passEt.getText().toString().trim();
                if (TextUtils.isEmpty(userString)) {
                    //输入非法
                    DialogUtils.showAlertDialog(this, getResources().getString(R.string.input_phone_first));
                    return;
                }
                if (TextUtils.isEmpty(verificationCodeString)) {
                    //输入非法
                    DialogUtils.showAlertDialog(this, getResources().getString(R.string.invalid_verification));
                    return;
                }
                if (TextUtils.isEmpty(passString)) {
                    //提示输入密码
                    DialogUtils.showAlertDialog(this, getResources().getString(R.string.invalid_password));
                    return;
                }
                if (!MobileActionUtils.isMobileNumber(userString)) {
                    //提示手机号错误
                    showPhoneErrorDialog();
                    return;
                }
                if (passString.length() < 6 || passString.length() > 20) {
                    //密码长度错误
                    showPassLengthErrorDialog();
                    return;
                }

                // Rebinding runs off the main thread. The HUD stays up until mHandler receives
                // success, failure or a network error, and success finishes the activity.
                ReBandPhoneTask reBandPhoneTask = new ReBandPhoneTask(this, mHandler, verificationCodeString, passString, userString);
                Thread thread = new Thread(reBandPhoneTask);
                thread.start();
                showKProgressHUDDialog();
                break;
            case R.id.user_shanchu_rel:
                // Clears the phone field; its watcher then disables the code link and submit.
                if (!TextUtils.isEmpty(userEt.getText().toString())) {
                    userEt.setText("");
                    userShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                break;
        }
    }


    /**
     * The public View-parameter signature is the one an XML android:onClick handler must have. It
     * finishes without setting a result.
     */
    public void goBack(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity without calling setResult, so the caller gets RESULT_CANCELED
        // and no "changeSuccess" extra. Returning true stops the default handling of the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
