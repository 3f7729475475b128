/*
 * Lets the user rename one device and shows its Wi‑Fi firmware version, with the device looked up
 * in DeviceHolder by the "mac" extra. While the screen is resumed it binds to NetworkService and
 * talks to it through a pair of Messengers. After registering, it sends two requests carrying the
 * device MAC. Replies arrive on mHandler and either refresh the firmware text or open a confirm
 * dialog, whose confirm button sends an update request. Submitting stores a changed name through
 * DeviceDao and returns the trimmed text to the caller as "editString".
 */
package com.pelralia.iotree.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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
import com.pelralia.iotree.db.DeviceDao;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.service.NetworkService;
import com.pelralia.iotree.utils.T;

public class EditDeviceActivity extends BaseActivity {
	
	private static final String TAG = "EditDeviceActivity";
	
	private RelativeLayout editShanchuRel;
	private EditText editEt;
	private Button submitBt;
	private TextView wifiFirmwareTv;
	
	private Device device;
	
	private String mac;
	private String editString;
	
	private Dialog ifUpdateDialog;
	private RelativeLayout confirmRel, cancelRel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_edit_device);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initView() {
		super.initView();
		editShanchuRel = (RelativeLayout) findViewById(R.id.edit_shanchu_rel);
		editEt = (EditText) findViewById(R.id.edit_et);
		submitBt = (Button) findViewById(R.id.submit_bt);
		wifiFirmwareTv = (TextView) findViewById(R.id.wifi_firmware_tv);
		topTitle.setText(getResources().getString(R.string.edit_device));
		Intent intent = getIntent();
		if(intent != null) {
			mac = intent.getStringExtra("mac");
			if(!TextUtils.isEmpty(mac)) {
				// Only the MAC travels in the intent; the Device object itself comes from the
				// shared DeviceHolder.
				device = DeviceHolder.getInstance().getDevice(mac);
				wifiFirmwareTv.setText(getResources().getString(R.string.wifi_firmware) + 
						(!TextUtils.isEmpty(device.getSoftVersion()) ? device.getSoftVersion() : ""));
			}
		}
		if(!TextUtils.isEmpty(device.getDeviceName())) {
			editEt.setText(device.getDeviceName());
			// The cursor goes to the end of short names and to index 6 otherwise: "Lamp" puts it
			// at 4, while "Kitchen light" puts it at 6.
			if(device.getDeviceName().length() < 6) 
				editEt.setSelection(device.getDeviceName().length());
			else 
				editEt.setSelection(6);
			// A nonblank starting name enables submit in white; an empty one leaves it dimmed and
			// unclickable until the text watcher sees input.
			submitBt.setTextColor(getResources().getColor(R.color.white));
			submitBt.setClickable(true);
		} else {
			editEt.setText("");
			editEt.setSelection(0);
			submitBt.setTextColor(getResources().getColor(R.color.fifty_present_white));
			submitBt.setClickable(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding happens on every resume, and once connected the callback registers mMessenger
		// and sends the device requests.
		doBindService();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
		dissmissDialog(ifUpdateDialog);
	}
	
	private void doBindService() {
		Intent intent = new Intent(EditDeviceActivity.this, NetworkService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void doUnbindService() {
		// mService is null before onServiceConnected runs and after a disconnect, so the
		// unregister message is skipped then, but unbindService still runs.
		if(mService != null) {
			try {
				// unregister this client from the service
				Message msg = Message.obtain(null, 2);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch(RemoteException e) {
				
			}
		}
		unbindService(mConnection);
	}
	
	private Messenger mService;
	
	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			try {
				// register this client with the service
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
				// Both requests, codes 8200 and 8197, carry the MAC as obj; a RemoteException from
				// any of these sends is dropped silently.
				mService.send(Message.obtain(null, 8200, 
						device.getMac()));
				mService.send(Message.obtain(null, 8197, 
						device.getMac()));
			} catch(RemoteException e) {
				
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * service replies delivered through mMessenger are handled there. Code 12290 opens the update
	 * prompt. Code 12289 rereads the device from DeviceHolder so the firmware label shows its
	 * current version.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 12290:
				showConfirmUpdateDialog();
				break;
			case 12289:
				device = DeviceHolder.getInstance().getDevice
					(device.getMac());
				wifiFirmwareTv.setText(getResources().getString(R.string.wifi_firmware) + 
						(!TextUtils.isEmpty(device.getSoftVersion()) ? device.getSoftVersion() : ""));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Field initializers run in textual order, so this must stay below mHandler; moved above it,
	 * the Messenger would be built from a null handler.
	 */
	private final Messenger mMessenger = new Messenger(mHandler);
	
	/**
	 * Each call builds a new dialog and overwrites ifUpdateDialog, so onDestroy hands only the
	 * latest one to dissmissDialog.
	 */
	private void showConfirmUpdateDialog() {
		try {
			ifUpdateDialog = new Dialog(this);
			ifUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View contentView = LayoutInflater.from(this).inflate
					(R.layout.if_update_wifi_dialog, null);
			ifUpdateDialog.setContentView(contentView);
			ifUpdateDialog.setCanceledOnTouchOutside(true);
			Display display = getWindowManager().getDefaultDisplay();
			Window dialogWindow = ifUpdateDialog.getWindow();
			WindowManager.LayoutParams updateParams = dialogWindow.getAttributes();
			// The dialog spans 90% of the screen width, e.g. a 1080‑pixel display gives 972; the
			// cast truncates any fraction.
			updateParams.width = (int) (display.getWidth() * 0.9);
			dialogWindow.setAttributes(updateParams);
			dialogWindow.setGravity(Gravity.CENTER);
			ifUpdateDialog.show();
			confirmRel = (RelativeLayout) contentView.findViewById(R.id.confirm_rel);
			cancelRel = (RelativeLayout) contentView.findViewById(R.id.cancel_rel);
			// Both buttons route to this activity's onClick, which handles them in its confirm_rel
			// and cancel_rel cases.
			confirmRel.setOnClickListener(this);
			cancelRel.setOnClickListener(this);
		} catch(Exception e) {
			
		}
	}
	
	private void updateFirmWare() {
		try {
			if(mService != null && device != null) {
				if(!TextUtils.isEmpty(device.getMac())) {
					// The toast appears straight after the send, without waiting for any reply;
					// nothing is sent while unbound or when the MAC is empty.
					mService.send(Message.obtain(null, 8198, 
							device.getMac()));
					T.showShort(EditDeviceActivity.this, getResources().getString(R.string.update_finish_tip));
				}
			}
		} catch(RemoteException e) {
			
		}
	}
	
	@Override
	protected void setOnClickListener() {
		super.setOnClickListener();
		editShanchuRel.setOnClickListener(this);
		submitBt.setOnClickListener(this);
		editEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is trimmed, so input made only of spaces counts as empty and keeps
				// submit disabled.
				if(!TextUtils.isEmpty(editEt.getText().toString().trim())) {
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
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		editEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear icon shows only while the field has focus and nonblank text.
				if(hasFocus) {
					if(!TextUtils.isEmpty(editEt.getText().toString().trim())) {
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
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.submit_bt:
			editString = editEt.getText().toString().trim();
			// The DAO is written only when the trimmed name differs, but RESULT_OK with the text
			// is returned either way.
			if(device != null && !editString.equals(device.getDeviceName())) {
				device.setDeviceName(editString);
				new DeviceDao().updateDevice(device, false);
			}
			setResult(RESULT_OK, new Intent().putExtra("editString", editString));
			EditDeviceActivity.this.finish();
			break;
		case R.id.edit_shanchu_rel:
			// Clearing the text also fires onTextChanged, which disables submit.
			if(!TextUtils.isEmpty(editEt.getText().toString())) {
				editEt.setText("");
				editShanchuRel.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.confirm_rel:
			// The dialog closes before the update request goes out.
			dissmissDialog(ifUpdateDialog);
			updateFirmWare();
			break;
		case R.id.cancel_rel:
			dissmissDialog(ifUpdateDialog);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here by finishing and returning true, so the default back handling
		// never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void goBack(View view) {
		finish();
	}
}
