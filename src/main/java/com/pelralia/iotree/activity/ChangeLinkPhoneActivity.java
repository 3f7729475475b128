/*
 * Runs the first step of changing the linked phone number, where the user re-enters the current
 * phone and password. The two text watchers and two focus listeners keep the per-field clear
 * buttons and the next button's enabled look in step with the inputs. Pressing next validates both
 * values locally, then runs a CheckOldPhoneTask on a new thread while a progress dialog shows.
 * mHandler reacts to the check results, and on success opens ChangeLinkPhoneTwoActivity for a
 * result. This screen closes itself only when that second step reports success.
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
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
import com.pelralia.iotree.engine.CheckOldPhoneTask;
import com.pelralia.iotree.utils.DialogUtils;
import com.pelralia.iotree.utils.MobileActionUtils;
import com.pelralia.iotree.utils.T;

public class ChangeLinkPhoneActivity extends BaseActivity {
	private static final String TAG="ChangeLinkPhoneActivity";
	private EditText userEt;
	private EditText passEt;
	private Button nextBt;
	private RelativeLayout passLengthSureRel;
	private RelativeLayout sureRel;
	private RelativeLayout userShanchuRel,passwordShanchuRel;
	/**
	 * The first three codes are check outcomes handled by mHandler; TO_CHANGE_LINK_PHONE is the
	 * request code matched in onActivityResult.
	 */
	public static final int MSG_CHECK_PHONE_SUCCESS = 0x1111;
	public static final int MSG_CHECK_PHONE_FAILED = 0x1112;
	public static final int MSG_CHECK_PHONE_NET_ERROR = 0x1113;
	public static final int TO_CHANGE_LINK_PHONE = 0x1114;
	private String userString;
	private String passString;
	
	/**
	 * Built with the no-argument constructor during activity construction, so it binds to the main
	 * looper and its UI calls run on the main thread even though the check runs elsewhere.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Each of the three result codes dismisses the progress dialog shown in onClick before
			// doing anything else.
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CHECK_PHONE_SUCCESS:
				dismissKProgressHUD();
				startActivityForResult(new Intent(ChangeLinkPhoneActivity.this,
						ChangeLinkPhoneTwoActivity.class), TO_CHANGE_LINK_PHONE);
				break;
			case MSG_CHECK_PHONE_FAILED:
				dismissKProgressHUD();
				// A failure message is shown only when msg.obj carries a non-empty string, so a
				// failure without text just closes the progress dialog.
				if(TextUtils.isEmpty((String)msg.obj)==false)
					T.showShort(ChangeLinkPhoneActivity.this, (String)msg.obj);
				break;
			case MSG_CHECK_PHONE_NET_ERROR:
				dismissKProgressHUD();
				T.showShort(ChangeLinkPhoneActivity.this, getResources().getString(R.string.net_error));
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_change_link_phone);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		super.initView();
		userEt = (EditText)findViewById(R.id.user_et);
		passEt = (EditText)findViewById(R.id.pass_et);
		nextBt = (Button)findViewById(R.id.next_bt);
		userShanchuRel = (RelativeLayout)findViewById(R.id.user_shanchu_rel);
		passwordShanchuRel = (RelativeLayout)findViewById(R.id.password_shanchu_rel);
		topTitle.setText(getResources().getString(R.string.change_link));
	}

	@Override
	protected void setOnClickListener() {
		super.setOnClickListener();
		userShanchuRel.setVisibility(View.INVISIBLE);
		passwordShanchuRel.setVisibility(View.INVISIBLE);
		// Next starts non-clickable and both clear buttons start hidden until the watchers below
		// see text.
		nextBt.setOnClickListener(this);
		userShanchuRel.setOnClickListener(this);
		passwordShanchuRel.setOnClickListener(this);
		nextBt.setClickable(false);
		userEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Next becomes clickable only when both fields hold text. The edited field is
				// tested after trimming and the other field as is, so onClick checks both trimmed
				// values again.
				if(TextUtils.isEmpty(userEt.getText().toString().trim())==false){
					userShanchuRel.setVisibility(View.VISIBLE);
					if(TextUtils.isEmpty(passEt.getText().toString())){
						nextBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
						nextBt.setClickable(false);
					}else{
						nextBt.setTextColor(getResources().getColor(R.color.white));
						nextBt.setClickable(true);
					}
				}else{
					userShanchuRel.setVisibility(View.INVISIBLE);
					nextBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
					nextBt.setClickable(false);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		passEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(TextUtils.isEmpty(passEt.getText().toString().trim())==false){
					passwordShanchuRel.setVisibility(View.VISIBLE);
					if(TextUtils.isEmpty(userEt.getText().toString())){
						nextBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
						nextBt.setClickable(false);
					}else{
						nextBt.setTextColor(getResources().getColor(R.color.white));
						nextBt.setClickable(true);
					}
				}else{
					passwordShanchuRel.setVisibility(View.INVISIBLE);
					nextBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
					nextBt.setClickable(false);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		userEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only the focused field may show its clear button, and only when it holds
				// non-blank text; losing focus hides both.
				if(hasFocus){
					if(TextUtils.isEmpty(userEt.getText().toString().trim())==false){
						userShanchuRel.setVisibility(View.VISIBLE);
					}else{
						userShanchuRel.setVisibility(View.INVISIBLE);
					}
					passwordShanchuRel.setVisibility(View.INVISIBLE);
				}else{
					userShanchuRel.setVisibility(View.INVISIBLE);
					passwordShanchuRel.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		passEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(TextUtils.isEmpty(passEt.getText().toString().trim())==false){
						passwordShanchuRel.setVisibility(View.VISIBLE);
					}else{
						passwordShanchuRel.setVisibility(View.INVISIBLE);
					}
					userShanchuRel.setVisibility(View.INVISIBLE);
				}else{
					userShanchuRel.setVisibility(View.INVISIBLE);
					passwordShanchuRel.setVisibility(View.INVISIBLE);
				}
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_bt:
			// The checks run in order: empty phone, empty password, phone format, then password
			// length. The first failure shows its dialog and stops, so no task starts. For
			// example, a valid phone with the five-character password "abcde" fails the length
			// check.
			userString = userEt.getText().toString().trim();
			passString = passEt.getText().toString().trim();
			if(TextUtils.isEmpty(userString)){
				DialogUtils.showAlertDialog(this, getResources().getString(R.string.input_phone_first));
				return;
			}
			if(TextUtils.isEmpty(passString)){
				DialogUtils.showAlertDialog(this, getResources().getString(R.string.invalid_password));
				return;
			}
			
			if(MobileActionUtils.isMobileNumber(userString)==false){		
				showPhoneErrorDialog();	
				return;
			}else{
				// password must be 6 to 20 characters long
				if(passString.length()<6||passString.length()>20){
					showPassLengthErrorDialog();
					return;
				}else{
					// The progress dialog is shown after the thread starts; a result message
					// dismisses it on the main thread, where it can only run after this handler
					// returns.
					CheckOldPhoneTask checkOldPhoneTask = new CheckOldPhoneTask(ChangeLinkPhoneActivity.this, mHandler,passString,userString);
					new Thread(checkOldPhoneTask).start();
					showKProgressHUDDialog();
				}
			}
			
			break;
			
		case R.id.user_shanchu_rel:
			if(TextUtils.isEmpty(userEt.getText().toString())){
				return;
			}else{
				// Clearing the text also fires the watcher, which hides this button and greys out
				// next; the explicit hide repeats that.
				userEt.setText("");
				userShanchuRel.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.password_shanchu_rel:
			if(TextUtils.isEmpty(passEt.getText().toString())){
				return;
			}else{
				passEt.setText("");
				passwordShanchuRel.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}
	
	public void goBack(View v){
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with no Intent, such as a plain back press from the second step, leaves this
		// screen open.
		if(data==null){
			return;
		}
		if(requestCode==TO_CHANGE_LINK_PHONE){
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// The screen closes only when the second step returned RESULT_OK with
				// changeSuccess set to true; a missing flag reads as false.
				boolean changeSuccess = extras.getBoolean("changeSuccess");
				if(changeSuccess){
					ChangeLinkPhoneActivity.this.finish();
				}
			}
		}
	}
	
}
