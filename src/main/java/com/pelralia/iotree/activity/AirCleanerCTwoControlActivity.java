/*
 * Shows and controls one air cleaner, picked by the "mac" intent extra, on a screen with a
 * two-page pager of control buttons, a fan-speed seek bar and indoor and outdoor PM readings. The
 * activity talks to NetworkService through a pair of Messengers. It registers itself when the
 * service connects, sends each user command as a Bundle of mac, booleanTag and intTag, and redraws
 * from DeviceHolder whenever an update message comes back. All asynchronous results go through the
 * one handler: service updates, the outdoor PM reply from a background task, share-score results,
 * and a self-reposting one-second message that blinks the filter-reset icon. Binding happens in
 * onResume. Unregistering and unbinding happen in onDestroy, before the dialogs are dismissed and
 * the blink loop is stopped.
 */
package com.pelralia.iotree.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.pelralia.iotree.R;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.engine.GetLastPmOutSideTask;
import com.pelralia.iotree.engine.ShareScoreTask;
import com.pelralia.iotree.service.NetworkService;
import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.utils.CutPictureUtil;
import com.pelralia.iotree.utils.ShuffleUtil;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.utils.TextFaceUtils;
import com.pelralia.iotree.widget.WheelView;
import com.bumptech.glide.Glide;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控制界面，C2
 */
public class AirCleanerCTwoControlActivity extends BaseActivity implements ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener{

    private static final String TAG = AirCleanerCTwoControlActivity.class.getSimpleName();

    private ViewPager viewpager;
	/**
	 * The two pager pages, inflated once in initView. The adapter adds and removes these same View
	 * objects rather than creating new ones.
	 */
	private ArrayList<View> views;
	private View firstView, secondView;

    /**
     * Fields found through firstView or secondView sit on a pager page. The rest are found on the
     * activity's own layout.
     */
    private ImageView cloudOneIv, cloudTwoIv, cloudThreeIv, switchIv, autoIv, sleepIv, timerIv,
            filterSetIv, leftIv, rightIv, faProgressIv, isOnlineIv, animationView, airVolumeSIv;
    private TextView switchTv, autoTv, sleepTv, timerTv, filterSetTv, pmUnitTv, pmValueTv,
                     cityValueTv, filterAgeValueTv, pmQualityTv, outdoorPmValueTv, pmShowTv;
    private View pmLine;
    private CheckBox timeOnOffCb;
    private SeekBar seekBak;
    private WheelView mHour;
    private RelativeLayout topRightRel, shareToMomentsRel, shareToQzoneRel,
                              confirmAlarmRel, confirmTimerRel, cancelTimerRel;
    private ImageView shareCancelIv;
    private RelativeLayout shareCancelRel;
    private ImageView topRightIv;
    private Animation cloudOneTranslateAnimation, cloudTwoTranslateAnimation, cloudThreeTranslateAnimation;

    /**
     * Each dialog is rebuilt every time it is shown. The reference is kept so that onClick and
     * onDestroy can dismiss the current instance.
     */
    private Dialog setTimeDialog, cartridgeAlarmDialog, shareDialog;
    /**
     * Assigned only inside showTimeSetDialog. onCheckedChanged and the timer confirm click read
     * them, and both can fire only from views in that dialog, so they are set by then.
     */
    private TextView setTimeResultTv;
    private List<String> hour;

    /**
     * Fan level, kept to the values the switches handle: 0, 1, 3 and 5. changeWindSpeed writes
     * only 1, 3 or 5, and updateData copies the device's own value.
     */
    private int faLevel = 1;

    private Device device;
    /**
     * Local mirror of the device state. updateData refills it, and the toggle clicks flip it
     * before the command is sent.
     */
    private boolean autoState;
    private boolean switchState;
	private boolean sleepState;
	private boolean wifiState;
    /**
     * indoorPmValue comes from the device in updateData. outdoorPmValue is set only by
     * parserOutSidePm and stays 0 until a reply arrives.
     */
    private int indoorPmValue, outdoorPmValue;
    /**
     * From the device this value is split into 60-wide ranges by updateUI and showTimeSetDialog.
     * The timer confirm click stores the wheel's selected hour number directly.
     */
    private int timerValue;
    /**
     * At 150 or below the filter counts as due: the text turns red, the reset icon becomes
     * clickable, and page 1 blinks it. The text shows this value as a percentage of 3000.
     */
    private int filterAgeValue;
    private String city;
    private String mac;
    /**
     * Result of bindService. doUnbindService checks it and clears it, so unbindService is called
     * at most once per successful bind.
     */
    private boolean isBound;

    /**
     * Public, so a task given mHandler can post it. The handler expects msg.obj to be the JSON
     * string that parserOutSidePm reads.
     */
    public static final int MSG_GET_PM_OUTSIDE_SUCCESS = 4369;

    private Messenger mService;

    /**
     * Private codes used only by the filter-icon blink loop, which runs entirely inside mHandler.
     */
    private static final int START_SHOW_ALARM = 8738;
    private static final int STOP_SHOW_ALARM = 13107;

    /**
     * Whether the filter alarm should blink. updateUI and onPageSelected set it from
     * filterAgeValue, but only onPageSelected starts the blinking with it.
     */
    private boolean showAlarmAnim;

    private boolean showBlueAlarmPic; // 根据此变量来展示蓝色的告警信息

    /**
     * Share-score result codes handled by mHandler. Success does nothing, failure toasts msg.obj
     * when it is not empty, and a network error toasts a fixed string.
     */
    public static final int SHARE_SCORE_SUCCESS = 17476;
    public static final int SHARE_SCORE_FAILED = 21845;
    public static final int SHARE_SCORE_NET_ERROR = 26214;

