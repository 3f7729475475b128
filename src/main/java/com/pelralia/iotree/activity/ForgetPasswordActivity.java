/*
 * Drives a password-recovery screen: it takes an account entry, validates it and runs network
 * tasks on background threads that report back to one main-thread Handler by message code.
 * Submitting checks the entry as an email address and starts ForgetPassWordTask. On success the
 * handler saves the returned token and shows a dialog naming that address. Requesting a
 * verification code first makes sure SMS permissions are held, then checks the entry as a mobile
 * number, starts SendVerifyCodeMessageTask and runs a once-per-second countdown on the same
 * Handler that keeps the request link disabled, while text and focus listeners keep the clear
 * buttons and submit button in step with the fields.
 */
package com.pelralia.iotree.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.engine.ForgetPassWordTask;
import com.pelralia.iotree.engine.SendVerifyCodeMessageTask;
import com.pelralia.iotree.receiver.SMSBroadcastReceiver;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.DialogUtils;
import com.pelralia.iotree.utils.ErrorCodeUtil;
import com.pelralia.iotree.utils.MobileActionUtils;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class ForgetPasswordActivity extends Activity implements OnClickListener {

	private static final String TAG = "ForgetPasswordActivity";

	private EditText userEt, passEt, verificationCodeEt;
	private Button submitBt;
	private PreferenceStorage ps;
	private TextView getVerificationCodeTv, topTitle;
	/**
	 * Trimmed field values read at the last submit or code request; userString is later formatted
	 * into the success dialog, so its value at submit time is what the user sees.
	 */
	private String userString, passString, verificationCodeString;
	private RelativeLayout userShanchuRel, passwordShanchuRel, sureRel, passLengthSureRel,getVerificationCodeRel;
	private Dialog phoneErrorDialog, passwordLengthErrorDialog, emailSendSuccessDialog;
	/**
	 * Seconds left before a new code may be requested; set to 60 in getVerificationCode and
	 * lowered by one on each MSG_COUNT_DOWN tick.
	 */
	private int countdown;
	/**
	 * Latest progress HUD; each show call creates a new one and replaces this reference, so
	 * dismissKProgressHUD closes only the most recent.
	 */
	private KProgressHUD mPb;
	private SMSBroadcastReceiver mSMSBroadcastReceiver;
	/**
	 * What-codes the background tasks post to mHandler; each has its own case in handleMessage,
	 * except the two network-error codes, which share one.
	 */
	public static final int MSG_GET_VERIFY_CODE_SUCCESS = 0x1112;
	public static final int MSG_GET_VERIFY_CODE_FAILED = 0x1113;
	public static final int MSG_FIND_SUCCESS = 0x1114;
	public static final int MSG_FIND_FAILED = 0x1115;
	public static final int MSG_FIND_NET_ERROR = 0x1116;
	public static final int MSG_GET_VERIFY_CODE_NET_ERROR = 0x1117;
	/**
	 * Private tick code; whether one is queued is what the text watchers check before re-enabling
	 * the code link.
	 */
	private static final int MSG_COUNT_DOWN = 0x1111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		// Created here so the success case can store the token; the handler also recreates it if
		// it is null.
		ps = new PreferenceStorage(this);
		initView();
		setOnClickListener();
	}

	private void initView() {
		userEt = (EditText) findViewById(R.id.user_et);
		passEt = (EditText) findViewById(R.id.pass_et);
		submitBt = (Button) findViewById(R.id.submit_bt);
		getVerificationCodeTv = (TextView) findViewById(R.id.get_verification_code_tv);
		topTitle = (TextView) findViewById(R.id.top_title);
		verificationCodeEt = (EditText) findViewById(R.id.verification_code_et);
		userShanchuRel = (RelativeLayout) findViewById(R.id.user_shanchu_rel);
		passwordShanchuRel = (RelativeLayout) findViewById(R.id.password_shanchu_rel);
		getVerificationCodeRel = (RelativeLayout) findViewById(R.id.get_verification_code_rel);
		// The code link starts disabled and grey until the account field has text.
		getVerificationCodeTv.setClickable(false);
		getVerificationCodeTv.setTextColor(getResources().getColor(R.color.small_gray));
		topTitle.setText(getResources().getString(R.string.forget_password));
	}

	/**
	 * 收到短信验证码后自动填入并结束倒计时
	 */
	private void initSMSBroadcastReceiver() {
		mSMSBroadcastReceiver = new SMSBroadcastReceiver();
		mSMSBroadcastReceiver.setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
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

	private void setOnClickListener() {
		// Clear buttons start hidden; the watchers and focus listeners below show one only for a
		// focused or edited field that has text.
		userShanchuRel.setVisibility(View.INVISIBLE);
		passwordShanchuRel.setVisibility(View.INVISIBLE);
		submitBt.setOnClickListener(this);
		getVerificationCodeTv.setOnClickListener(this);
		userShanchuRel.setOnClickListener(this);
		passwordShanchuRel.setOnClickListener(this);
		getVerificationCodeTv.setOnClickListener(this);
		// Submit and the code link both start inactive; typing into the account field is what
		// first enables them.
		submitBt.setClickable(false);
		getVerificationCodeTv.setClickable(false);
		userEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A non-empty account alone enables submit, while the code link becomes clickable
				// only if no countdown tick is queued, so typing cannot reopen it mid-countdown.
				if (!TextUtils.isEmpty(userEt.getText().toString().trim())) {
					userShanchuRel.setVisibility(View.VISIBLE);
					getVerificationCodeTv.setClickable(!mHandler.hasMessages(MSG_COUNT_DOWN));
					getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
					submitBt.setTextColor(getResources().getColor(R.color.white));
					submitBt.setClickable(true);
				} else {
					userShanchuRel.setVisibility(View.INVISIBLE);
					getVerificationCodeTv.setClickable(false);
					getVerificationCodeTv.setTextColor(getResources().getColor(R.color.small_gray));
					submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
					submitBt.setClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		passEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(passEt.getText().toString().trim())) {
					passwordShanchuRel.setVisibility(View.VISIBLE);
					getVerificationCodeTv.setClickable(!mHandler.hasMessages(MSG_COUNT_DOWN));
					// Password text enables submit only when the account and code fields are
					// filled too; an empty password disables it.
					if (!TextUtils.isEmpty(userEt.getText().toString()) && !TextUtils.isEmpty(verificationCodeEt.getText().toString())) {
						submitBt.setTextColor(getResources().getColor(R.color.white));
						submitBt.setClickable(true);
					} else {
						submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
						submitBt.setClickable(false);
					}
				} else {
					passwordShanchuRel.setVisibility(View.INVISIBLE);
					submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
					submitBt.setClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		verificationCodeEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(verificationCodeEt.getText().toString().trim())) {
					// Mirrors the password watcher: code text enables submit only when account and
					// password are also filled.
					if (!TextUtils.isEmpty(userEt.getText().toString()) && !TextUtils.isEmpty(passEt.getText().toString())) {
						submitBt.setTextColor(getResources().getColor(R.color.white));
						submitBt.setClickable(true);
					} else {
						submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
						submitBt.setClickable(false);
					}
				} else {
					submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
					submitBt.setClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		userEt.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On gaining focus only this field's clear button may show, and only if the field
				// has text; losing focus hides both.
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
		passEt.setOnFocusChangeListener(new OnFocusChangeListener() {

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
	 * Runs on the main thread and is where background task results and countdown ticks reach the
	 * views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_COUNT_DOWN:
					// Trace: getVerificationCode sets 60 and sends a tick at once, so the first
					// tick shows 59s; each later tick a second apart lowers it, until the tick
					// that reaches 0 restores the link text and colour.
					countdown -= 1;
					if (countdown > 0) {
						getVerificationCodeTv.setText(countdown + "s");
						// Dropping any queued tick before rescheduling leaves exactly one
						// follow-up tick pending after each step.
						mHandler.removeMessages(MSG_COUNT_DOWN);
						mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
					} else if (countdown == 0) {
						getVerificationCodeTv.setText(getResources().getString(R.string.get_verification_code));
						getVerificationCodeTv.setClickable(true);
						getVerificationCodeTv.setTextColor(getResources().getColor(R.color.gray_text));
					}
					break;

				//验证码发送成功
				case MSG_GET_VERIFY_CODE_SUCCESS:
					dismissKProgressHUD();
					break;

				//验证码发送失败
				case MSG_GET_VERIFY_CODE_FAILED:
					dismissKProgressHUD();
					// An empty or null reason just closes the HUD without a toast.
					if (!TextUtils.isEmpty((String) msg.obj)) {
						T.showShort(ForgetPasswordActivity.this, (String) msg.obj);
					}
					break;

				//找回密码成功
				case MSG_FIND_SUCCESS:
					if (ps == null) {
						ps = new PreferenceStorage(ForgetPasswordActivity.this);
					}
					// Only a non-empty token replaces the stored one; the success dialog is shown
					// either way.
					if (!TextUtils.isEmpty((String) msg.obj)) {
						ps.setToken((String) msg.obj);
					}
					dismissKProgressHUD();
					showEmailSendSuccessDialog();
					break;

				//找回密码失败
				case MSG_FIND_FAILED:
					dismissKProgressHUD();
					if (!TextUtils.isEmpty((String) msg.obj)) {
						// Here obj is expected to hold a numeric error code as text;
						// Integer.valueOf parses it and ErrorCodeUtil turns it into a message.
						T.showShort(ForgetPasswordActivity.this, ErrorCodeUtil.ErrorString(ForgetPasswordActivity.this, Integer.valueOf((String) msg.obj)));
					}
					break;

				case MSG_FIND_NET_ERROR:
				case MSG_GET_VERIFY_CODE_NET_ERROR:
					dismissKProgressHUD();
					T.showShort(ForgetPasswordActivity.this, getResources().getString(R.string.net_error));
					break;
			}
		}
	};

	/**
	 * Validates the account as a mobile number, then sends the request off the main thread; its
	 * outcome returns to mHandler as a MSG_GET_VERIFY_CODE_* message.
	 */
	private void getVerificationCode() {
		userString = userEt.getText().toString().trim();
		if (TextUtils.isEmpty(userString)) {
			DialogUtils.showAlertDialog(ForgetPasswordActivity.this, getResources().getString(R.string.input_phone_first));
			return;
		} else if (!MobileActionUtils.isMobileNumber(userString)) {
			showPhoneErrorDialog();
			return;
		} else {
			showKProgressHUDDialog();
			SendVerifyCodeMessageTask sendVerifyCodeMessageTask = new SendVerifyCodeMessageTask(userString, mHandler, 2);
			Thread thread = new Thread(sendVerifyCodeMessageTask);
			thread.start();
			// The countdown starts at once, without waiting for the request result, and a failed
			// request does not stop it.
			countdown = 60;
			mHandler.sendEmptyMessage(MSG_COUNT_DOWN);
			getVerificationCodeTv.setClickable(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The code request goes through the permission gate first; getVerificationCode runs
			// only once SMS permissions are held or granted.
			case R.id.get_verification_code_tv:
				initSmsPermission();
				break;
			case R.id.user_shanchu_rel:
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
			case R.id.submit_bt:
				// All three fields are read, but only a non-empty email-formatted account lets the
				// task start.
				userString = userEt.getText().toString().trim();
				verificationCodeString = verificationCodeEt.getText().toString().trim();
				passString = passEt.getText().toString().trim();

				if (TextUtils.isEmpty(userString)) {
					DialogUtils.showAlertDialog(ForgetPasswordActivity.this, getResources().getString(R.string.invalid_email));
					return;
				} else if (!MobileActionUtils.isEmail(userString)){
					showPhoneErrorDialog();
					return;
				}

				showKProgressHUDDialog();
				ForgetPassWordTask forgetPassWordTask = new ForgetPassWordTask(userString, mHandler, ForgetPasswordActivity.this);
				Thread forgetPassWordThread = new Thread(forgetPassWordTask);
				forgetPassWordThread.start();
				break;
			// The confirm area of the phone error dialog routes here and only closes that dialog.
			case R.id.sure_rel:
				dissmissDialog(phoneErrorDialog);
				break;
			case R.id.pass_length_sure_rel:
				dissmissDialog(passwordLengthErrorDialog);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back closes the screen and returns true so the event is not passed further.
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void goBack(View v) {
		finish();
	}

	public void showKProgressHUDDialog() {
		// Skips creating a HUD window when the activity is finishing or already destroyed.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		mPb = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).setAnimationSpeed(2).setDimAmount(0.5f).show();
	}

	public void dismissKProgressHUD() {
		if (mPb != null && mPb.isShowing())
			mPb.dismiss();
	}

	/**
	 * 手机号格式错误
	 */
	private void showPhoneErrorDialog() {
		// Any exception while building or showing the dialog is swallowed, so the screen then
		// simply shows no dialog.
		try {
			phoneErrorDialog = new Dialog(this);
			phoneErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(this).inflate(R.layout.phone_error_dialog, null);
			phoneErrorDialog.setContentView(view);
			phoneErrorDialog.setCanceledOnTouchOutside(true);
			Display d = getWindowManager().getDefaultDisplay();
			Window dialogWindow = phoneErrorDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			// Dialog width is 90% of the display width, for example 972 px on a screen 1080 px
			// wide.
			p.width = (int) (d.getWidth() * 0.9);    // 宽度
			dialogWindow.setAttributes(p);
			dialogWindow.setGravity(Gravity.CENTER);
			phoneErrorDialog.show();
			sureRel = (RelativeLayout) view.findViewById(R.id.sure_rel);
			sureRel.setOnClickListener(this);
		} catch (Exception e) {
		}
	}

	/**
	 * 找回密码邮件发送成功
	 */
	private void showEmailSendSuccessDialog() {
		try {
			emailSendSuccessDialog = new Dialog(this);
			emailSendSuccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(this).inflate(R.layout.phone_error_dialog, null);
			emailSendSuccessDialog.setContentView(view);
			emailSendSuccessDialog.setCanceledOnTouchOutside(true);
			TextView content = (TextView)view.findViewById(R.id.tv_content);
			// Formats the account entered at submit into the send_email_hint string, which is
			// parsed as HTML so its markup is rendered.
			content.setText(Html.fromHtml(String.format(getString(R.string.send_email_hint), userString)));
			Display d = getWindowManager().getDefaultDisplay();
			Window dialogWindow = emailSendSuccessDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			p.width = (int) (d.getWidth() * 0.9);    // 宽度
			dialogWindow.setAttributes(p);
			dialogWindow.setGravity(Gravity.CENTER);
			emailSendSuccessDialog.show();
			// Unlike the phone error dialog, confirming here closes the whole screen, not just the
			// dialog.
			view.findViewById(R.id.sure_rel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 密码长度不对
	 */
	private void showPassLengthErrorDialog() {
		try {
			passwordLengthErrorDialog = new Dialog(this);
			passwordLengthErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(this).inflate(R.layout.pass_length_error_dialog, null);
			passwordLengthErrorDialog.setContentView(view);
			passwordLengthErrorDialog.setCanceledOnTouchOutside(true);
			Display d = getWindowManager().getDefaultDisplay();
			Window dialogWindow = passwordLengthErrorDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			p.width = (int) (d.getWidth() * 0.9);    // 宽度
			dialogWindow.setAttributes(p);
			dialogWindow.setGravity(Gravity.CENTER);
			passwordLengthErrorDialog.show();
			passLengthSureRel = (RelativeLayout) view.findViewById(R.id.pass_length_sure_rel);
			passLengthSureRel.setOnClickListener(this);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing queued ticks keeps the Handler from updating views after destroy; the dialogs
		// are dismissed so their windows do not outlive the activity.
		mHandler.removeMessages(MSG_COUNT_DOWN);
		dissmissDialog(phoneErrorDialog);
		dissmissDialog(passwordLengthErrorDialog);
		dissmissDialog(emailSendSuccessDialog);
	}

	private void dissmissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Permission gate for code requests: where runtime permissions apply and either RECEIVE_SMS or
	 * READ_SMS is denied, both are requested, and only a grant leads on to getVerificationCode.
	 */
	private void initSmsPermission() {
		if (PermissionsUtils.shouldRequestPermissions()) {
			if (PermissionsUtils.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED ||
					PermissionsUtils.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED) {
				// RxPermissions emits one Boolean for the pair, true only when every requested
				// permission is granted; a refusal just shows a long toast and sends nothing.
				RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext()).request(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
						.subscribe(new Action1<Boolean>() {
							@Override
							public void call(Boolean granted) {
								if (!granted) {
									T.showLong(ForgetPasswordActivity.this, getResources().getString(R.string.allow_sms_permission));
								} else {
									getVerificationCode();
								}
							}
						});
			} else {
				getVerificationCode();
			}
		} else {
			// Where runtime permissions are not requested, the code request proceeds directly.
			getVerificationCode();
		}
	}

}
