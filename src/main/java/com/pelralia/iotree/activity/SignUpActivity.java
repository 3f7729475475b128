/*
 * Runs the sign-up screen: an account field, two password fields, a verification-code link with a
 * 60-second countdown, and a sign-up button. Text watchers and focus listeners keep the clear
 * icons, and the clickable state and color of both buttons, in step with which fields hold text.
 * Clicks arrive in onClick, and network work runs on new threads built from
 * SendVerifyCodeMessageTask and SignUpTask, each given mHandler. mHandler reacts to the result
 * codes declared here by dismissing the progress HUD and showing a toast or finishing. The
 * countdown is a chain of delayed MSG_COUNT_DOWN messages that stops at zero, when the SMS
 * listener fires, or in onDestroy.
 */
package com.pelralia.iotree.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.engine.SendVerifyCodeMessageTask;
import com.pelralia.iotree.engine.SignUpTask;
import com.pelralia.iotree.receiver.SMSBroadcastReceiver;
import com.pelralia.iotree.utils.DialogUtils;
import com.pelralia.iotree.utils.ErrorCodeUtil;
import com.pelralia.iotree.utils.MobileActionUtils;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

/**
 * 注册界面
 */
public class SignUpActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SignUpActivity";
    //用户输入框
    private EditText userEt;
    //用户密码
    private EditText passEt;
    //确认密码
    private EditText confirmPassEt;
    //注册按钮
    private Button signupBt;
    //账号登录
    private TextView accountLoginTv;
    //确认手机号发送验证码
    private TextView getVerificationCodeTv;
    //查看用户协议
    private TextView userAgreeSignupItemsTv;
    //清除图标的视图/手机号
    private RelativeLayout userShanchuRel;
    //清除图标的视图/密码
    private RelativeLayout passwordShanchuRel;
    //清除图标的视图/确认密码
    private RelativeLayout confirmPasswordShanchuRel;
    //获取用户输入的手机号
    private String userString;
    //获取用户输入的密码
    private String passString;
    //获取确认密码
    private String confirmPassString;
    // 进度控制
    private KProgressHUD mPb;
    //获取验证码的视图
    private RelativeLayout getVerificationCodeRel;
    //手机号错误的弹框
    private Dialog phoneErrorDialog;
    //确定按钮/手机号错误提示框的确定按钮
    private RelativeLayout sureRel;
    //短信广播接收者
    private SMSBroadcastReceiver mSMSBroadcastReceiver;
    //密码长度错误的弹框
    private Dialog passwordLengthErrorDialog;
    //确定按钮/密码长度错误提示框的确定按钮
    private RelativeLayout passLengthSureRel;

    //获取验证码成功
    public static final int MSG_GET_VERIFY_CODE_SUCCESS = 0x1114;
    //获取验证码60s倒计时消息
    private static final int MSG_COUNT_DOWN = 0x1111;
    //注册成功
    public static final int MSG_SIGN_SUCCESS = 0x1112;
    //注册失败
    public static final int MSG_SIGN_FAILED = 0x1113;
    //点击获取验证码获取失败
    public static final int MSG_GET_VERIFY_CODE_FAILED = 0x1115;
    //网络异常的消息
    public static final int MSG_GET_VERIFY_CODE_NET_ERROR = 0x1116;
    /**
     * Shares its handler branch with MSG_GET_VERIFY_CODE_NET_ERROR, so both network failures close
     * the HUD and show the same net_error toast.
     */
    public static final int MSG_SIGN_NET_ERROR = 0x1117;

    /**
     * Seconds left on the code link. getVerificationCode sets it to 60 and each MSG_COUNT_DOWN
     * tick lowers it by one, so it only means something while a tick is pending.
     */
    private int countdown;
    //数据后台请求和页面的更新的Handler
    private Handler mHandler = new Handler() {

        // The Handler is built in a field initializer with no Looper argument, so it binds to the
        // main thread's looper. Every branch below therefore runs on the UI thread, which is why
        // worker threads can be given mHandler and these branches can still touch views.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //点击获取验证码执行倒计时60s的方法
                case MSG_COUNT_DOWN:
                    // Trace: the first tick is sent at once with countdown 60, so it shows "59s".
                    // The 59th tick, about 58 seconds later, brings it to 0 and restores the link.
                    countdown--;
                    if (countdown > 0) {
                        getVerificationCodeTv.setText(countdown + "s");
                        // Removing pending ticks before scheduling the next one keeps at most one
                        // tick queued, so two starts in a row cannot make the countdown run twice
                        // as fast.
                        mHandler.removeMessages(MSG_COUNT_DOWN);
                        mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                    } else if (countdown == 0) {
                        // Reached only when countdown hits exactly 0. The link text, clickability
                        // and color are restored and no new tick is scheduled, which ends the
                        // chain.
                        getVerificationCodeTv.setText(getResources().getString(R.string.get_verification_code));
                        getVerificationCodeTv.setClickable(true);
                        getVerificationCodeTv.setTextColor(getResources().getColor(R.color.white));
                    }
                    break;
                //获取验证码是失败的回调方法
                case MSG_GET_VERIFY_CODE_FAILED:
                    dismissKProgressHUD();
                    // msg.obj is read as a String. A null or empty one gives no toast, but the HUD
                    // is still dismissed above.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(SignUpActivity.this, (String) msg.obj);
                    }
                    break;
                //获取验证码成功的回调方法
                case MSG_GET_VERIFY_CODE_SUCCESS:
                    dismissKProgressHUD();
                    break;
                //注册成功
                case MSG_SIGN_SUCCESS:
                    //返回到登录界面
                    dismissKProgressHUD();
                    // Closing this activity returns to whatever screen started it.
                    finish();
                    break;
                //注册失败
                case MSG_SIGN_FAILED:
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        // msg.obj must be a numeric error-code string here, because
                        // Integer.valueOf parses it before ErrorCodeUtil turns the code into
                        // display text.
                        T.showShort(SignUpActivity.this, ErrorCodeUtil.ErrorString(SignUpActivity.this, Integer.valueOf((String) msg.obj)));
                    }
                    break;
                //注册和获取验证码的网络异常失败的回调方法
                case MSG_SIGN_NET_ERROR:
                // This is a fall-through: both network-error codes share the body below.
                case MSG_GET_VERIFY_CODE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(SignUpActivity.this, getResources().getString(R.string.net_error));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // The order matters. initView must fill the view fields before setOnClickListener and the
        // SMS listener use them.
        initView();
        setOnClickListener();
        initSMSBroadcastReceiver();
    }

    //初始化控件
    private void initView() {
        userEt = (EditText) findViewById(R.id.user_et);
        passEt = (EditText) findViewById(R.id.pass_et);
        confirmPassEt = (EditText) findViewById(R.id.confirm_pass_et);
        signupBt = (Button) findViewById(R.id.signup_bt);
        accountLoginTv = (TextView) findViewById(R.id.account_login_tv);
        getVerificationCodeTv = (TextView) findViewById(R.id.get_verification_code_tv);
        userAgreeSignupItemsTv = (TextView) findViewById(R.id.user_agree_signup_items_tv);
        userShanchuRel = (RelativeLayout) findViewById(R.id.user_shanchu_rel);
        passwordShanchuRel = (RelativeLayout) findViewById(R.id.password_shanchu_rel);
        confirmPasswordShanchuRel = (RelativeLayout) findViewById(R.id.confirm_password_shanchu_rel);
        getVerificationCodeRel = (RelativeLayout) findViewById(R.id.get_verification_code_rel);
        // 不让TextView响应点击事件
        getVerificationCodeTv.setClickable(false);
        getVerificationCodeTv.setTextColor(getResources().getColor(R.color.small_gray));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 初始化短信广播接收者
     */
    private void initSMSBroadcastReceiver() {
        // The listener cuts the countdown short when the receiver reports a message. It drops the
        // pending tick and re-enables the code link at once instead of waiting for zero.
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();
        //设置短信的回调方法
        mSMSBroadcastReceiver.setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
            //短信回调方法
            @Override
            public void onReceived(String message) {
                //收到短信时，移除倒计时的方法，将60s改成获取验证码显示，并加以响应点击事件
                mHandler.removeMessages(MSG_COUNT_DOWN);
                // These are the same three steps as the zero branch in handleMessage, so the link
                // looks identical whichever way the countdown ends.
                getVerificationCodeTv.setText(getResources().getString(R.string.get_verification_code));
                getVerificationCodeTv.setClickable(true);
                getVerificationCodeTv.setTextColor(getResources().getColor(R.color.white));
            }
        });
    }

    //事件监听
    private void setOnClickListener() {

        // 一开始隐藏清除图标
        userShanchuRel.setVisibility(View.INVISIBLE);
        passwordShanchuRel.setVisibility(View.INVISIBLE);

        signupBt.setOnClickListener(this);
        getVerificationCodeTv.setOnClickListener(this);
        accountLoginTv.setOnClickListener(this);
        userShanchuRel.setOnClickListener(this);
        passwordShanchuRel.setOnClickListener(this);
        confirmPasswordShanchuRel.setOnClickListener(this);
        getVerificationCodeTv.setOnClickListener(this);
        userAgreeSignupItemsTv.setOnClickListener(this);

        //一开始将注册按钮和验证码获取的按钮不让点击
        signupBt.setClickable(false);
        // These calls must follow the setOnClickListener calls above, because
        // View.setOnClickListener makes a view clickable. Disabling the buttons earlier, as
        // initView does, would be undone.
        getVerificationCodeTv.setClickable(false);

        userEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //如果手机号有内容，叉按钮可以响应点击事件，并显示按钮
                if (!TextUtils.isEmpty(userEt.getText().toString().trim())) {
                    userShanchuRel.setVisibility(View.VISIBLE);
                    // While a countdown tick is queued, the link stays unclickable even though a
                    // number is present. It is still colored white here.
                    getVerificationCodeTv.setClickable(!mHandler.hasMessages(MSG_COUNT_DOWN));
                    getVerificationCodeTv.setTextColor(getResources().getColor(R.color.white));
                    // The sign-up button is enabled only when all three fields are non-empty. The
                    // other two fields are checked untrimmed, so a field holding only spaces
                    // counts as filled here, even though its own watcher trims.
                    if (!TextUtils.isEmpty(passEt.getText().toString()) && !TextUtils.isEmpty(confirmPassEt.getText().toString())){
                        signupBt.setTextColor(getResources().getColor(R.color.white));
                        signupBt.setClickable(true);
                    }else {
                        signupBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        signupBt.setClickable(false);
                    }

                } else {
                    //否则隐藏叉按钮
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    getVerificationCodeTv.setClickable(false);
                    getVerificationCodeTv.setTextColor(getResources().getColor(R.color.small_gray));
                    signupBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    signupBt.setClickable(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This applies the same all-three-filled rule from the password field. An empty
                // trimmed password always disables the button, whatever the other fields hold.
                if (!TextUtils.isEmpty(passEt.getText().toString().trim())) {
                    passwordShanchuRel.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(userEt.getText().toString()) && !TextUtils.isEmpty(confirmPassEt.getText().toString())){
                        signupBt.setTextColor(getResources().getColor(R.color.white));
                        signupBt.setClickable(true);
                    }else {
                        signupBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        signupBt.setClickable(false);
                    }
                } else {
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                    signupBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    signupBt.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPassEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(confirmPassEt.getText().toString().trim())) {
                    confirmPasswordShanchuRel.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(userEt.getText().toString()) && !TextUtils.isEmpty(passEt.getText().toString())){
                        signupBt.setTextColor(getResources().getColor(R.color.white));
                        signupBt.setClickable(true);
                    }else {
                        signupBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        signupBt.setClickable(false);
                    }
                } else {
                    confirmPasswordShanchuRel.setVisibility(View.INVISIBLE);
                    signupBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                    signupBt.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // At most the focused field's clear icon is shown, and only if its trimmed text is
        // non-empty. Losing focus hides all three, and the other focus listeners below follow the
        // same pattern.
        userEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    if (!TextUtils.isEmpty(userEt.getText().toString().trim())) {
                        userShanchuRel.setVisibility(View.VISIBLE);
                    } else {
                        userShanchuRel.setVisibility(View.INVISIBLE);
                    }
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                    confirmPasswordShanchuRel.setVisibility(View.INVISIBLE);
                } else {
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                    confirmPasswordShanchuRel.setVisibility(View.INVISIBLE);
                }
            }
        });
        passEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(passEt.getText().toString().trim())) {
                        passwordShanchuRel.setVisibility(View.VISIBLE);
                    } else {
                        passwordShanchuRel.setVisibility(View.INVISIBLE);
                    }
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    confirmPasswordShanchuRel.setVisibility(View.INVISIBLE);
                } else {
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                    confirmPasswordShanchuRel.setVisibility(View.INVISIBLE);

                }
            }
        });

        confirmPassEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(confirmPassEt.getText().toString().trim())) {
                        confirmPasswordShanchuRel.setVisibility(View.VISIBLE);
                    } else {
                        confirmPasswordShanchuRel.setVisibility(View.INVISIBLE);
                    }
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    passwordShanchuRel.setVisibility(View.INVISIBLE);

                } else {
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    confirmPasswordShanchuRel.setVisibility(View.INVISIBLE);
                    passwordShanchuRel.setVisibility(View.INVISIBLE);


                }

            }
        });

    }

    /**
     * 点击获取验证码需要执行的操作
     */
    private void getVerificationCode() {
        // The value is stored in the userString field as well, so onClick and this method share
        // the latest trimmed account text.
        userString = userEt.getText().toString().trim();
        if (!TextUtils.isEmpty(userString)) {
            // If the format check fails, the error dialog is shown without the HUD, the task or
            // the countdown starting.
            if (MobileActionUtils.isMobileNumber(userString)) {
                //显示进度条
                showKProgressHUDDialog();
                //发送短信验证SendVerifyCodeMessageTask，返回短信是否发送成功，否则弹出错误的Toast
                SendVerifyCodeMessageTask sendVerifyCodeMessageTask = new SendVerifyCodeMessageTask(userString, mHandler, 1);
                // The task runs on its own thread, with the HUD already showing so the handler's
                // success or failure branch has one to dismiss. The countdown starts right after,
                // without waiting for the task's result.
                new Thread(sendVerifyCodeMessageTask).start();
                //开始60s的倒计时
                countdown = 60;
                //点击验证码成功，执行倒计时的消息
                mHandler.sendEmptyMessage(MSG_COUNT_DOWN);
                //点击成功后就将点击按钮变为不可响应事件
                getVerificationCodeTv.setClickable(false);
            } else {
                showPhoneErrorDialog();
            }
        } else {
            DialogUtils.showAlertDialog(this, getResources().getString(R.string.input_phone_first));
        }

    }

    @Override
    public void onClick(View v) {
        // Each id is handled by exactly one case, and unknown ids fall through the switch with no
        // effect.
        switch (v.getId()) {
            case R.id.account_login_tv:
                //跳转到用户登录界面
                finish();
                break;
            //查看协议界面
            case R.id.user_agree_signup_items_tv:
                startActivity(new Intent(SignUpActivity.this, UserRegistrationAgreementActivity.class));
                break;
            case R.id.get_verification_code_tv:
                // A tap on the code link first goes through the SMS permission check, which calls
                // getVerificationCode only once permission is settled.
                initSmsPermission();
                break;
            case R.id.signup_bt:
                // All three fields are read trimmed and checked in order. Only the first failing
                // check shows its dialog, so an empty account hides any password problem.
                userString = userEt.getText().toString().trim();
                passString = passEt.getText().toString().trim();
                confirmPassString = confirmPassEt.getText().toString().trim();
                if (TextUtils.isEmpty(userString)) {
                    DialogUtils.showAlertDialog(this, getResources().getString(R.string.input_phone_first));
                } else if (TextUtils.isEmpty(passString)) {
                    DialogUtils.showAlertDialog(this, getResources().getString(R.string.invalid_password));
                } else if (TextUtils.isEmpty(confirmPassString)) {
                    DialogUtils.showAlertDialog(this, getResources().getString(R.string.invalid_confirm_password));

                } else {
                    //用户名是邮箱格式时
                    if (MobileActionUtils.isEmail(userString)) {
                        //验证密码长度
                        if (passString.length() < 6 || passString.length() > 20) {
                            // Reached when the trimmed password length falls outside 6 to 20
                            // inclusive. For example, "abc12" (5 characters) or a 21-character
                            // password lands here, while lengths 6 and 20 go on to the match
                            // check.
                            showPassLengthErrorDialog();

                        } else {
                            //验证密码两次是否一样
                            if (passString.equals(confirmPassString)) {
                                //显示进度条
                                showKProgressHUDDialog();
                                //用户名，密码和Handler，Context作为参数传入到请求注册的子线程中
                                SignUpTask signUpTask = new SignUpTask(userString, passString, mHandler, SignUpActivity.this);
                                // SignUpTask receives this Activity as its context along with
                                // mHandler. The HUD is shown first so the handler's sign-up
                                // branches have one to dismiss.
                                new Thread(signUpTask).start();
                            } else {
                                DialogUtils.showAlertDialog(this, getResources().getString(R.string.please_make_the_same_with_two_pass));
                            }
                        }
                    } else {
                        // Reached when MobileActionUtils.isEmail rejects the trimmed account text,
                        // which shows the same dialog as a bad phone number.
                        showPhoneErrorDialog();
                    }
                }
                break;
            case R.id.user_shanchu_rel:
                // setText("") fires that field's TextWatcher, which also disables the sign-up
                // button and, for the account field, the code link.
                if (!TextUtils.isEmpty(userEt.getText().toString())) {
                    userEt.setText("");
                    userShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.password_shanchu_rel:
                if (!TextUtils.isEmpty(passEt.getText().toString())) {
                    passEt.setText("");
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.confirm_password_shanchu_rel:
                if (!TextUtils.isEmpty(confirmPassEt.getText().toString())) {
                    confirmPassEt.setText("");
                    confirmPasswordShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;

            // sure_rel and pass_length_sure_rel live in the dialog layouts, not the activity
            // layout. Their listeners are attached in the two show-dialog methods, which route
            // taps here.
            case R.id.sure_rel:
                dissmissDialog(phoneErrorDialog);
                break;
            case R.id.pass_length_sure_rel:
                dissmissDialog(passwordLengthErrorDialog);
                break;
        }
    }

    // 返回键实现
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen directly and returns true to consume the key, so
        // super.onKeyDown never sees KEYCODE_BACK.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示进度条
     */
    public void showKProgressHUDDialog() {
        // This skips showing a window over an activity that is finishing or destroyed. Each call
        // builds a new HUD and overwrites mPb, so dismissKProgressHUD only reaches the most recent
        // one. setCancellable(true) lets the user close it with back.
        if (!isFinishing() && !isDestroyed()) {
            mPb = KProgressHUD.create(SignUpActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    // 关闭进度条
    public void dismissKProgressHUD() {
        // mPb is null until the first HUD is shown, so this is called from every handler branch
        // without assuming a HUD exists.
        if (mPb != null && mPb.isShowing()) {
            mPb.dismiss();
        }
    }

    //点击获取验证码的权限申请
    private void initSmsPermission() {
            // When PermissionsUtils reports that no runtime request is needed, the code is
            // requested straight away.
            if (!PermissionsUtils.shouldRequestPermissions()) {
                getVerificationCode();
            } else {
                // The comparison is against PERMISSION_DENIED, so any other result counts as held.
                // Both RECEIVE_SMS and READ_SMS must pass for the direct path.
                if (PermissionsUtils.checkSelfPermission(Manifest.permission.RECEIVE_SMS)
                        != PackageManager.PERMISSION_DENIED &&
                        PermissionsUtils.checkSelfPermission(Manifest.permission.READ_SMS) !=
                                PackageManager.PERMISSION_DENIED){
                    //有权限的情况
                    getVerificationCode();
                }else {
                    //需要动态申请权限的情况
                    final RxPermissions rxPermissions
                            = RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext());
                    // With RxPermissions request, the single Boolean is true only when every
                    // requested permission is granted. A refusal of either one shows the long
                    // toast, and no code is requested.
                    rxPermissions.request
                            (Manifest.permission.RECEIVE_SMS,Manifest.permission.READ_SMS)
                            .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean aBoolean) {
                                    if (!aBoolean) {
                                        T.showLong(SignUpActivity.this, getResources()
                                                .getString(R.string.allow_sms_permission));
                                    } else {
                                        //已获得短信权限，接下来获取验证码
                                        getVerificationCode();
                                    }

                                }
                            });
                }
            }

    }
    /**
     * Each call inflates a new dialog and replaces phoneErrorDialog, so the field only tracks the
     * latest one for dismissal in onClick and onDestroy.
     */
    private void showPhoneErrorDialog() {
        // Any exception while building or showing the dialog is caught and ignored, so the dialog
        // may simply not appear.
        try {
            phoneErrorDialog = new Dialog(SignUpActivity.this);
            phoneErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(SignUpActivity.this).inflate(R.layout.phone_error_dialog, null);
            phoneErrorDialog.setContentView(view);
            phoneErrorDialog.setCanceledOnTouchOutside(true);

            Display display = getWindowManager().getDefaultDisplay();
            Window dialogWindow = phoneErrorDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog takes 90% of the display width. On a 1080-pixel-wide display, lp.width
            // becomes (int) 972.0 = 972.
            lp.width = (int) (display.getWidth() * 0.9);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);

            phoneErrorDialog.show();

            // The button is looked up in the inflated dialog view, since it is not part of the
            // activity layout. Its taps reach onClick under sure_rel.
            sureRel = (RelativeLayout) view.findViewById(R.id.sure_rel);
            sureRel.setOnClickListener(SignUpActivity.this);
        } catch (Exception e) {
        }

    }
    /**
     * This mirrors showPhoneErrorDialog with the password-length layout. The new dialog replaces
     * passwordLengthErrorDialog, and exceptions are swallowed the same way.
     */
    private void showPassLengthErrorDialog(){
        try {
            passwordLengthErrorDialog = new Dialog(SignUpActivity.this);
            passwordLengthErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(SignUpActivity.this).inflate(R.layout.pass_length_error_dialog, null);
            passwordLengthErrorDialog.setContentView(view);
            passwordLengthErrorDialog.setCanceledOnTouchOutside(true);

            Display display = getWindowManager().getDefaultDisplay();
            Window dialogWindow = passwordLengthErrorDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (display.getWidth() * 0.9);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);

            passwordLengthErrorDialog.show();

            // Taps on this button reach onClick under pass_length_sure_rel, which dismisses
            // passwordLengthErrorDialog.
            passLengthSureRel = (RelativeLayout) view.findViewById(R.id.pass_length_sure_rel);
            passLengthSureRel.setOnClickListener(SignUpActivity.this);

        }catch (Exception e){

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the pending tick stops the countdown chain, so no handler tick updates
        // getVerificationCodeTv after the activity is destroyed.
        mHandler.removeMessages(MSG_COUNT_DOWN);
        dissmissDialog(phoneErrorDialog);
        dissmissDialog(passwordLengthErrorDialog);
    }
    /**
     * A null or hidden dialog is ignored, so this can be called for dialogs that were never built
     * or were already closed.
     */
    private void dissmissDialog(Dialog dialog){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
