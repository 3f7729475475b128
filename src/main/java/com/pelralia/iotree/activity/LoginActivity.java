/*
 * Drives the sign-in screen, from a startup animation through to the main screen. onCreate asks
 * for storage permission and then starts the animation. When the reveal animation begins,
 * autoLogin runs LoginTask on a worker thread if stored credentials exist. Worker tasks report
 * back through mHandler: a login success saves the token and starts SynchDownDataTask, and either
 * device-list result resumes push and opens MainActivity. QQ and WeChat sign-in callbacks arrive
 * through ShareSDK's UIHandler into handleMessage(Message), which starts OtherLoginTask, and that
 * task reports into the same mHandler flow. The PreferenceStorage field ps holds credentials, the
 * other-login flag, the token and the push state, and it is shared by every path.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.engine.LoginTask;
import com.pelralia.iotree.engine.OtherLoginTask;
import com.pelralia.iotree.engine.SynchDownDataTask;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.AppUtils;
import com.pelralia.iotree.utils.DialogUtils;
import com.pelralia.iotree.utils.ErrorCodeUtil;
import com.pelralia.iotree.utils.MobileActionUtils;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mob.tools.utils.UIHandler;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Set;

import rx.functions.Action1;

/**
 * Acts as click listener for every tappable view and dialog button, as the ShareSDK result
 * listener, and as the Handler.Callback that UIHandler uses to bring those results onto the main
 * thread.
 */
public class LoginActivity extends Activity implements View.OnClickListener, Handler.Callback, PlatformActionListener {
	private static final String TAG = "LoginActivity";
	private TextView signTv;
	private TextView forgetPasswordTv;
	private Button loginBt;
	private PuremateApplication instance;
	
	//用户名和密码
	private EditText userEt;
	private EditText passEt;
	private RelativeLayout userShanchuRel;
	private RelativeLayout passwordShanchuRel;
	private ImageView userShanchuIv;
	private ImageView passwordShanchuIv;
	
	private Dialog phoneErrorDialog;//手机号码错误dialog
	private Dialog passwordLengthErrorDialog;//密码长度错误的dialog
	
	private RelativeLayout phoneErrorSureRel; 
	private RelativeLayout passLengthSureRel;
	
	private boolean pushTag;//来自Intent的推送标记，为true时不恢复推送
	
	public static final int MSG_START_TEXT_ANIM = 0x2222;//开始进行版本号的缩放动画变量
	public static final int MSG_START_BELOW_AREA_ANIM = 0x3333;//开始进行下半区域透明度动画变量
	
	//极光推送的相关常量类
	public static final int MSG_SET_ALIAS = 0x1111;
  	public static final int MSG_LOGIN_SUCCESS = 0x1112;// 登陆成功
	public static final int MSG_LOGIN_FAILED = 0x1113;// 登陆失败
	public static final int MSG_GET_DEVICE_LIST_SUCCESS = 0x1114;// 登陆成功后，获取设备列表
	public static final int MSG_GET_DEVICE_LIST_FAILED = 0x1115;// 登陆成功后，获取设备列表失败
	public static final int MSG_LOGIN_NET_ERROR = 0x1116;//网络连接错误
	public static final int TO_SIGN_UP = 0x1117;
	public static final int TO_FORGET_PASSWORD = 0x1118;
	