    /**
     * File name returned by CutPictureUtil.getIcon. shareToPlatform looks for it in the
     * FileStorage icon directory and returns at once if it is empty.
     */
    private String shareImageName;

    /**
     * Created while the activity is constructed, so messages run on the UI thread and may touch
     * views directly. The service, the background tasks and the blink loop all post here.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Device-update code from the service. Dropped once the activity is no longer
                // alive so no views are redrawn.
                case 12289: // 设备数据更新
                    if (!activityIsAlive()) {
                        return;
                    }
                    updateData();
                    break;

                case MSG_GET_PM_OUTSIDE_SUCCESS:
                    // An empty or null reply is ignored. Otherwise parserOutSidePm would only hit
                    // a JSONException.
                    if (TextUtils.isEmpty((String)msg.obj)) {
                        return;
                    }
                    parserOutSidePm((String)msg.obj);
                    break;

                // One blink tick: draw the blue or normal image, flip the flag, and repost after
                // 1000 ms. The image therefore alternates every second. The flip and repost also
                // run when the activity is not alive, so only STOP_SHOW_ALARM ends the chain.
                case START_SHOW_ALARM:
                    if (!activityIsAlive()) {
                    } else {
                        if (showBlueAlarmPic) {
                            Glide.with(AirCleanerCTwoControlActivity.this).load(R.drawable.five_keyboard_filter_reset_click).into(filterSetIv);
                            filterSetTv.setTextColor(Color.parseColor("#7DCFFA"));
                        } else {
                            Glide.with(AirCleanerCTwoControlActivity.this).load(R.drawable.five_keyboard_filter_reset_normal).into(filterSetIv);
                            filterSetTv.setTextColor(Color.parseColor("#CCD4D7"));
                        }
                    }
                    showBlueAlarmPic = !showBlueAlarmPic;
                    mHandler.sendEmptyMessageDelayed(START_SHOW_ALARM, 1000);
                    break;

                case STOP_SHOW_ALARM:
                    // Removing the queued ticks first ends the loop. Resetting the flag means the
                    // next START draws the blue image first.
                    mHandler.removeMessages(START_SHOW_ALARM);

                    showBlueAlarmPic = false;

                    if (!activityIsAlive()) {
                    } else {
                        Glide.with(AirCleanerCTwoControlActivity.this).load(R.drawable.five_keyboard_filter_reset_normal).into(filterSetIv);
                        filterSetTv.setTextColor(Color.parseColor("#CCD4D7"));
                    }
                    break;
                case SHARE_SCORE_SUCCESS:   // 分享积分 成功
                    break;
                case SHARE_SCORE_FAILED: // 分享积分 失败
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(AirCleanerCTwoControlActivity.this, (String) msg.obj);
                    }
                    break;
                case SHARE_SCORE_NET_ERROR: // 分享积分 网络连接失败
                    T.showShort(AirCleanerCTwoControlActivity.this, getResources().getString(R.string.net_error));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sent as replyTo with every message to the service, so the service's replies arrive in
     * mHandler.handleMessage.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

	/**
	 * On connect, wraps the binder and sends code 1 with replyTo set. A RemoteException is
	 * swallowed, which leaves mService set but unregistered.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				// 注册客户端
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}
		// With mService null, sendInstructionDatas, reLink and the unregister step in
		// doUnbindService all do nothing.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_air_cleaner_c_two_control);
		super.onCreate(savedInstanceState);

        // setDefaultData reads leftIv, pmValueTv and the top-right views, so those fields must
        // already be assigned when it runs after super.onCreate.
        setDefaultData();

        cloudOneAnim();
        cloudTwoAnim();
        cloudThreeAnim();

        // Initialises ShareSDK here so that shareToPlatform can later call ShareSDK.getPlatform.
        ShareSDK.initSDK(this);
	}

	@Override
	protected void initView() {
		super.initView();

        // Page views are inflated with no parent and are not yet in the activity's hierarchy.
        // Their children must therefore be found through firstView and secondView, not through the
        // activity's findViewById.
        viewpager = (ViewPager) findViewById(R.id.view_pager);

        views = new ArrayList<View>();

        firstView = getLayoutInflater().inflate(R.layout.switch_and_so_on_c_two, null);
        secondView = getLayoutInflater().inflate(R.layout.uv_and_so_on_c_two, null);

        views.add(firstView);
        views.add(secondView);

        // views is filled before the adapter is set, because getCount and instantiateItem index
        // straight into it.
        viewpager.setAdapter(new MyPagerAdapter());

        cloudOneIv = (ImageView) findViewById(R.id.cloud_one_iv);
        cloudTwoIv = (ImageView) findViewById(R.id.cloud_two_iv);
        cloudThreeIv = (ImageView) findViewById(R.id.cloud_three_iv);
        switchTv = (TextView) firstView.findViewById(R.id.switch_tv);
        autoTv = (TextView) firstView.findViewById(R.id.auto_tv);
        sleepTv = (TextView) firstView.findViewById(R.id.sleep_tv);
        timerTv = (TextView) firstView.findViewById(R.id.timer_tv);
        filterSetTv = (TextView) secondView.findViewById(R.id.filter_set_tv);
        pmUnitTv = (TextView) findViewById(R.id.pm_unit_tv);
        pmValueTv = (TextView) findViewById(R.id.pm_value_tv);
        cityValueTv = (TextView) findViewById(R.id.city_value_tv);
        filterAgeValueTv = (TextView) findViewById(R.id.filter_age_value_tv);
        pmQualityTv = (TextView) findViewById(R.id.pm_quality_tv);
        outdoorPmValueTv = (TextView) findViewById(R.id.outdoor_pm_value_tv);
        pmShowTv = (TextView) findViewById(R.id.pm_show_tv);
        pmLine = findViewById(R.id.pm_line);
        seekBak = (SeekBar) findViewById(R.id.seek_bak);
        topRightRel = (RelativeLayout) findViewById(R.id.top_right_rel);
        topRightIv = (ImageView) findViewById(R.id.top_right_iv);
        switchIv = (ImageView) firstView.findViewById(R.id.switch_iv);
        autoIv = (ImageView) firstView.findViewById(R.id.auto_iv);
        sleepIv = (ImageView) firstView.findViewById(R.id.sleep_iv);
        timerIv = (ImageView) firstView.findViewById(R.id.timer_iv);
        filterSetIv = (ImageView) secondView.findViewById(R.id.filter_set_iv);
        leftIv = (ImageView) findViewById(R.id.left_iv);
        rightIv = (ImageView) findViewById(R.id.right_iv);
        animationView = (ImageView) findViewById(R.id.animation_view);
        faProgressIv = (ImageView) findViewById(R.id.fa_progress_iv);
        isOnlineIv = (ImageView) findViewById(R.id.is_online_iv);
        airVolumeSIv = (ImageView) findViewById(R.id.air_volume_s_iv);

        Intent intent = getIntent();
        if (intent != null) {
            mac = intent.getStringExtra("mac");

            // The city is read only here. updateUI just prints the stored field, so a later change
            // in DeviceHolder does not update it.
            if (!TextUtils.isEmpty(mac)) {
                device = DeviceHolder.getInstance().getDevice(mac);
                city = device.getCity();
            }
        }
	}

	@Override
	protected void setOnClickListener() {
		super.setOnClickListener();

		autoIv.setOnClickListener(this);
        sleepIv.setOnClickListener(this);
        timerIv.setOnClickListener(this);
        switchIv.setOnClickListener(this);
        pmValueTv.setOnClickListener(this);
        topRightRel.setOnClickListener(this);
        filterSetIv.setOnClickListener(this);
        airVolumeSIv.setOnClickListener(this);

        viewpager.setOnPageChangeListener(this);

        // onProgressChanged also fires when setProgress changes the value from code, not only from
        // the user. So changeFaLevel's setProgress also ends in changeWindSpeed and sends a
        // fan-level command.
        seekBak.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                changeWindSpeed(progress);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
	protected void onResume() {
		super.onResume();

        // Binds again on every resume. The unbind happens only in onDestroy.
        doBindService();

        if (!TextUtils.isEmpty(mac)) {
            // Re-reads the device on each resume so the title shows a name changed elsewhere, for
            // example in EditDeviceActivity.
            device = DeviceHolder.getInstance().getDevice(mac);
            if (device != null) {
                topTitle.setText(device.getDeviceName());
            }
        }

        // Starts a fresh outdoor-PM request on every resume. The result arrives later as
        // MSG_GET_PM_OUTSIDE_SUCCESS.
        getOutSidePm();
    }

    @Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

	@Override
	public void onPageSelected(int position) {
		// Page 0 always stops the blink loop. Page 1 starts it only when the filter is due.
		// Example: filterAgeValue 120 gives red text, a clickable icon and a START message; 151
		// gives the normal icon, no click, and a STOP message.
		switch (position) {
		case 0:
            if (!activityIsAlive()) {
                break;
            }
			leftIv.setBackgroundResource(R.drawable.blue_oval);
			rightIv.setBackgroundResource(R.drawable.gray_oval);

            if (filterAgeValue <= 150) {
                filterAgeValueTv.setTextColor(Color.parseColor("#FF777E"));
            } else {
                filterAgeValueTv.setTextColor(Color.parseColor("#FFFFFF"));
            }
            showAlarmAnim(false);
			break;
		case 1:
            if (!activityIsAlive()) {
                break;
            }
            leftIv.setBackgroundResource(R.drawable.gray_oval);
            rightIv.setBackgroundResource(R.drawable.blue_oval);

            if (filterAgeValue <= 150) {
                filterAgeValueTv.setTextColor(Color.parseColor("#FF777E"));
                filterSetIv.setClickable(true);

                showAlarmAnim = true;
            } else {
                filterAgeValueTv.setTextColor(Color.parseColor("#FFFFFF"));
                filterSetTv.setTextColor(Color.parseColor("#CCD4D7"));
                Glide.with(this).load(R.drawable.five_keyboard_filter_reset_normal).into(filterSetIv);
                filterSetIv.setClickable(false);

                showAlarmAnim = false;
            }
            showAlarmAnim(showAlarmAnim);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Fixed two-page adapter over views. The same page objects are attached on instantiate and
	 * detached on destroy.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = views.get(position);
		    container.addView(view);
		    return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Unregisters from the service and unbinds before the dialogs are dismissed.
        doUnbindService();

        // 销毁窗口
        dissmissDialog(setTimeDialog);
        dissmissDialog(shareDialog);
        dissmissDialog(cartridgeAlarmDialog);
        // Drops the pending blink messages, so the loop ends with the screen.
        mHandler.sendEmptyMessage(STOP_SHOW_ALARM);
    }

	@Override
	public void reLink() {
		// Sends code 4113 with no payload and no replyTo. Does nothing while the service is not
		// connected.
		if (mService != null) {
			try {
				// 重新连接
				Message msg = Message.obtain(null, 4113);
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	private void doBindService() {
	    // BIND_AUTO_CREATE starts NetworkService if it is not running. The connection result
	    // arrives later in mConnection.
	    isBound = bindService(new Intent(this, NetworkService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService(){
		// Sends code 2 with the same mMessenger used at registration, so the service can match
		// this client, before the binding is released.
		if (mService != null) {
			try {
				// 注销客户端
				Message msg = Message.obtain(null, 2);
				msg.replyTo = mMessenger;
				mService.send(msg);
            } catch (RemoteException e) {
            }
        }

		if (isBound) {
			unbindService(mConnection);
            isBound = false;
        }
    }

	@Override
	public void onClick(View v) {
		// One handler for the activity's views and for the buttons in the popup dialogs, which all
		// register this activity. Toggle buttons flip local state, redraw at once, then send the
		// command. The next device update overwrites the state with the device's own values.
		switch(v.getId()) {
            case R.id.top_right_rel:
                showPopupWindow(topRightRel);
                break;
            case R.id.pm_value_tv:
                Intent intent = new Intent(AirCleanerCTwoControlActivity.this, PmDatasHistoryActivity.class);
                intent.putExtra("macString", !TextUtils.isEmpty(mac) ? mac : "");
                startActivity(intent);
                break;
            case R.id.air_volume_s_iv:
                // Moves the seek bar to a ShuffleUtil value for the current level. Through the
                // seek-bar listener this re-derives faLevel and sends it.
                changeFaLevel(faLevel);
                break;
            case R.id.switch_iv:
                // Sends code 8209 with the new power state as booleanTag and intTag 0. Auto uses
                // 8215 and sleep uses 8214 in the same way.
                switchState = !switchState;
                updateSwitchState();
                sendInstructionDatas(8209, switchState, 0);
                break;
            case R.id.auto_iv:
                autoState = !autoState;
                updateAutoState();
                sendInstructionDatas(8215, autoState, 0);
                break;
            case R.id.sleep_iv:
                sleepState = !sleepState;
                updateSleepState();
                sendInstructionDatas(8214, sleepState, 0);
                break;
            case R.id.timer_iv:
                showTimeSetDialog();
                break;
            case R.id.filter_set_iv:
                showCartridgeAlarmDialog();
                break;
            case R.id.confirm_alarm_rel:
                dissmissDialog(cartridgeAlarmDialog);
                break;
            case R.id.confirm_timer_rel:
                dissmissDialog(setTimeDialog);

                // The wheel holds "01" to "12", so parseInt gives 1 to 12. Example: "05" shows
                // "... 5h" and sends code 8216 with intTag 5. Unchecked sends intTag 0. booleanTag
                // is false in both cases.
                if (timeOnOffCb.isChecked()) {
                    Glide.with(this).load(R.drawable.five_keyboard_timing_on).into(timerIv);
                    timerTv.setTextColor(Color.parseColor("#7DCFFA"));

                    timerValue = Integer.parseInt(mHour.getSeletedItem());
                    timerTv.setText(getResources().getString(R.string.timer_type) + " " + timerValue + "h");

                    sendInstructionDatas(8216, false, Integer.parseInt(mHour.getSeletedItem()));
                } else {
                    timerValue = 0;
                    Glide.with(this).load(R.drawable.five_keyboard_timing_off).into(timerIv);
                    timerTv.setText(getResources().getString(R.string.timer_type) + " " + timerValue + "h");
                    timerTv.setTextColor(Color.parseColor("#CCD4D7"));

                    sendInstructionDatas(8216, false, 0);
                }
                break;
            case R.id.cancel_timer_rel:
                dissmissDialog(setTimeDialog);
                break;
            case R.id.share_to_moments_rel:  //分享到朋友圈
                dissmissDialog(shareDialog);
                // The screenshot file name is taken before sharing. Code 2 selects WechatMoments
                // and code 1 selects QZone in shareToPlatform.
                shareImageName = CutPictureUtil.getIcon(this);
                shareToPlatform(2);
                break;
            case R.id.share_to_q_zone_rel:   //分享到QQ空间
                dissmissDialog(shareDialog);
                shareImageName = CutPictureUtil.getIcon(this);
                shareToPlatform(1);
                break;
            case R.id.share_cancel_iv:
                dissmissDialog(shareDialog);
                break;

            default:
                break;
        }
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the timer dialog's checkbox is handled. It updates the dialog text live, and
        // nothing is sent until the confirm button is pressed.
        switch (buttonView.getId()) {
            case R.id.time_on_off_cb:
                if (isChecked) {
                    setTimeResultTv.setText(getResources().getString(R.string.timer_open));
                } else {
                    setTimeResultTv.setText(getResources().getString(R.string.timer_close));
                }
                break;
            default:
                break;
        }
    }

    /**
     * A public method taking a View, which matches the signature an XML onClick attribute needs.
     */
    public void goBack(View v) {
		finish();
	}

