/*
 * Runs the screen that links a phone number to the account: the user types a phone number, a
 * password and an SMS verification code, and each field's text watcher decides whether the code
 * and link buttons can be clicked. Requesting a code checks SMS permissions, starts a send task on
 * a new thread and drives a 60-second countdown through mHandler. The link button starts a bind
 * task the same way. Both tasks get mHandler, so their outcomes arrive as messages on it. On a
 * link success, the tag and macAddress read from the launching intent decide which screen opens
 * next before this one finishes.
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
import com.pelralia.iotree.engine.BandPhoneTask;
import com.pelralia.iotree.engine.SendVerifyCodeMessageTask;
import com.pelralia.iotree.receiver.SMSBroadcastReceiver;
import com.pelralia.iotree.utils.DialogUtils;
import com.pelralia.iotree.utils.MobileActionUtils;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

/************************************************
 *  ui to link phone
 *
 ************************************************/

public class LinkPhoneActivity extends BaseActivity {

    /**
     * Message codes that mHandler handles; they are public so code outside this class can post
     * them to the handler it is given.
     */
    public static final int MSG_GET_VERIFY_CODE_SUCCESS = 4370;
    public static final int MSG_GET_VERIFY_CODE_FAILED = 4371;
    public static final int MSG_LINK_PHONE_SUCCESS = 4372;
    public static final int MSG_LINK_PHONE_FAILED = 4373;
    public static final int MSG_LINK_PHONE_NET_ERROR = 4374;
    public static final int MSG_GET_VERIFY_CODE_NET_ERROR = 4375;

    /**
     * Private tick code for the countdown, kept apart from the public result codes.
     */
    private static final int MSG_COUNT_DOWN = 4369;
    private static final String TAG = "LinkPhoneActivity";

    private EditText userEt;
    private EditText passEt;
    private Button linkBt;

    private RelativeLayout userShanchuRel, passwordShanchuRel;
    private RelativeLayout sureRel;
    private EditText verificationCodeEt;
    private RelativeLayout getVerificationCodeRel;
    private TextView getVerificationCodeTv;
    private RelativeLayout passLengthSureRel;

    /**
     * Seconds left before a new code may be requested. getVerificationCode sets it to 60, and each
     * MSG_COUNT_DOWN tick lowers it by one before it is shown.
     */
    private int countdown;
    private String userString, passString;
    /**
     * Read from the intent, with 0 when the extra is absent. 1 and 2 pick the next screen after
     * linking; any other value just finishes.
     */
    private int tag;

    private SMSBroadcastReceiver mSMSBroadcastReceiver;
    private String verificationCodeString;
    private String macAddress;//the device mac address passed in the intent