	/**
	 * Main-thread dispatcher keyed on msg.what, both for the login and sync tasks running on
	 * worker threads and for the animation chain. Every task result first dismisses the current
	 * progress HUD.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				// 调用 JPush API 设置 Alias
				JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
				break;
			// msg.obj, when not empty, must be a numeric error-code string, because it is parsed
			// with Integer.valueOf before being mapped to a message.
			case MSG_LOGIN_FAILED:
				dismissKProgressHUD();
				if (!TextUtils.isEmpty((String) msg.obj)) {
					T.showShort(LoginActivity.this, ErrorCodeUtil.ErrorString(LoginActivity.this, Integer.valueOf((String) msg.obj)));
				}
				break;
			// The token is saved before synchDownData starts, so the sync task can read it from
			// preferences. An empty obj keeps the previously stored token.
			case MSG_LOGIN_SUCCESS:
				dismissKProgressHUD();
				if (ps == null) {
					ps = new PreferenceStorage(LoginActivity.this);
				}
				if (!TextUtils.isEmpty((String)msg.obj)) {
					ps.setToken((String) msg.obj);
				}
				synchDownData();
				break;
			// Both outcomes deliberately fall through to the same handling, so a failed
			// device-list download still counts as a completed login and enters the main screen.
			case MSG_GET_DEVICE_LIST_SUCCESS:
			case MSG_GET_DEVICE_LIST_FAILED:
				dismissKProgressHUD();
				T.showShort(LoginActivity.this, getResources().getString(R.string.login_success));
				
				resumePush();
				
				enterMainActivity();
				break;
			case MSG_LOGIN_NET_ERROR:
				dismissKProgressHUD();
				T.showShort(LoginActivity.this, getResources().getString(R.string.net_error));
				break;
			// First link of the animation chain: when the version-text fade finishes, it posts
			// MSG_START_BELOW_AREA_ANIM.
			case MSG_START_TEXT_ANIM:
				versionText.startAnimation(versionTextAlphaAnim);
				versionTextAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
						
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						mHandler.sendEmptyMessage(MSG_START_BELOW_AREA_ANIM);
					}

				});
				break;
			// Swaps the splash layout for the login form and fades the form in. autoLogin is
			// called here, so stored credentials are never used before the splash sequence has
			// started the reveal.
			case MSG_START_BELOW_AREA_ANIM:
				belowLogoAreaAlphaAnim = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.below_logo_linout_anim);
				belowLogoAreaAlphaAnim.setInterpolator(linearInterpolator);	
				loginBgLinout.setBackgroundResource(R.drawable.login_bg);
				startRel.setVisibility(View.GONE);
				notStartLinout.setVisibility(View.VISIBLE);
				notStartLinout.startAnimation(belowLogoAreaAlphaAnim);
				
				autoLogin();
				
				break;
			default:
				break;
			}
		}
	};
	
	private String userString;
	private String passString;
	
	/**
     * 动画logo图片
     */
	private ImageView animationLogoView;
	private TextView versionText;
	//赋值差值器的变量
	private LinearInterpolator linearInterpolator;
	private Animation versionTextAlphaAnim;
	private Animation belowLogoAreaAlphaAnim;
	
	/**
	 * 动画开始的布局
	 */
	private RelativeLayout startRel;
	/**
	 * 登陆背景布局
	 */
	private LinearLayout loginBgLinout;
	/**
	 * 动画后续动画开始后出现的布局
	 */
	private LinearLayout notStartLinout;
	
	private KProgressHUD mPb;
	
	private PreferenceStorage ps;
	private int otherUserSex = 1; //从其他app登陆过来的性别，默认为男性
	
	private ImageView weixinLogin;
	private ImageView qqLogin;
	private String otherUserIcon;
	//IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    
  //用来控制启动页面重复使用的变量
	private static boolean launchEnabled = true;
	
	/**
	 * Taken from the launching Intent together with pushTag, then passed on to MainActivity
	 * unchanged.
	 */
	private String msgId;
	/**
	 * Intent extra key read in onCreate. A missing extra counts as true, which allows a duplicate
	 * instance to close itself.
	 */
	public static final String CLOSE_ACTIVITY = "com.pelralia.iotree.activity.LoginActivity.CLOSE_ACTIVITY";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		instance = PuremateApplication.getInstance();
		
	    api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
		api.registerApp("WX_APP_ID_PLACEHOLDER");
        api = WXAPIFactory.createWXAPI(LoginActivity.this, "WX_APP_ID_PLACEHOLDER");
		
		ps = new PreferenceStorage(this);
		
		if (instance != null) {
			instance.setLogin(true);
		}
		
		
		// launchEnabled is static, so it stays false after the first instance is created. A later
		// instance finishes at once when the extra is absent or true and it is not the task root.
		// Because of the return, none of the views or listeners are set up in that case.
		if ( !launchEnabled && getIntent().getBooleanExtra(CLOSE_ACTIVITY, true) && !isTaskRoot() ) {
			toFinish();
			return;
		} else {
        	launchEnabled = false;
        }
		