    private void sendInstructionDatas(int what, boolean booleanTag, int intTag) {
        // Commands are dropped silently when the service is not connected, the device is unknown,
        // or its mac is empty. A RemoteException is swallowed as well, with no retry.
        if (mService == null || device == null) {
            return;
        }

        if (TextUtils.isEmpty(device.getMac())) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("mac", device.getMac());
        bundle.putBoolean("booleanTag", booleanTag);
        bundle.putInt("intTag", intTag);

        Message msg = Message.obtain(null, what, bundle);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
        }
    }

    private void changeFaLevel(int faLevel) {
        // Levels 0 and 1 share one ShuffleUtil value. Any other level leaves the seek bar where it
        // is, so nothing is sent.
        switch (faLevel) {
            case 0:
            case 1:
                seekBak.setProgress(ShuffleUtil.getArrayThreeDataCTwo());
                break;

            case 3:
                seekBak.setProgress(ShuffleUtil.getArrayFiveDataCTwo());
                break;

            case 5:
                seekBak.setProgress(ShuffleUtil.getArrayOneDataCTwo());
                break;
        }
    }

    private void updateData() {
        // State is re-read from DeviceHolder by the intent's mac. If the holder returns null, the
        // fields keep their previous values and the UI is not redrawn.
        device = DeviceHolder.getInstance().getDevice(mac);

        if (device != null) {
            switchState = device.isPw();
            autoState = device.isMo();
            sleepState = device.isSl();
            timerValue = device.getTi();
            faLevel = device.getFa();
            // The device counts as reachable if it is connected either locally or online. This one
            // flag gates the PM text, the wifi icon and all the power-dependent controls.
            wifiState = device.isLocalConnect() || device.isOnline();
            indoorPmValue = device.getPmValue();
            filterAgeValue = device.getFiTime();

            updateUI();
        }
    }

    private void changeWindSpeed(int progress) {
        // Buckets the 0–100 progress into levels. Example: 20 gives 1, 40 gives 3, 80 gives 5.
        // Progress outside 0–100 keeps the previous level but still redraws and sends it with code
        // 8212.
        if (progress >= 0 && progress <= 25) {
            faLevel = 1;
        } else if (progress > 25 && progress <= 75) {
            faLevel = 3;
        } else if (progress > 75 && progress <= 100) {
            faLevel = 5;
        }

        faLevelRank(faLevel);

        sendInstructionDatas(8212, false, faLevel);
    }

    private void setDefaultData() {
        // Starts one above the 150 threshold, so the filter alarm stays off if DeviceHolder has no
        // device to overwrite it.
        filterAgeValue = 151;

        TextFaceUtils.setTextTypeC(this, pmValueTv);

        leftIv.setBackgroundResource(R.drawable.blue_oval);
        rightIv.setBackgroundResource(R.drawable.gray_oval);

        topRightRel.setVisibility(View.VISIBLE);
        topRightIv.setVisibility(View.VISIBLE);
        topRightIv.setBackgroundResource(R.drawable.selector_more);

        // Runs before the service has connected, so the first screen is drawn from whatever
        // DeviceHolder already holds.
        updateData();
    }

    private void updateUI() {
        if (wifiState) {
            // Pads the reading to three digits: 7 becomes "007" and 42 becomes "042". A reading of
            // 0, 100 or more is shown as is. When the device is unreachable the text is "-".
            if (indoorPmValue > 0 && indoorPmValue < 10) {
                pmValueTv.setText("00" + indoorPmValue);
            } else if (indoorPmValue >= 10 && indoorPmValue < 100) {
                pmValueTv.setText("0" + indoorPmValue);
            } else {
                pmValueTv.setText(indoorPmValue + "");
            }
        } else {
            pmValueTv.setText("-");
        }

        cityValueTv.setText(getResources().getString(R.string.city) +  " " + (!TextUtils.isEmpty(city)? city : ""));

        outdoorPmValueTv.setText(getResources().getString(R.string.outdoor_pm) +  "  " + outdoorPmValue + " " + getResources().getString(R.string.pm_unit));
        if (filterAgeValue <= 150) {
            filterAgeValueTv.setTextColor(Color.parseColor("#FF777E"));
            filterSetIv.setClickable(true);

            showAlarmAnim = true;
        } else {
            filterAgeValueTv.setTextColor(Color.parseColor("#FFFFFF"));
            filterSetTv.setTextColor(Color.parseColor("#CCD4D7"));
            Glide.with(this).load(R.drawable.five_keyboard_filter_reset_normal).into(filterSetIv);
            filterSetIv.setClickable(false);

            showAlarmAnim = false;
            // A filter no longer due stops any blinking that page 1 started.
            showAlarmAnim(false);
        }

        // The percentage is filterAgeValue × 100 / 3000, formatted with no decimals. Example: 1500
        // shows 50 and 150 shows 5.
        filterAgeValueTv.setText(getResources().getString(R.string.filter_age) +  "  " +  new DecimalFormat("0").format(filterAgeValue * 100.0f / 3000) + getResources().getString(R.string.precent_unit));

        if (wifiState) {
			Glide.with(this).load(R.drawable.wifi_link_mark).into(isOnlineIv);
		} else {
			Glide.with(this).load(R.drawable.wifi_unlink_mark).into(isOnlineIv);
		}

        faLevelRank(faLevel);

        updateSwitchState();
        updateAutoState();
        updateSleepState();

		// Nonzero values are shown as whole hours, floor(value / 60), so 150 shows "2" and 720
		// shows "12". A value outside 1–720 leaves the label text unchanged, but the icon still
		// turns on.
		if (timerValue != 0) {
            if (timerValue > 0 && timerValue < 60) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "0" + getResources().getString(R.string.hour));
            } else if (timerValue >= 60 && timerValue < 120) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "1" + getResources().getString(R.string.hour));
            } else if (timerValue >= 120 && timerValue < 180) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "2" + getResources().getString(R.string.hour));
            } else if (timerValue >= 180 && timerValue < 240) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "3" + getResources().getString(R.string.hour));
            } else if (timerValue >= 240 && timerValue < 300) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "4" + getResources().getString(R.string.hour));
            } else if (timerValue >= 300 && timerValue < 360) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "5" + getResources().getString(R.string.hour));
            } else if (timerValue >= 360 && timerValue < 420) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "6" + getResources().getString(R.string.hour));
            } else if (timerValue >= 420 && timerValue < 480) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "7" + getResources().getString(R.string.hour));
            } else if (timerValue >= 480 && timerValue < 540) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "8" + getResources().getString(R.string.hour));
            } else if (timerValue >= 540 && timerValue < 600) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "9" + getResources().getString(R.string.hour));
            } else if (timerValue >= 600 && timerValue < 660) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "10" + getResources().getString(R.string.hour));
            } else if (timerValue >= 660 && timerValue < 720) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "11" + getResources().getString(R.string.hour));
            } else if (timerValue == 720) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " " + "12" + getResources().getString(R.string.hour));
            }

            Glide.with(this).load(R.drawable.five_keyboard_timing_on).into(timerIv);
            timerTv.setTextColor(Color.parseColor("#7DCFFA"));
        } else {
            Glide.with(this).load(R.drawable.five_keyboard_timing_off).into(timerIv);
            timerTv.setTextColor(Color.parseColor("#CCD4D7"));
            timerTv.setText(getResources().getString(R.string.timer_type));
        }
	}

    /**
     * 发送告警信息
     */
    private void showAlarmAnim(boolean showAnim) {
        // Only posts START or STOP. The drawing and repeating happen in mHandler.
        if (showAnim) {
            mHandler.sendEmptyMessage(START_SHOW_ALARM);
        } else {
            mHandler.sendEmptyMessage(STOP_SHOW_ALARM);
        }
    }

    /** 显示 pop menu*/
    private void showPopupWindow(View v) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.choose_edit_share_popup_dialog, null);

        // The last argument makes the popup focusable. Together with the background drawable and
        // outside-touchable flag, this lets a touch outside dismiss it.
        final PopupWindow popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout
                .LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets every touch reach the popup's views as usual.
                return false;
            }
        });

        RelativeLayout editRel = (RelativeLayout) popupView.findViewById(R.id.edit_rel);
        RelativeLayout shareRel = (RelativeLayout) popupView.findViewById(R.id.share_rel);

        editRel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();

                Intent intent = new Intent(AirCleanerCTwoControlActivity.this, EditDeviceActivity.class);
                // An empty string is passed when the screen has no mac.
                intent.putExtra("mac", !TextUtils.isEmpty(mac) ? mac : "");
                startActivity(intent);
            }
        });

        shareRel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The popup is dismissed before the share dialog opens, so the two are never on
                // screen together.
                popupWindow.dismiss();

                showShareDialog();
            }
        });
        popupWindow.showAsDropDown(v);
    }

    /** 定时设置 */
    private void showTimeSetDialog() {
        // Any earlier instance is dismissed before a new dialog is built. The dialog is 90% of the
        // display width.
        dissmissDialog(setTimeDialog);
        try {
            setTimeDialog = new Dialog(this);
            setTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View setTimeDialogView = LayoutInflater.from(this).inflate(R.layout.set_time_dialog, null);
            setTimeDialog.setContentView(setTimeDialogView);
            setTimeDialog.setCanceledOnTouchOutside(true);

            Display d =getWindowManager().getDefaultDisplay();
            Window dialogWindow =  setTimeDialog.getWindow();
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            p.width = (int) (d.getWidth() * 0.9);
            dialogWindow.setAttributes(p);
            dialogWindow.setGravity(Gravity.CENTER);
            setTimeDialog.show();

            timeOnOffCb = (CheckBox) setTimeDialogView.findViewById(R.id.time_on_off_cb);
            setTimeResultTv = (TextView) setTimeDialogView.findViewById(R.id.set_time_result_tv);

            mHour = (WheelView) setTimeDialogView.findViewById(R.id.wv_hour);

            hour = new ArrayList<String>();

            // Items "01" to "12". Index i holds hour i + 1, which is what the confirm click parses
            // back.
            for (int n = 1; n < 13; n++) {
                hour.add(n < 10 ? "0" + n : n + "");
            }

            mHour.setOffset(2);
            mHour.setItems(hour);

            // Preselects the device's timer. Values 1–119 select index 0, and from 120 the index
            // is floor(value / 60) − 1. Example: 200 selects index 2, which is "03". A zero timer
            // selects "01" with the switch unchecked.
            if (timerValue != 0) {
                if (timerValue > 0 && timerValue < 60) {
                    mHour.setSeletion(0);
                } else if (timerValue >= 60 && timerValue < 120) {
                    mHour.setSeletion(0);
                } else if (timerValue >= 120 && timerValue < 180) {
                    mHour.setSeletion(1);
                } else if (timerValue >= 180 && timerValue < 240) {
                    mHour.setSeletion(2);
                } else if (timerValue >= 240 && timerValue < 300) {
                    mHour.setSeletion(3);
                } else if (timerValue >= 300 && timerValue < 360) {
                    mHour.setSeletion(4);
                } else if (timerValue >= 360 && timerValue < 420) {
                    mHour.setSeletion(5);
                } else if (timerValue >= 420 && timerValue < 480) {
                    mHour.setSeletion(6);
                } else if (timerValue >= 480 && timerValue < 540) {
                    mHour.setSeletion(7);
                } else if (timerValue >= 540 && timerValue < 600) {
                    mHour.setSeletion(8);
                } else if (timerValue >= 600 && timerValue < 660) {
                    mHour.setSeletion(9);
                } else if (timerValue >= 660 && timerValue < 720) {
                    mHour.setSeletion(10);
                } else if (timerValue == 720) {
                    mHour.setSeletion(11);
                }

                timeOnOffCb.setChecked(true);
                setTimeResultTv.setText(getResources().getString(R.string.timer_open));
            } else {
                mHour.setSeletion(0);
                timeOnOffCb.setChecked(false);
                setTimeResultTv.setText(getResources().getString(R.string.timer_close));
            }

            confirmTimerRel = (RelativeLayout) setTimeDialogView.findViewById(R.id.confirm_timer_rel);
            cancelTimerRel = (RelativeLayout) setTimeDialogView.findViewById(R.id.cancel_timer_rel);
            // Listeners are attached after setChecked, so preparing the dialog does not trigger
            // onCheckedChanged. Any exception while building the dialog is swallowed.
            confirmTimerRel.setOnClickListener(AirCleanerCTwoControlActivity.this);
            cancelTimerRel.setOnClickListener(AirCleanerCTwoControlActivity.this);
            timeOnOffCb.setOnCheckedChangeListener(AirCleanerCTwoControlActivity.this);

        } catch (Exception e) {
        }
    }

    /** 滤芯告警提示 */
    private void showCartridgeAlarmDialog() {
        try {
            // Only information is shown here. Its confirm button reaches onClick, which just
            // dismisses it.
            cartridgeAlarmDialog = new Dialog(this);
            cartridgeAlarmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View cartridgeAlarmDialogView = LayoutInflater.from(this).inflate(R.layout.cartridge_alarm_dialog, null);
            cartridgeAlarmDialog.setContentView(cartridgeAlarmDialogView);
            cartridgeAlarmDialog.setCanceledOnTouchOutside(true);

            Display d = getWindowManager().getDefaultDisplay();
            Window dialogWindow = cartridgeAlarmDialog.getWindow();
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            p.width = (int) (d.getWidth() * 0.9);
            dialogWindow.setAttributes(p);
            dialogWindow.setGravity(Gravity.CENTER);
            cartridgeAlarmDialog.show();

            confirmAlarmRel = (RelativeLayout) cartridgeAlarmDialogView.findViewById(R.id.confirm_alarm_rel);
            confirmAlarmRel.setOnClickListener(AirCleanerCTwoControlActivity.this);
        } catch (Exception e) {
        }
    }

    private void faLevelRank(int faLevel) {
        // Levels 0 and 1 use the same image. Any other value leaves the previous image.
        switch (faLevel) {
            case 0:
                Glide.with(this).load(R.drawable.five_keyboard_air_level_one).into(faProgressIv);
                break;
            case 1:
                Glide.with(this).load(R.drawable.five_keyboard_air_level_one).into(faProgressIv);
                break;
            case 3:
                Glide.with(this).load(R.drawable.five_keyboard_air_level_two).into(faProgressIv);
                break;
            case 5:
                Glide.with(this).load(R.drawable.five_keyboard_air_level_three).into(faProgressIv);
                break;
        }
    }

    /**
     * 更新开关状态
     */
    private void updateSwitchState() {
        // Besides power, this picks the air-quality circle and label from indoor PM: 0–35, 36–75,
        // 76–115, then 116 and up. Example: 50 falls in the second band. A negative value keeps
        // the previous image and label.
        if (indoorPmValue >= 0 && indoorPmValue < 36) {
            Glide.with(this).load(R.drawable.you_bg_circle).into(animationView);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_you));
        } else if (indoorPmValue >= 36 && indoorPmValue < 76) {
            Glide.with(this).load(R.drawable.liang_bg_circle).into(animationView);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_liang));
        } else if (indoorPmValue >= 76 && indoorPmValue < 116) {
            Glide.with(this).load(R.drawable.qin_bg_circle).into(animationView);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_qingdu));
        } else if (indoorPmValue >= 116) {
            Glide.with(this).load(R.drawable.yan_bg_circle).into(animationView);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_yanzhong));
        }

        // The power-on look needs both power and reachability. Otherwise the circle shows the off
        // image and the speed, auto, sleep and timer controls are disabled, so they cannot send
        // commands.
        if (switchState && wifiState) {
            Glide.with(this).load(R.drawable.five_keyboard_power_on).into(switchIv);
            switchTv.setTextColor(Color.parseColor("#7DCFFA"));

            pmShowTv.setTextColor(Color.parseColor("#FFFFFF"));
            pmQualityTv.setTextColor(Color.parseColor("#FFFFFF"));
            pmValueTv.setTextColor(Color.parseColor("#FFFFFF"));
            pmUnitTv.setTextColor(Color.parseColor("#FFFFFF"));

            pmLine.setBackgroundResource(R.color.white);

            airVolumeSIv.setClickable(true);
            seekBak.setEnabled(true);
            autoIv.setClickable(true);
            sleepIv.setClickable(true);
            timerIv.setClickable(true);
        } else {
            Glide.with(this).load(R.drawable.five_keyboard_power_off).into(switchIv);
            Glide.with(this).load(R.drawable.off_bg_circle).into(animationView);
            switchTv.setTextColor(Color.parseColor("#CCD4D7"));

            pmShowTv.setTextColor(Color.parseColor("#CCD4D7"));
            pmQualityTv.setTextColor(Color.parseColor("#CCD4D7"));
            pmValueTv.setTextColor(Color.parseColor("#CCD4D7"));
            pmUnitTv.setTextColor(Color.parseColor("#CCD4D7"));

            pmLine.setBackgroundResource(R.color.small_gray);

            airVolumeSIv.setClickable(false);
            seekBak.setEnabled(false);
            autoIv.setClickable(false);
            sleepIv.setClickable(false);
            timerIv.setClickable(false);
        }
    }

    private void updateAutoState() {
        if (autoState) {
            Glide.with(this).load(R.drawable.auto_on).into(autoIv);
            autoTv.setTextColor(Color.parseColor("#7DCFFA"));
        } else {
            Glide.with(this).load(R.drawable.auto_off).into(autoIv);
            autoTv.setTextColor(Color.parseColor("#CCD4D7"));
        }
    }

    private void updateSleepState() {
        if (sleepState) {
            Glide.with(this).load(R.drawable.five_keyboard_sleep_on).into(sleepIv);
            sleepTv.setTextColor(Color.parseColor("#7DCFFA"));
        } else {
            Glide.with(this).load(R.drawable.five_keyboard_sleep_off).into(sleepIv);
            sleepTv.setTextColor(Color.parseColor("#CCD4D7"));
        }
    }

    private void getOutSidePm() {
        // Runs on a new thread with mHandler, so its result comes back on the UI thread through
        // the handler.
        GetLastPmOutSideTask lastPmOutSideTask = new GetLastPmOutSideTask(mHandler, this, mac, 2);
        new Thread(lastPmOutSideTask).start();
    }

    private void parserOutSidePm(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // optInt returns 0 when "data" is missing or not a number. Malformed JSON is only
            // logged, and the previous value stays.
            outdoorPmValue = jo.optInt("data");

            outdoorPmValueTv.setText(getResources().getString(R.string.outdoor_pm) +  "  " + outdoorPmValue + " " + getResources().getString(R.string.pm_unit));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 分享 */
    private void showShareDialog() {
        // Any earlier instance is dismissed first. The dialog takes 70% of the display width and
        // has a transparent window background.
        dissmissDialog(shareDialog);
        try {
            shareDialog = new Dialog(this);
            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View shareDialogView = LayoutInflater.from(this).inflate(R.layout.share_dialog, null);
            shareDialog.setContentView(shareDialogView);
            shareDialog.setCanceledOnTouchOutside(true);

            Display d = getWindowManager().getDefaultDisplay();
            Window dialogWindow = shareDialog.getWindow();
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            p.width = (int) (d.getWidth() * 0.7);
            dialogWindow.setAttributes(p);
            dialogWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
            dialogWindow.setGravity(Gravity.CENTER);
            shareDialog.show();

            shareToMomentsRel = (RelativeLayout) shareDialogView.findViewById(R.id.share_to_moments_rel);
            shareToQzoneRel = (RelativeLayout) shareDialogView.findViewById(R.id.share_to_q_zone_rel);
            shareCancelIv = (ImageView) shareDialogView.findViewById(R.id.share_cancel_iv);

            shareToMomentsRel.setOnClickListener(AirCleanerCTwoControlActivity.this);
            shareToQzoneRel.setOnClickListener(AirCleanerCTwoControlActivity.this);
            shareCancelIv.setOnClickListener(AirCleanerCTwoControlActivity.this);
        } catch (Exception e) {
        }
    }

    private void cloudOneAnim(){
        // Each cloud loops forever: when its animation ends the listener starts it again on the
        // same view. The three clouds use separate animation resources.
        cloudOneTranslateAnimation = AnimationUtils.loadAnimation(AirCleanerCTwoControlActivity.this, R.anim.cloud_translate_anim_one);
        cloudOneIv.startAnimation(cloudOneTranslateAnimation);
        cloudOneTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                cloudOneIv.startAnimation(cloudOneTranslateAnimation);
            }
        });
    }

    private void cloudTwoAnim(){
        cloudTwoTranslateAnimation = AnimationUtils.loadAnimation(AirCleanerCTwoControlActivity.this, R.anim.cloud_translate_anim_two);
        cloudTwoIv.startAnimation(cloudTwoTranslateAnimation);
        cloudTwoTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                cloudTwoIv.startAnimation(cloudTwoTranslateAnimation);
            }
        });
    }

    private void cloudThreeAnim(){
        cloudThreeTranslateAnimation = AnimationUtils.loadAnimation(AirCleanerCTwoControlActivity.this, R.anim.cloud_translate_anim_three);
        cloudThreeIv.startAnimation(cloudThreeTranslateAnimation);
        cloudThreeTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                cloudThreeIv.startAnimation(cloudThreeTranslateAnimation);
            }
        });
    }

    /**
     * 分享图片到指定平台
     * @param platform 1 QQ空间，2 朋友圈
     */
    private void shareToPlatform(int platform) {
        // Without a screenshot name nothing is shared.
        if (TextUtils.isEmpty(shareImageName)) {
            return;
        }

        File targetDir = new FileStorage().getIconDir();
        File logoFile = new File(targetDir, shareImageName);

        Platform.ShareParams sp = new Platform.ShareParams();
        Platform sharePlatform = null;

        switch (platform) {
            case 1:
                sp.setTitleUrl("http://www.airbrand.example");
                sp.setSite(getResources().getString(R.string.app_name));
                sp.setSiteUrl("http://www.airbrand.example");

                // If the matching client app is not installed, a toast is shown and the share is
                // abandoned before any parameters are sent.
                sharePlatform = ShareSDK.getPlatform(QZone.NAME);

                // 判断是不是安装了 对应客户端
                if (!sharePlatform.isClientValid()){
                    T.showShort(this, getResources().getString(R.string.please_instrall_qq));
                    return;
                }
                break;
            case 2:
                // 图片分享
                sp.setShareType(2);

                sharePlatform = ShareSDK.getPlatform(WechatMoments.NAME);

                // 判断是不是安装了 对应客户端
                if (!sharePlatform.isClientValid()){
                    T.showShort(this, getResources().getString(R.string.please_instrall_wx));
                    return;
                }
                break;
        }

        sp.setTitle(getResources().getString(R.string.app_name));
        sp.setText(getResources().getString(R.string.app_name));
        // When the screenshot file is missing, an empty image path is passed and the title and
        // text are shared without it.
        if (!logoFile.exists() || TextUtils.isEmpty(logoFile.getAbsolutePath())) {
            sp.setImagePath("");
        } else {
            sp.setImagePath(logoFile.getAbsolutePath());
        }

        sharePlatform.setPlatformActionListener(new PlatformActionListener() {
            // Each completed share starts ShareScoreTask on a new thread. Its result codes come
            // back to mHandler. Errors and cancels are ignored.
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                // 增加积分
                ShareScoreTask shareScoreTask = new ShareScoreTask(AirCleanerCTwoControlActivity.this, mHandler, 2);
                new Thread(shareScoreTask).start();
            }

            public void onError(Platform platform, int action, Throwable throwable) {
            }

            public void onCancel(Platform platform, int action) {
            }
        });
        sharePlatform.share(sp);
    }
}