    /**
     * Created as a field, so it is bound to the main looper and every case may touch views. Each
     * result case hides the progress HUD; only the countdown tick leaves it alone.
     */
    private Handler mHandler = new Handler(){//处理返回信息
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_VERIFY_CODE_SUCCESS:
                    dismissKProgressHUD();
                    break;
                case MSG_GET_VERIFY_CODE_FAILED:
                    dismissKProgressHUD();
                    // On failure msg.obj may carry a server message. It must be a String or null,
                    // and a null or empty one shows no toast.
                    if (!TextUtils.isEmpty((String)msg.obj)) {
                        T.showShort(LinkPhoneActivity.this, (String)msg.obj);
                    }
                    break;
                case MSG_LINK_PHONE_SUCCESS:
                    dismissKProgressHUD();
                    // tag 1 opens the device share screen with the MAC address, and tag 2 opens
                    // the screen for applying to a share from another user.
                    if(tag == 1){
                        Intent intent = new Intent(LinkPhoneActivity.this, DeviceCommonShareActivity.class);
                        // Sends an empty string instead of null when no MAC address came with the
                        // intent.
                        intent.putExtra("macAddress", !TextUtils.isEmpty(macAddress) ? macAddress : "");
                        startActivity(intent);
                    }else if(tag == 2){
                        Intent intent = new Intent(LinkPhoneActivity.this, ApplyCommonShareFromOtherActivity.class);
                        startActivity(intent);
                    }
                    // Closes this screen after any success, whether or not another screen was
                    // started.
                    finish();
                    break;

                case MSG_LINK_PHONE_FAILED:
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String)msg.obj)) {
                        T.showShort(LinkPhoneActivity.this, (String)msg.obj);
                    }
                    break;

                case MSG_LINK_PHONE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(LinkPhoneActivity.this, getResources().getString(R.string.net_error));
                    break;

                case MSG_GET_VERIFY_CODE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(LinkPhoneActivity.this, getResources().getString(R.string.net_error));
                    break;

                // Example: countdown 60 and an immediate tick show "59s". Ticks then follow a
                // second apart, so the label reaches "1s" and the next tick, about 59 seconds
                // after the first, brings it to 0 and restores the original text.
                case MSG_COUNT_DOWN:
                    countdown --;
                    if(countdown>0){
                        getVerificationCodeTv.setText( countdown + "s");
                        // Removing pending ticks before queueing the next one keeps at most one
                        // tick queued. Without it, a second code request during a countdown would
                        // make the timer run at double speed.
                        mHandler.removeMessages(MSG_COUNT_DOWN);
                        mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                    }else if(countdown == 0){
                        getVerificationCodeTv.setText( getResources().getString(R.string.get_verification_code));
                        getVerificationCodeTv.setClickable(true);
                        getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
                    }
                    break;
            }
        }
    };

    /**
     * on create
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so its views can already be found while
        // super.onCreate runs.
        setContentView(R.layout.activity_link_phone);
        super.onCreate(savedInstanceState);
        initSMSBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued tick so the handler does not update the label after the activity is
        // destroyed.
        mHandler.removeMessages(MSG_COUNT_DOWN);
    }

    /**
     * init view
     */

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

        // The code button starts disabled and greyed. The phone field's watcher enables it once a
        // number is typed.
        getVerificationCodeTv.setClickable(false);
        getVerificationCodeTv.setTextColor(getResources().getColor(R.color.small_gray));

        topTitle.setText(getResources().getString(R.string.link_phone));

        Intent intent = getIntent();
        if(intent!=null){
            // The tag defaults to 0 and macAddress stays null when these extras are missing.
            tag = intent.getIntExtra("tag",0);
            macAddress = intent.getStringExtra("macAddress");
        }
    }

    /**
     * init sms broadcast receiver
     */

    private void initSMSBroadcastReceiver(){
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();
        // When a message is delivered, it fills the code field and stops the countdown. It also
        // restores the button exactly as the tick does at zero.
        mSMSBroadcastReceiver.setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
            @Override
            public void onReceived(String message) {
                verificationCodeEt.setText(message);
                mHandler.removeMessages(MSG_COUNT_DOWN);
                getVerificationCodeTv.setText( getResources().getString(R.string.get_verification_code));
                getVerificationCodeTv.setClickable(true);
                getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
            }
        });
    }

    /**
     * set on click listener
     */

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        // The clear icons are hidden until their field gets text, and both buttons stay disabled
        // until the watchers below enable them.
        userShanchuRel.setVisibility(View.INVISIBLE);
        passwordShanchuRel.setVisibility(View.INVISIBLE);
        linkBt.setOnClickListener(this);
        getVerificationCodeTv.setOnClickListener(this);
        userShanchuRel.setOnClickListener(this);
        passwordShanchuRel.setOnClickListener(this);
        getVerificationCodeTv.setOnClickListener(this);
        linkBt.setClickable(false);
        getVerificationCodeTv.setClickable(false);

        userEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The code button is enabled only when no countdown tick is pending, so typing
                // during a countdown cannot re-enable it. The other two fields are checked
                // untrimmed here. A whitespace-only password therefore enables the link button,
                // but onClick trims it and rejects it.
                if (!TextUtils.isEmpty(userEt.getText().toString().trim())) {
                    userShanchuRel.setVisibility(View.VISIBLE);
                    getVerificationCodeTv.setClickable(!mHandler.hasMessages(MSG_COUNT_DOWN));
                    getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
                    if(!TextUtils.isEmpty(passEt.getText().toString()) &&!TextUtils.isEmpty(verificationCodeEt.getText().toString())){
                        linkBt.setTextColor(getResources().getColor(R.color.white));
                        linkBt.setClickable(true);
                    }else {
                        linkBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
                        linkBt.setClickable(false);
                    }

                } else {
                    userShanchuRel.setVisibility(View.INVISIBLE);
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

        passEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The link button is enabled only when all three fields have text, which is the
                // same rule the other two watchers apply from their own field.
                if (!TextUtils.isEmpty(passEt.getText().toString().trim())) {
                    passwordShanchuRel.setVisibility(View.VISIBLE);
                    getVerificationCodeTv.setClickable(!mHandler.hasMessages(MSG_COUNT_DOWN));
                    if(!TextUtils.isEmpty(userEt.getText().toString()) && !TextUtils.isEmpty(verificationCodeEt.getText().toString())){
                        linkBt.setTextColor(getResources().getColor(R.color.white));
                        linkBt.setClickable(true);
                    }else {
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

                // Whitespace alone does not count as a code here.
                if (!TextUtils.isEmpty(verificationCodeEt.getText().toString().trim())) {
                    if(!TextUtils.isEmpty(userEt.getText().toString()) &&!TextUtils.isEmpty(passEt.getText().toString())){
                        linkBt.setTextColor(getResources().getColor(R.color.white));
                        linkBt.setClickable(true);
                    }else {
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

        // Only the focused field can show its clear icon. Moving focus away hides both icons.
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
                } else {
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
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
                } else {
                    userShanchuRel.setVisibility(View.INVISIBLE);
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                }
            }

        });
    }


    /**
     * do the actual work to get verification code
     */

    private void getVerificationCode(){
        // Validation runs in order: an empty number shows an alert, then a number that fails the
        // mobile-number check shows the phone error dialog. Either failure returns before any
        // request is sent or the countdown starts.
        userString = userEt.getText().toString().trim();

        if (TextUtils.isEmpty(userString)) {//如果账号为空
            DialogUtils.showAlertDialog(LinkPhoneActivity.this, getResources().getString(R.string.input_phone_first));
            return;
        }

        if (!MobileActionUtils.isMobileNumber(userString)) {
            showPhoneErrorDialog();
            return;
        }

        // The task runs on its own thread and reports back through mHandler, which closes the HUD
        // shown just below.
        SendVerifyCodeMessageTask mSendVerifyCodeMessageTask = new SendVerifyCodeMessageTask(userString, mHandler, 3);
        new Thread(mSendVerifyCodeMessageTask).start();
        showKProgressHUDDialog();
        // The first tick is sent without delay, so the label switches to "59s" at once.
        countdown = 60;
        mHandler.sendEmptyMessage(MSG_COUNT_DOWN);
        getVerificationCodeTv.setClickable(false);
    }

    /**
     * init sms permission
     */

    private void initSmsPermission(){
        // A permission request happens only when runtime permissions apply and at least one of the
        // two SMS permissions is denied. Otherwise the code is requested straight away.
        if(PermissionsUtils.shouldRequestPermissions()){
            if(PermissionsUtils.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED
                    || PermissionsUtils.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED){
                // RxPermissions emits true only when every requested permission is granted. A
                // refusal shows a long toast and sends no code.
                RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext())
                        .request(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (!granted) {
                                    T.showLong(LinkPhoneActivity.this, getResources().getString(R.string.allow_sms_permission));
                                } else {
                                    getVerificationCode();
                                }
                            }});
            }else {
                getVerificationCode();
            }
        }else {
            getVerificationCode();
        }
    }

    /**
     * on click listener
     */

    @Override
    public void onClick(View view) {
        // The code button goes through the permission check first. The other clicks act directly.
        switch (view.getId()) {
            case R.id.get_verification_code_tv:
                initSmsPermission();
                break;

            case R.id.link_bt:
                userString = userEt.getText().toString().trim();
                verificationCodeString = verificationCodeEt.getText().toString().trim();
                passString = passEt.getText().toString().trim();

                // Checks run in this order: empty phone, empty code, empty password, phone format,
                // then password length. The first failure shows its dialog and stops.
                if (TextUtils.isEmpty(userString)) {//如果账号为空
                    DialogUtils.showAlertDialog(LinkPhoneActivity.this, getResources().getString(R.string.input_phone_first));
                    return;
                }

                if(TextUtils.isEmpty(verificationCodeString)){
                    DialogUtils.showAlertDialog(LinkPhoneActivity.this, getResources().getString(R.string.invalid_verification));
                    return;
                }

                if(TextUtils.isEmpty(passString)){
                    DialogUtils.showAlertDialog(LinkPhoneActivity.this, getResources().getString(R.string.invalid_password));
                    return;
                }

                if (!MobileActionUtils.isMobileNumber(userString)) {
                    showPhoneErrorDialog();
                    return;
                }

                // The bounds are inclusive. A 6- or 20-character password passes, while "abc12" (5
                // characters) or a 21-character one shows the length error.
                if (passString.length()<6 || passString.length() >20) {
                    showPassLengthErrorDialog();
                    return;
                }

                // The bind task gets the trimmed code, password and phone. Its result comes back
                // to mHandler, which closes the HUD and either reports the failure or moves on.
                BandPhoneTask mBandPhoneTask = new BandPhoneTask(LinkPhoneActivity.this, mHandler,
                        verificationCodeString, passString, userString);
                new Thread(mBandPhoneTask).start();
                showKProgressHUDDialog();
                break;

            case R.id.user_shanchu_rel:
                if (!TextUtils.isEmpty(userEt.getText().toString())) {
                    // Setting the text to empty also fires this field's text watcher, which
                    // disables the code and link buttons.
                    userEt.setText("");
                    userShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.password_shanchu_rel:
                if (!TextUtils.isEmpty(passEt.getText().toString())) {
                    // As with the phone field, clearing the password fires its watcher, which
                    // disables the link button.
                    passEt.setText("");
                    passwordShanchuRel.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }


    /**
     * on key down
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the screen directly and consumes the key. Every other key goes to the
            // default handling.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * on back
     */

    public void goBack(View view) {
        // Public and taking a View, so it can be bound as an onClick handler from a layout. It
        // just closes the screen.
        finish();
    }
}