		initView();
		setOnClickListener();
		getMsgFromIntent();
		
		initStoragePermission();
	}

	/**
	 *自动登陆
	 */
	private void autoLogin() {
		// ps is recreated on demand here and in several other methods, so callers never need to
		// know whether onCreate has already assigned it.
		if (ps == null) {
			ps = new PreferenceStorage(this);
		}
		String username = ps.getUsername();
		String password = ps.getPassword();
		
		// After a QQ or WeChat login, the stored username is a synthetic type-plus-id value. For
		// that reason both fields are cleared, and the flag is written back as true so it
		// persists.
		if (ps.getOtherLogin()) {
			userEt.setText("");
			passEt.setText("");
			ps.setOtherLogin(true);
		} else {
			userEt.setText(TextUtils.isEmpty(username) ? "" : username);
		}
		
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !ps.getOtherLogin()) {
			doLogin();
		}
	}
	
	private void initView() {
		userEt = (EditText) findViewById(R.id.user_et);
		passEt = (EditText) findViewById(R.id.pass_et);
		userShanchuIv = (ImageView) findViewById(R.id.user_shanchu_iv);
		passwordShanchuIv = (ImageView) findViewById(R.id.password_shanchu_iv);
		animationLogoView = (ImageView)findViewById(R.id.animation_logo_view);
		startRel = (RelativeLayout)findViewById(R.id.start_rel);
		userShanchuRel = (RelativeLayout) findViewById(R.id.user_shanchu_rel);
		passwordShanchuRel = (RelativeLayout) findViewById(R.id.password_shanchu_rel);
		signTv = (TextView) findViewById(R.id.sign_tv);
		loginBt = (Button) findViewById(R.id.login_bt);
		forgetPasswordTv = (TextView) findViewById(R.id.forget_password_tv);
		versionText = (TextView)findViewById(R.id.version_text);
		weixinLogin = (ImageView)findViewById(R.id.weixin_login);
		qqLogin = (ImageView)findViewById(R.id.qq_login);
		loginBgLinout = (LinearLayout)findViewById(R.id.login_bg_linout);
		notStartLinout = (LinearLayout)findViewById(R.id.not_start_linout);
		
	}

	/**
	 * 登陆方法
	 */
	private void doLogin(){
		// Shows the HUD before starting the thread; the handler's result cases dismiss it.
		// LoginTask gets mHandler so it can post results back to the main thread.
		showKProgressHUDDialog();
		LoginTask task = new LoginTask(this, mHandler);
		new Thread(task).start();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getMsgFromIntent();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (instance != null) {
			instance.setLogin(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dissmissDialog(phoneErrorDialog);
		dissmissDialog(passwordLengthErrorDialog);
	}
	
	@Override
	public void onBackPressed() {
		toFinish();
	}

	/**
	 * Dismisses only when the dialog exists and is visible, so it can run in onDestroy even if the
	 * dialog was never created.
	 */
	private void dissmissDialog(Dialog dialog){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * 手机号码不存在的dialog
	 */
	private void showPhoneErrorDialog(){
		try {
			phoneErrorDialog = new Dialog(this);
			phoneErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉dialog的标题，需要在setContentView()之前调用
			View view = LayoutInflater.from(this).inflate(R.layout.phone_error_dialog, null);
			phoneErrorDialog.setContentView(view);
			phoneErrorDialog.setCanceledOnTouchOutside(true);
			
			Display dd = getWindowManager().getDefaultDisplay(); //获取屏幕对象
			Window w = phoneErrorDialog.getWindow(); //获取dialog对象
			WindowManager.LayoutParams lp = w.getAttributes(); //获取dialog当前的布局参数
			// Sets the dialog width to 90% of the display. For example, a 1080-pixel-wide screen
			// gives (int)(1080 * 0.9) = 972 pixels.
			lp.width = (int) (dd.getWidth() * 0.9); //宽度为屏幕宽度的90%
			w.setAttributes(lp); //设置宽度
			w.setGravity(Gravity.CENTER);
			phoneErrorDialog.show();
			
			phoneErrorSureRel = (RelativeLayout) view.findViewById(R.id.sure_rel);
			phoneErrorSureRel.setOnClickListener(this);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 密码长度错误dialog
	 */
	private void showPassLengthErrorDialog(){
		// Any exception while building or showing the dialog is swallowed, so a failure just means
		// no dialog appears.
		try {
			passwordLengthErrorDialog = new Dialog(this);
			passwordLengthErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉dialog的标题，需要在setContentView()之前调用
			View view = LayoutInflater.from(this).inflate(R.layout.pass_length_error_dialog, null);
			passwordLengthErrorDialog.setContentView(view);
			passwordLengthErrorDialog.setCanceledOnTouchOutside(true);
			
			Display dd = getWindowManager().getDefaultDisplay(); //获取屏幕对象
			Window w = passwordLengthErrorDialog.getWindow(); //获取dialog对象
			WindowManager.LayoutParams lp = w.getAttributes(); //获取dialog当前的布局参数
			lp.width = (int) (dd.getWidth() * 0.9); //宽度为屏幕宽度的90%
			w.setAttributes(lp); //设置宽度
			w.setGravity(Gravity.CENTER);
			passwordLengthErrorDialog.show();
			
			passLengthSureRel = (RelativeLayout) view.findViewById(R.id.pass_length_sure_rel);
			passLengthSureRel.setOnClickListener(this);
		} catch (Exception e) {
		}
	}
	
	private void setOnClickListener() {
		// The clear buttons start hidden. The watchers and focus listeners below are the only code
		// that shows them again.
		userShanchuRel.setVisibility(View.INVISIBLE);
		passwordShanchuRel.setVisibility(View.INVISIBLE);
		weixinLogin.setOnClickListener(this);
		qqLogin.setOnClickListener(this);
		animationLogoView.setOnClickListener(this);
		signTv.setOnClickListener(this);
		forgetPasswordTv.setOnClickListener(this);
		loginBt.setOnClickListener(this);
		userShanchuRel.setOnClickListener(this);
		passwordShanchuRel.setOnClickListener(this);
		
		//默认情况下，登录按钮不可用
		loginBt.setClickable(false);
		
		// Enables the login button only when both fields have text. The username is checked after
		// trimming, while the other field's text is checked untrimmed. For example, user "a" with
		// password "x" enables it, and clearing the username disables it again.
		userEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!TextUtils.isEmpty(userEt.getText().toString().trim())){
					userShanchuRel.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(passEt.getText().toString())) {
						loginBt.setTextColor(getResources().getColor(R.color.white));
						loginBt.setClickable(true);
					} else {
						loginBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
						loginBt.setClickable(false);
					}
				} else {
					userShanchuRel.setVisibility(View.INVISIBLE);
					loginBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
					loginBt.setClickable(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Mirror of the username watcher. Here a password of only spaces counts as empty, so "   "
		// hides the clear button and disables login.
		passEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!TextUtils.isEmpty(passEt.getText().toString().trim())){
					passwordShanchuRel.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(userEt.getText().toString())) {
						loginBt.setTextColor(getResources().getColor(R.color.white));
						loginBt.setClickable(true);
					} else {
						loginBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
						loginBt.setClickable(false);
					}
				}else{
					passwordShanchuRel.setVisibility(View.INVISIBLE);
					loginBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
					loginBt.setClickable(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Shows a field's clear button only while that field has focus and text, and always hides
		// the other field's clear button.
		userEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 此处为得到焦点时的处理内容
					if(!TextUtils.isEmpty(userEt.getText().toString().trim())){
						userShanchuRel.setVisibility(View.VISIBLE);
					}else{
						userShanchuRel.setVisibility(View.INVISIBLE);
					}
					passwordShanchuRel.setVisibility(View.INVISIBLE);
				} else {
					// 此处为失去焦点时的处理内容
					userShanchuRel.setVisibility(View.INVISIBLE);
					passwordShanchuRel.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		passEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 此处为得到焦点时的处理内容
					if(!TextUtils.isEmpty(passEt.getText().toString().trim())){
						passwordShanchuRel.setVisibility(View.VISIBLE);
					}else{
						passwordShanchuRel.setVisibility(View.INVISIBLE);
					}
					userShanchuRel.setVisibility(View.INVISIBLE);
				} else {
					// 此处为失去焦点时的处理内容
					userShanchuRel.setVisibility(View.INVISIBLE);
					passwordShanchuRel.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Clears the application's login flag before finishing; onCreate and onResume set it back to
	 * true. The back button, the duplicate-instance check and entering the main screen all leave
	 * through this method.
	 */
	private void toFinish() {
		if (instance != null) {
			instance.setLogin(false);
		}
		
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
		case R.id.sign_tv:
			Intent intentSign = new Intent(this, SignUpActivity.class);
			startActivityForResult(intentSign, TO_SIGN_UP);
			break;
			
		case R.id.forget_password_tv:
			Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
			startActivityForResult(intent, TO_FORGET_PASSWORD);
			break;
		case R.id.login_bt:
			// The checks run in order and stop at the first failure: empty username, then empty
			// password, then an email format check, then password length.
			userString = userEt.getText().toString().trim();
			passString = passEt.getText().toString().trim();
			if (TextUtils.isEmpty(userString)) {
				DialogUtils.showAlertDialog(this, getResources().getString(R.string.input_phone_first));
				return;
			}
			if (TextUtils.isEmpty(passString)) {
				DialogUtils.showAlertDialog(this, getResources().getString(R.string.invalid_password));
				return;
			}
			
			if (!MobileActionUtils.isEmail(userString)) {
				showPhoneErrorDialog();
				return;
			}
			
			// Checks the trimmed length. For example, "abc12" has length 5 and "a" repeated 21
			// times has length 21, so both show the length dialog; lengths 6 through 20 pass.
			if (passString.length() < 6 || passString.length() > 20) {
				showPassLengthErrorDialog();
				return;
			}
			
			if (ps == null) {
				ps = new PreferenceStorage(this);
			}
			
			// Credentials are saved before the request is sent, so the login task and any later
			// autoLogin read these values. Clearing the other-login flag brings back automatic
			// login on the next start.
			ps.setUsername(userString);
			ps.setPassword(passString);
			ps.setOtherLogin(false);
			doLogin();
			
			break;
		
		case R.id.qq_login:
            Platform qq = ShareSDK.getPlatform(QQ.NAME);
			if (!qq.isClientValid()) {
				T.showShort(this, getResources().getString(R.string.please_instrall_qq));
            	return;
			}
			
			// Removes any existing authorisation so that showUser always triggers a fresh
			// authorisation and a user-info callback.
			if(qq.isValid()) {//true表示已授权，false表示未授权
            	qq.removeAccount();
            }
            
			qq.setPlatformActionListener(this);
			qq.SSOSetting(false);
			qq.showUser(null);
			
			// type and userId are reset here and read in handleMessage(Message). userId stays
			// empty until onComplete fills it in.
			type = "qq";
            userId = "";
			break;
		
		case R.id.weixin_login:
	        // Compares the API level reported by the installed WeChat with a required minimum, and
	        // stops with a toast when it is too low.
	        if (!(api.getWXAppSupportAPI() >= 0x22000001)) {//判断用户的微信版本
	        	T.showShort(this, getResources().getString(R.string.wechet_version_not_support));
	        	return;
	        }
			
	        Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
            if (!weChat.isClientValid()) {
            	T.showShort(this, getResources().getString(R.string.please_instrall_wx));
            	return;
        	}
            
            if(weChat.isValid()) {//true表示已授权，false表示未授权
            	weChat.removeAccount();
            }
            weChat.setPlatformActionListener(this);
            weChat.showUser(null);
            
            type = "wx";
            userId = "";
            break;
            
		case R.id.sure_rel:
			dissmissDialog(phoneErrorDialog);
			break;
			
		case R.id.pass_length_sure_rel:
			dissmissDialog(passwordLengthErrorDialog);
			break;
		}
	}
	
	private void synchDownData(){
		// A new HUD is created here because the login-success case has just dismissed the previous
		// one. SynchDownDataTask reports back through MSG_GET_DEVICE_LIST_SUCCESS or
		// MSG_GET_DEVICE_LIST_FAILED.
		showKProgressHUDDialog();
		SynchDownDataTask task = new SynchDownDataTask(this, mHandler, 1);
		new Thread(task).start();
	}
	
	/**
	 * 开始展示dialog
	 */
	public void showKProgressHUDDialog() {
		// Each call creates and shows a new HUD and stores it in mPb, replacing the earlier
		// reference. The HUD can be cancelled, so the user can dismiss it while a task is still
		// running.
		mPb = KProgressHUD.create(this)
			.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
			.setCancellable(true)
			.setAnimationSpeed(2)
			.setDimAmount(0.5f).show();
	}

	/**
	 * 隐藏
	 */
	public void dismissKProgressHUD() {
		if (mPb != null && mPb.isShowing()) {
			mPb.dismiss();
		}
	}
	
	/**
	 * 从注册或找回密码页面返回后自动登陆
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is ignored. Returning from either screen tries autoLogin, which only logs in
		// if stored credentials exist.
		switch (requestCode) {
		case TO_SIGN_UP:
			autoLogin();
			break;

		case TO_FORGET_PASSWORD:
			autoLogin();
			break;
		}
	}
	
	/**
	 * Result of the JPush alias call started by MSG_SET_ALIAS. Codes other than 0 and 6002 leave
	 * the stored preferences unchanged.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				// 成功
				if (ps == null) {
					ps = new PreferenceStorage(LoginActivity.this);
				}
				ps.setFirstInstall(false);
				ps.setPushState(true);
				break;
			case 6002:
				// 失败，60秒内重试
				ps.setFirstInstall(false);
				ps.setPushState(false);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 恢复极光推送代码
	 */
	private void resumePush() {
		if (ps == null) {
			ps = new PreferenceStorage(this);
		}
		// Push is resumed only when the launching Intent did not set pushTag. The alias is then
		// set from the stored username through mHandler.
		if (!pushTag) {
			JPushInterface.resumePush(getApplicationContext());
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS ,ps.getUsername()));
		}
	}
	
	/**
	 * 获取msgId信息
	 */
	private void getMsgFromIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			// Called from onCreate and onNewIntent. The result reads getIntent(), so on a new
			// Intent it reflects whatever Intent the activity currently holds.
			pushTag = intent.getBooleanExtra("pushTag", false);
			msgId = intent.getStringExtra("msgId");
		}
	}
	
	/**
	 * 进入主页面方法
	 */
	private void enterMainActivity() {
		// Marks the app as logged in and loads DeviceHolder before starting the services, so they
		// can use both.
		PuremateApplication.getInstance().setAlreadyLogin(true);
		//加载设备的map
		DeviceHolder.getInstance().load();
		// 启动网络服务
		Intent serviceIntent = new Intent();
		// Each service is started by action name with setPackage, which restricts the match to
		// this app's own package.
		serviceIntent.setAction("com.pelralia.iotree.service.NetworkService");
		serviceIntent.setPackage(getPackageName());
		LoginActivity.this.startService(serviceIntent);
		 //启动数据同步的服务
		Intent synchUpIntent = new Intent();
		synchUpIntent.setAction("com.pelralia.iotree.service.SynchUpService");
		synchUpIntent.setPackage(getPackageName());
		startService(synchUpIntent);
		// Passes the push data and the third-party avatar and sex on to MainActivity, then
		// finishes this screen through toFinish.
		Intent mainActIntent = new Intent(LoginActivity.this, MainActivity.class);
		mainActIntent.putExtra("pushTag", pushTag);
		mainActIntent.putExtra("msgId", msgId);
		mainActIntent.putExtra("otherUserIcon", otherUserIcon);
		mainActIntent.putExtra("otherUserSex", otherUserSex);
		startActivity(mainActIntent);
		
		toFinish();
		
	}
	
	/**
	 * 开始执行动画方法
	 */
	private void startAnimation(){
		//差值器
		linearInterpolator = new LinearInterpolator();
		//设置版本号透明度动画
		versionTextAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.version_text_alpha_anim);//透明度动画
		versionTextAlphaAnim.setInterpolator(linearInterpolator);
		// The version label is built from two string resources plus AppUtils.getVersionName before
		// the fade starts.
		versionText.setText(getResources().getString(R.string.intelligent_air_cleaner_version) + getResources().getString(R.string.version_unit) + AppUtils.getVersionName(this));
		
		// Starts the animation chain through the handler instead of directly. The chain then
		// continues to the layout swap and autoLogin.
		mHandler.sendEmptyMessage(MSG_START_TEXT_ANIM);
	}
	
	//申请存储权限，结束后开始动画
 	private void initStoragePermission() {
		// The animation starts in every branch, whether permission is already held, newly granted
		// or denied. The permission result only controls when the animation begins.
		if (PermissionsUtils.shouldRequestPermissions()) {
			if (PermissionsUtils.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
	    			&& PermissionsUtils.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
				startAnimation();
			} else {
				RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext())  
		        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)  
		        .subscribe(new Action1<Boolean>() {  
		            @Override  
		            public void call(Boolean granted) {  
		            	startAnimation();
		            }  
		        });
			}
		} else {
			startAnimation();
		}
	}
	
	/**
	 * Shared by onError, onCancel and onComplete. handleMessage(Message) tells these apart by arg1
	 * (1 complete, 2 error, 3 cancel) and ignores what.
	 */
	public static final int MSG_ACTION_CALLBACK = 0x5555;
	
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// ShareSDK callbacks are posted through UIHandler with this activity as the callback, so
		// the toasts are shown on the main thread.
		Message msg = new Message();
		msg.what = MSG_ACTION_CALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
		ShareSDK.logDemoEvent(4, platform);
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CALLBACK;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}
	
	private String userId;
	private String type;
	private String url;
	private String name;
	private String platformName;
	private String gender;
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CALLBACK;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		
		// Sex is taken from the platform's stored gender. "m" gives 1 and "f" gives 2, null or
		// empty falls back to 1, and any other value keeps the previous otherUserSex.
		PlatformDb db = platform.getDb();
    	otherUserIcon = db.getUserIcon(); //用户头像
    	if (db.getUserGender() != null && !TextUtils.isEmpty(db.getUserGender())) {
			if ("m".equals(db.getUserGender())) {
				otherUserSex = 1; //男性
			} else if ("f".equals(db.getUserGender())) {
				otherUserSex = 2; //女性
			}
		} else {
			otherUserSex = 1;
		}
    	
        // userId is filled only for this action. For any other action it stays empty, and
        // handleMessage then skips the server login.
        if (action == 8) {//获取用户信息的回调
        	userId = db.getUserId();
        	platformName = platform.getName();
        	gender = db.getUserGender();
        	// Stored as a string code. Only "m" maps to "1"; every other value, including null,
        	// maps to "2".
        	if ("m".equals(gender)) {
        		gender = "1";
        	} else {
        		gender = "2";
        	}
        	
            // For the platform named "QQ", the avatar URL comes from the "figureurl_qq_2" entry of
            // the result map. Other platforms use the icon from PlatformDb.
            if (platformName.equals("QQ")) {
            	url = (String)res.get("figureurl_qq_2");
            } else {
            	url = db.getUserIcon();
            }
        	
            userId = db.getUserId();
        	name = db.getUserName();
        }
		
		UIHandler.sendMessage(msg, this);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Called on the main thread by UIHandler with the messages built in the three ShareSDK
		// callbacks. Returns false in every case.
		switch (msg.arg1) {
		case 1: {
			// 成功
			if (!userId.equals("") && !type.equals("")) {
				StringBuilder sb = new StringBuilder();
				sb.append(type);
				sb.append(userId);
				
				if (ps == null) {
					ps = new PreferenceStorage(this);
				}
				
				ps.setUsername(sb.toString());
				ps.setPassword("123456"); //默认密码
				ps.setOtherLogin(true);
				userEt.setText(sb.toString());
				
				//参数发送后台，请求服务器登录
				showKProgressHUDDialog();
				// OtherLoginTask posts to mHandler, so a third-party login continues through the
				// same token and device-sync path as an email login.
				OtherLoginTask task = new OtherLoginTask(this, mHandler, userId, type);
				new Thread(task).start();
			}
			break;
		}
		case 2: {
			// 失败
			T.showShort(this, getResources().getString(R.string.login_failed));
			break;
		}
		case 3: {
			// 取消
			T.showShort(this, getResources().getString(R.string.login_cancel));
			break;
		}
		}
		return false;
	}
}
