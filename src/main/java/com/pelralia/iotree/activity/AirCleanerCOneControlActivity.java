/*
 * Shows one networked air purifier, found by the "mac" intent extra, and lets the user control it.
 * The activity binds to NetworkService through a pair of Messengers. Each user action flips a
 * local state field, redraws that control at once and sends a what code with a Bundle of mac,
 * booleanTag and intTag. The service's what 12289 makes updateData copy the device state from
 * DeviceHolder and redraw the screen through updateUI. Background tasks for the outdoor PM reading
 * and the share reward use the same main-thread handler, which also runs the one-second filter
 * blink loop; two pre-inflated pager pages hold the buttons.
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
 * A single onClick serves the screen buttons and also the buttons inside the dialogs and popup,
 * because every dialog registers this activity as its listener; the pager, long-click and checkbox
 * callbacks are implemented here as well.
 */
public class AirCleanerCOneControlActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "AirCleanerCOneControlActivity";

    private ViewPager viewpager;
    /**
     * Holds the two pre-inflated pages in order: index 0 is the switch, auto, sleep and timer
     * page, and index 1 the UV, ion, lock and filter page. onPageSelected relies on this order.
     */
    private ArrayList<View> views;
    private View firstView;
    private View secondView;
    private TextView switchTv;
    private TextView autoTv;
    private TextView sleepTv;
    private TextView timerTv;
    private TextView uvTv;
    private TextView ionTv;
    private TextView lockTv;
    private TextView filterSetTv;
    private ImageView animationView;
    private TextView pmUnitTv;
    private TextView pmValueTv;
    private TextView temperatureValueTv;
    private TextView humidityValueTv;
    private TextView filterAgeValueTv;
    private TextView pmQualityTv;
    private TextView outdoorPmValueTv;
    private TextView pmShowTv;
    private View pmLine;
    private SeekBar seekBak;
    private RelativeLayout topRightRel;
    private RelativeLayout lcLockedRel;
    private RelativeLayout lcLockedBgRel;
    private ImageView cloudOneIv;
    private ImageView cloudTwoIv;
    private ImageView cloudThreeIv;
    private ImageView switchIv;
    private ImageView cancelLockIv;
    private ImageView topRightIv;
    private ImageView autoIv;
    private ImageView sleepIv;
    private ImageView timerIv;
    private ImageView uvIv;
    private ImageView ionIv;
    private ImageView lockIv;
    private ImageView filterSetIv;
    private ImageView leftIv;
    private ImageView rightIv;
    private ImageView faProgressIv;
    private ImageView isOnlineIv;
    private ImageView ionShowIv;
    private ImageView uvShowIv;
    private ImageView airVolumeSIv;

    /**
     * Each dialog field holds the latest instance, so onDestroy and the next call of the matching
     * builder can dismiss it.
     */
    private Dialog setTimeDialog;
    private Dialog shareDialog;
    private Dialog ifOpenLCDialog;
    private Dialog cartridgeAlarmDialog;

    /**
     * Filled each time the timer dialog is built and read again on confirm, so they are null until
     * that dialog is first shown.
     */
    private TextView setTimeResultTv;
    private WheelView mHour;
    private List<String> hour;
    private CheckBox timeOnOffCb;

    private RelativeLayout shareToMomentsRel;
    private RelativeLayout shareToQzoneRel;
    private ImageView shareCancelIv;

    private RelativeLayout confirmTimerRel;
    private RelativeLayout cancelTimerRel;

    private RelativeLayout shareCancelRel;
    private RelativeLayout confirmLcRel;
    private RelativeLayout cancelLcRel;
    private RelativeLayout confirmAlarmRel;

    /**
     * Fetched again from DeviceHolder on resume and on every 12289 update. It stays null when the
     * mac is missing or unknown, and then sendInstructionDatas drops every command.
     */
    private Device device;
    /**
     * Read once from the intent in initView. It is the lookup key for DeviceHolder and the extra
     * passed to the history and edit screens.
     */
    private String mac;
    /**
     * Set from bindService's result. doUnbindService checks it so that unbindService is called
     * only after a successful bind, and clears it afterwards.
     */
    private boolean isBound;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every send path checks
     * it first, so commands issued while disconnected are dropped.
     */
    private Messenger mService;

    private boolean switchState; //开关状态

    /**
     * These what codes share one switch with 12289 from the service, so all of them must stay
     * distinct: 4369, 8738 and 13107 here, 17476 and 26214 for the share results, and 21845 for
     * share failure.
     */
    public static final int MSG_GET_PM_OUTSIDE_SUCCESS = 0x1111;   //室外获取pm2.5的值
    /**
     * Each START message flips the filter button between two images and posts itself again one
     * second later. A single START therefore keeps the blink going until STOP_SHOW_ALARM removes
     * the pending copies.
     */
    private static final int START_SHOW_ALARM = 0x2222;
    private static final int STOP_SHOW_ALARM = 0x3333;

    /**
     * True when the device is either connected locally or online. It decides whether the PM
     * reading is shown and whether the controls get their active look.
     */
    private boolean wifiState; //连接状态
    private boolean autoState; //自动状态
    private boolean sleepState; //睡眠状态
    private boolean uvState; //紫外线状态
    private boolean ionState; //负离子状态
    private boolean lcState; //童锁状态

    /**
     * Fan level from 1 to 5 as changeWindSpeed maps it. faLevelRank and changeFaLevel also accept
     * 0 and treat it like 1.
     */
    private int faLevel = 1; //速率大小

    private int temperatueValue; //室内温度
    private int humidityValue; //室内湿度
    private int outdoorPmValue; //室外 pm2.5
    private int indoorPmValue; //室内 pm2.5
    /**
     * Compared with 150 in several places: at 150 or below the filter alarm colour is used and the
     * filter button becomes clickable. updateUI shows the value as a percentage of 3000.
     */
    private int filterAgeValue; //滤芯寿命

    /**
     * Minutes as reported by the device. The UI rounds it down to whole hours, and 0 means no
     * timer.
     */
    private int timerValue; //定时时间值

    /**
     * Whether the filter is due, meaning filterAgeValue is at most 150. onPageSelected passes it
     * to the method of the same name when page 1 is shown.
     */
    private boolean showAlarmAnim;
    /**
     * Phase of the blink: true means the next START message draws the highlighted image.
     */
    private boolean showBlueAlarmPic;

    /**
     * Codes for the share-reward result, handled in mHandler's switch. ShareScoreTask receives
     * mHandler in shareToPlatform. Success shows nothing, failure shows the text in msg.obj, and a
     * net error shows a fixed string.
     */
    public static final int SHARE_SCORE_SUCCESS = 0x4444;
    public static final int SHARE_SCORE_NET_ERROR = 0x6666;
    public static final int SHARE_SCORE_FAILED = 0x5555;

    /**
     * File name of the screenshot taken just before each share. shareToPlatform resolves it inside
     * FileStorage's icon directory.
     */
    private String shareImageName;

    /**
     * Created with the default constructor while the activity is built on the main thread, so
     * every case runs on the UI thread, even for messages from the service or background tasks.
     * Cases that touch views check activityIsAlive first, because messages can still arrive after
     * onDestroy.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String pmInfo;
            String strRep;
            switch (msg.what) {
                case 12289:
                    // The service's update signal carries no data; updateData reads DeviceHolder
                    // again by itself.
                    if (activityIsAlive()) {
                        updateData();
                    }
                    break;
                case MSG_GET_PM_OUTSIDE_SUCCESS:
                    // The outdoor PM response text arrives as obj. Empty or null text is ignored,
                    // and the old reading stays on screen.
                    pmInfo = (String) msg.obj;
                    if (!TextUtils.isEmpty(pmInfo)) {
                        parserOutSidePm(pmInfo);
                    }
                    break;

                case START_SHOW_ALARM:
                    if (activityIsAlive()) {
                        if (showBlueAlarmPic) {
                            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_filter_reset_click).into(filterSetIv);
                            filterSetTv.setTextColor(Color.parseColor("#7DCFFA"));
                        } else {
                            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_filter_reset_normal).into(filterSetIv);
                            filterSetTv.setTextColor(Color.parseColor("#CCD4D7"));
                        }
                    }
                    // The flip and the repost happen even when the activity is gone, so only a
                    // STOP_SHOW_ALARM message, which onDestroy sends, ends the loop.
                    showBlueAlarmPic = !showBlueAlarmPic;
                    mHandler.sendEmptyMessageDelayed(START_SHOW_ALARM, 1000);
                    break;

                case STOP_SHOW_ALARM:
                    //关闭滤芯的动画
                    mHandler.removeMessages(START_SHOW_ALARM);
                    // Resetting the phase makes the next START begin with the highlighted image.
                    showBlueAlarmPic = false;
                    if (activityIsAlive()) {
                        filterSetTv.setTextColor(Color.parseColor("#CCD4D7"));
                        Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_filter_reset_normal).into(filterSetIv);
                    }
                    break;

                case SHARE_SCORE_SUCCESS:
                    // A successful reward gives no feedback on this screen.
                    break;
                case SHARE_SCORE_FAILED:
                    strRep = (String) msg.obj;
                    // An empty or null reason shows no toast.
                    if (!TextUtils.isEmpty(strRep)) {
                        T.showShort(AirCleanerCOneControlActivity.this, strRep);
                    }
                    break;
                case SHARE_SCORE_NET_ERROR:
                    T.showShort(AirCleanerCOneControlActivity.this, getResources().getString(R.string.net_error));
                    break;
            }
        }
    };

    /**
     * Passed as replyTo on connect, on disconnect and with every command, so the service has a
     * channel back into mHandler.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder so that all later sends go through the same Messenger.
            mService = new Messenger(service);
            try {
                // What 1 with replyTo is the first message after connecting. doUnbindService sends
                // what 2 with the same replyTo before it unbinds.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing it makes sendInstructionDatas, reLink and doUnbindService skip sending once
            // the connection is lost.
            mService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate. setDefaultData and the cloud animations below
        // read view fields that initView fills, so those fields must already be assigned when
        // these calls run.
        setContentView(R.layout.activity_air_cleaner_c_one_control);
        super.onCreate(savedInstanceState);
        setDefaultData();
        cloudOneAnim();
        cloudTwoAnim();
        cloudThreeAnim();
        // ShareSDK is initialised here because shareToPlatform later calls ShareSDK.getPlatform
        // when a share button is tapped.
        ShareSDK.initSDK(this);
    }

    /**
     * Looks up views in three roots: page-1 widgets inside firstView, page-2 widgets inside
     * secondView, and the rest in the activity layout. A widget searched in the wrong root comes
     * back null.
     */
    @Override
    protected void initView() {
        super.initView();
        viewpager = (ViewPager) findViewById(R.id.view_pager);
        views = new ArrayList<>();
        // Both pages are inflated once with no parent and reused by MyPagerAdapter, so the widget
        // fields found in them stay valid while a page is off screen.
        firstView = getLayoutInflater().inflate(R.layout.switch_and_so_on_c_one, null);
        secondView = getLayoutInflater().inflate(R.layout.uv_and_so_on_c_one, null);
        views.add(firstView);
        views.add(secondView);
        viewpager.setAdapter(new MyPagerAdapter());

        switchTv = (TextView) firstView.findViewById(R.id.switch_tv);
        autoTv = (TextView) firstView.findViewById(R.id.auto_tv);
        sleepTv = (TextView) firstView.findViewById(R.id.sleep_tv);
        timerTv = (TextView) firstView.findViewById(R.id.timer_tv);
        uvTv = (TextView) secondView.findViewById(R.id.uv_tv);
        ionTv = (TextView) secondView.findViewById(R.id.ion_tv);
        lockTv = (TextView) secondView.findViewById(R.id.lock_tv);
        filterSetTv = (TextView) secondView.findViewById(R.id.filter_set_tv);
        pmUnitTv = (TextView) findViewById(R.id.pm_unit_tv);
        pmValueTv = (TextView) findViewById(R.id.pm_value_tv);
        temperatureValueTv = (TextView) findViewById(R.id.temperature_value_tv);
        humidityValueTv = (TextView) findViewById(R.id.humidity_value_tv);
        filterAgeValueTv = (TextView) findViewById(R.id.filter_age_value_tv);
        pmQualityTv = (TextView) findViewById(R.id.pm_quality_tv);
        outdoorPmValueTv = (TextView) findViewById(R.id.outdoor_pm_value_tv);
        pmShowTv = (TextView) findViewById(R.id.pm_show_tv);
        pmLine = findViewById(R.id.pm_line);
        seekBak = (SeekBar) findViewById(R.id.seek_bak);
        topRightRel = (RelativeLayout) findViewById(R.id.top_right_rel);
        lcLockedRel = (RelativeLayout) findViewById(R.id.lc_locked_rel);
        lcLockedBgRel = (RelativeLayout) findViewById(R.id.lc_locked_bg_rel);
        cloudOneIv = (ImageView) findViewById(R.id.cloud_one_iv);
        cloudTwoIv = (ImageView) findViewById(R.id.cloud_two_iv);
        cloudThreeIv = (ImageView) findViewById(R.id.cloud_three_iv);
        switchIv = (ImageView) firstView.findViewById(R.id.switch_iv);
        cancelLockIv = (ImageView) findViewById(R.id.cancel_lock_iv);
        topRightIv = (ImageView) findViewById(R.id.top_right_iv);
        autoIv = (ImageView) firstView.findViewById(R.id.auto_iv);
        sleepIv = (ImageView) firstView.findViewById(R.id.sleep_iv);
        timerIv = (ImageView) firstView.findViewById(R.id.timer_iv);
        uvIv = (ImageView) secondView.findViewById(R.id.uv_iv);
        ionIv = (ImageView) secondView.findViewById(R.id.ion_iv);
        lockIv = (ImageView) secondView.findViewById(R.id.lock_iv);
        filterSetIv = (ImageView) secondView.findViewById(R.id.filter_set_iv);
        leftIv = (ImageView) findViewById(R.id.left_iv);
        rightIv = (ImageView) findViewById(R.id.right_iv);
        animationView = (ImageView) findViewById(R.id.animation_view);
        faProgressIv = (ImageView) findViewById(R.id.fa_progress_iv);
        isOnlineIv = (ImageView) findViewById(R.id.is_online_iv);
        ionShowIv = (ImageView) findViewById(R.id.ion_show_iv);
        uvShowIv = (ImageView) findViewById(R.id.uv_show_iv);
        airVolumeSIv = (ImageView) findViewById(R.id.air_volume_s_iv);

        // device is looked up here only when the intent carries a non-empty mac; otherwise it
        // stays null at this point.
        Intent intent = getIntent();
        if (intent != null) {
            mac = intent.getStringExtra("mac");
            if (!TextUtils.isEmpty(mac)) {
                device = DeviceHolder.getInstance().getDevice(mac);
            }
        }
    }

    /**
     * Every control routes to this activity's onClick, except two. The seek bar has its own
     * listener, and the lock overlay's cancel icon reacts only to a long press.
     */
    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        uvIv.setOnClickListener(this);
        ionIv.setOnClickListener(this);
        lockIv.setOnClickListener(this);
        autoIv.setOnClickListener(this);
        sleepIv.setOnClickListener(this);
        timerIv.setOnClickListener(this);
        switchIv.setOnClickListener(this);
        pmValueTv.setOnClickListener(this);
        topRightRel.setOnClickListener(this);
        filterSetIv.setOnClickListener(this);
        airVolumeSIv.setOnClickListener(this);
        viewpager.setOnPageChangeListener(this);
        cancelLockIv.setOnLongClickListener(this);

        // onProgressChanged ignores fromUser, so a setProgress call from changeFaLevel also sends
        // a fan command through changeWindSpeed.
        seekBak.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                changeWindSpeed(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Binds on every resume and refreshes the title from the holder. It then starts the outdoor PM
     * task on its own thread with mHandler; the handler expects that result as
     * MSG_GET_PM_OUTSIDE_SUCCESS with the response string in obj.
     */
    @Override
    protected void onResume() {
        super.onResume();
        doBindService();
        if (!TextUtils.isEmpty(mac)) {
            device = DeviceHolder.getInstance().getDevice(mac);
            if (device != null) {
                topTitle.setText(device.getDeviceName());
            }
        }
        new Thread(new GetLastPmOutSideTask(mHandler, this, mac, 1)).start();
    }

    /**
     * Unbinds and dismisses all four dialogs so that none of them outlives the window. The STOP
     * message clears any pending blink messages, and its view updates are skipped because the
     * handler checks activityIsAlive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        dissmissDialog(setTimeDialog);
        dissmissDialog(shareDialog);
        dissmissDialog(ifOpenLCDialog);
        dissmissDialog(cartridgeAlarmDialog);
        mHandler.sendEmptyMessage(STOP_SHOW_ALARM);
    }

    /**
     * Sends what 4113 with no bundle and no replyTo, and only while connected. A RemoteException
     * is swallowed.
     */
    @Override
    public void reLink() {
        if (mService != null) {
            try {
                Message msg = Message.obtain(null, 4113);
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts NetworkService if it is not running. The returned flag records
     * whether a bind is in effect, for doUnbindService.
     */
    private void doBindService() {
        isBound = bindService(new Intent(this, NetworkService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The what 2 message goes out first, while the connection is still bound, and only then is
     * unbindService called.
     */
    private void doUnbindService() {
        if (mService != null) {
            try {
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
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Moves the two indicator dots and recolours the filter text for both pages. Page 0 stops the
     * filter blink, and page 1 starts it only when filterAgeValue is 150 or below. For example,
     * with filterAgeValue 120, selecting page 1 makes the button clickable and starts the
     * one-second blink; going back to page 0 stops it.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                if (activityIsAlive()) {
                    leftIv.setBackgroundResource(R.drawable.blue_oval);
                    rightIv.setBackgroundResource(R.drawable.gray_oval);

                    // Page 0 keeps the alarm colour on the filter text but stops the blink, since
                    // the filter button sits on page 1.
                    if (filterAgeValue <= 150) {
                        filterAgeValueTv.setTextColor(Color.parseColor("#FF777E"));
                    } else {
                        filterAgeValueTv.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    showAlarmAnim(false);
                }
                break;

            case 1:
                if (activityIsAlive()) {
                    leftIv.setBackgroundResource(R.drawable.gray_oval);
                    rightIv.setBackgroundResource(R.drawable.blue_oval);
                    if (filterAgeValue <= 150) {
                        filterAgeValueTv.setTextColor(Color.parseColor("#FF777E"));
                        filterSetIv.setClickable(true);
                        showAlarmAnim = true;
                    } else {
                        filterAgeValueTv.setTextColor(Color.parseColor("#FFFFFF"));
                        filterSetTv.setTextColor(Color.parseColor("#CCD4D7"));
                        Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.five_keyboard_filter_reset_normal).into(filterSetIv);
                        filterSetIv.setClickable(false);
                        showAlarmAnim = false;
                    }
                    showAlarmAnim(showAlarmAnim);
                }
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves the two fixed views from the views list and never creates pages. instantiateItem
     * returns the view itself as the key, which is why isViewFromObject compares references and
     * destroyItem removes the same view again.
     */
    public class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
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
    }

    /**
     * The toggle buttons follow one pattern: flip the field, redraw that control, then send the
     * command with the new value in booleanTag and 0 in intTag. The UI changes even when
     * sendInstructionDatas drops the command, and the next 12289 update overwrites the fields with
     * the device's own state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_right_rel:
                showPopupWindow(topRightRel);
                break;
            case R.id.switch_iv:
                switchState = !switchState;
                // updateSwitchState uses the new switchState together with wifiState, so switching
                // off greys the PM panel and disables the other controls right away.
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
            case R.id.uv_iv:
                uvState = !uvState;
                updateUvState();
                sendInstructionDatas(8210, uvState, 0);
                break;
            case R.id.ion_iv:
                ionState = !ionState;
                updateIonState();
                sendInstructionDatas(8211, ionState, 0);
                break;
            case R.id.share_to_moments_rel:
                dissmissDialog(shareDialog);
                // getIcon returns the file name that shareToPlatform looks up in FileStorage's
                // icon directory. An empty name makes shareToPlatform return without sharing.
                shareImageName = CutPictureUtil.getIcon(AirCleanerCOneControlActivity.this);
                // Flag 2 selects WeChat Moments and flag 1 selects QZone in shareToPlatform.
                shareToPlatform(2);
                break;
            case R.id.share_to_q_zone_rel:
                dissmissDialog(shareDialog);
                shareImageName = CutPictureUtil.getIcon(AirCleanerCOneControlActivity.this);
                shareToPlatform(1);
                break;
            case R.id.share_cancel_iv:
                dissmissDialog(shareDialog);
                break;
            case R.id.cancel_timer_rel:
                dissmissDialog(setTimeDialog);
                break;
            case R.id.confirm_lc_rel:
                dissmissDialog(ifOpenLCDialog);
                // Confirming the dialog is what turns the lock on from this screen: lcState is
                // set, the overlay appears, and 8213 goes out with true.
                lcState = true;
                lockState();
                sendInstructionDatas(8213, true, 0);
                break;
            case R.id.cancel_lc_rel:
                dissmissDialog(ifOpenLCDialog);
                break;
            case R.id.confirm_alarm_rel:
                dissmissDialog(cartridgeAlarmDialog);
                break;
            case R.id.confirm_timer_rel:
                dissmissDialog(setTimeDialog);
                // The checkbox decides between setting and clearing the timer; the wheel value is
                // ignored when the box is unchecked.
                if (timeOnOffCb.isChecked()) {
                    Glide.with(this).load(R.drawable.nine_keyboard_timing_on).into(timerIv);
                    timerTv.setTextColor(Color.parseColor("#7DCFFA"));
                    // The wheel item, for example "05", parses to 5 hours. timerValue keeps
                    // minutes, as the device reports them; 8216 takes the hours, timer off sends 0.
                    timerValue = Integer.parseInt(mHour.getSeletedItem()) * 60;
                    timerTv.setText(getResources().getString(R.string.timer_type) + " " + timerValue / 60 + getResources().getString(R.string.hour));
                    sendInstructionDatas(8216, false, Integer.parseInt(mHour.getSeletedItem()));
                } else {
                    timerValue = 0;
                    Glide.with(this).load(R.drawable.nine_keyboard_timing_off).into(timerIv);
                    timerTv.setText(getResources().getString(R.string.timer_type) + " " + timerValue + "h");
                    timerTv.setTextColor(Color.parseColor("#CCD4D7"));
                    sendInstructionDatas(8216, false, 0);
                }
                break;

            case R.id.lock_iv:
                // Turning the lock on only opens the confirmation dialog; lcState and 8213 with
                // true follow from confirm_lc_rel. Turning it off sends at once.
                if (!lcState) {
                    ifOpenLcDialog();
                } else {
                    lcState = false;
                    sendInstructionDatas(8213, false, 0);
                    Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_lock_off).into(lockIv);
                    lockTv.setTextColor(Color.parseColor("#CCD4D7"));
                }
                break;

            case R.id.filter_set_iv:
                showCartridgeAlarmDialog();
                break;

            case R.id.pm_value_tv:
                Intent pmHistoryIntent = new Intent(AirCleanerCOneControlActivity.this, PmDatasHistoryActivity.class);
                // The mac is passed as "macString", or as an empty string when the screen has
                // none.
                pmHistoryIntent.putExtra("macString", !TextUtils.isEmpty(mac) ? mac : "");
                startActivity(pmHistoryIntent);
                break;

            case R.id.air_volume_s_iv:
                // Passes the current level to changeFaLevel, which moves the seek bar. The
                // seek-bar listener then works out faLevel again from the new progress and sends
                // 8212.
                changeFaLevel(faLevel);
                break;
        }
    }

    /**
     * A long press on the overlay's cancel icon unlocks from the lock screen itself: it clears
     * lcState, sends 8213 with false, hides both overlay layers and resets the lock button.
     * Returning false reports the long click as not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.cancel_lock_iv) {
            lcState = false;
            sendInstructionDatas(8213, false, 0);
            lcLockedBgRel.setVisibility(View.GONE);
            lcLockedRel.setVisibility(View.GONE);
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_lock_off).into(lockIv);
            lockTv.setTextColor(Color.parseColor("#CCD4D7"));
        }
        return false;
    }

    /**
     * The timer dialog attaches this listener after its initial setChecked, so the status text
     * changes here only when the box changes afterwards.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.time_on_off_cb:
                if (isChecked) {
                    setTimeResultTv.setText(getResources().getString(R.string.timer_open));
                } else {
                    setTimeResultTv.setText(getResources().getString(R.string.timer_close));
                }
                break;
        }
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Only shows the two layers of the lock overlay. It neither sends a command nor changes
     * lcState, so callers do both themselves.
     */
    private void lockState() {
        lcLockedBgRel.setVisibility(View.VISIBLE);
        lcLockedRel.setVisibility(View.VISIBLE);
    }

    /**
     * Every device command goes through here. It needs a connected service, a known device and a
     * non-empty device mac; if any of them is missing, the command is dropped without notice, and
     * so is a RemoteException. The Bundle travels as msg.obj, which must be a Parcelable framework
     * class when sent across processes, and replyTo lets the service answer on mHandler.
     */
    private void sendInstructionDatas(int sendTag, boolean booleanTag, int intTag) {
        if (mService != null && device != null && !TextUtils.isEmpty(device.getMac())) {
            Bundle bundle = new Bundle();
            bundle.putString("mac", device.getMac());
            bundle.putBoolean("booleanTag", booleanTag);
            bundle.putInt("intTag", intTag);
            Message msg = Message.obtain(null, sendTag, bundle);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Turns a fan level into a seek-bar position taken from a ShuffleUtil getter. Levels 0 and 1
     * use the same getter, and levels outside 0 to 5 change nothing. The setProgress call feeds
     * back through onProgressChanged into changeWindSpeed.
     */
    private void changeFaLevel(int faLevel) {
        switch (faLevel) {
            case 0:
                seekBak.setProgress(ShuffleUtil.getArrayTwoDataCOne());
                break;
            case 1:
                seekBak.setProgress(ShuffleUtil.getArrayTwoDataCOne());
                break;
            case 2:
                seekBak.setProgress(ShuffleUtil.getArrayThreeDataCOne());
                break;
            case 3:
                seekBak.setProgress(ShuffleUtil.getArrayFourDataCOne());
                break;
            case 4:
                seekBak.setProgress(ShuffleUtil.getArrayFiveDataCOne());
                break;
            case 5:
                seekBak.setProgress(ShuffleUtil.getArrayOneDataCOne());
                break;
        }
    }

    /**
     * The mac from the intent is the lookup key. If the holder returns null, the state fields keep
     * their old values and the UI is not redrawn.
     */
    private void updateData() {
        device = DeviceHolder.getInstance().getDevice(mac);
        if (device != null) {
            switchState = device.isPw();
            autoState = device.isMo();
            sleepState = device.isSl();
            timerValue = device.getTi();
            faLevel = device.getFa();
            uvState = device.isUv();
            ionState = device.isIon();
            lcState = device.isLc();
            wifiState = device.isLocalConnect() || device.isOnline();
            temperatueValue = device.getThTemperature();
            humidityValue = device.getThDampness();
            indoorPmValue = device.getPmValue();
            filterAgeValue = device.getFiTime();
            updateUI();
        }
    }

    /**
     * Splits the progress into five levels at the 12.5, 37.5, 62.5 and 87.5 marks: 0 to 12 gives
     * 1, 13 to 37 gives 2, 38 to 62 gives 3, 63 to 87 gives 4, and 88 to 100 gives 5. For example,
     * progress 50 falls between 37.5 and 62.5 and yields 3. A progress outside 0 to 100 matches no
     * branch, keeps the previous level, and still redraws and sends it.
     */
    private void changeWindSpeed(int progress) {
        if (progress >= 0 && progress <= 12.5) {
            faLevel = 1;
        } else if (progress > 12.5 && progress <= 37.5) {
            faLevel = 2;
        } else if (progress > 37.5 && progress <= 62.5) {
            faLevel = 3;
        } else if (progress > 62.5 && progress <= 87.5) {
            faLevel = 4;
        } else if (progress > 87.5 && progress <= 100) {
            faLevel = 5;
        }
        faLevelRank(faLevel);
        sendInstructionDatas(8212, false, faLevel);
    }

    /**
     * filterAgeValue starts at 151, just above the 150 threshold, so the filter alarm stays off
     * until a device value arrives. The final updateData redraws everything when the holder
     * already has the device, and leaves the views as they are otherwise.
     */
    private void setDefaultData() {
        filterAgeValue = 151;
        TextFaceUtils.setTextTypeC(AirCleanerCOneControlActivity.this, pmValueTv);
        leftIv.setBackgroundResource(R.drawable.blue_oval);
        rightIv.setBackgroundResource(R.drawable.gray_oval);
        topRightRel.setVisibility(View.VISIBLE);
        topRightIv.setVisibility(View.VISIBLE);
        topRightIv.setBackgroundResource(R.drawable.selector_more);
        updateData();
    }

    /**
     * Redraws every widget from the state fields and reads nothing else; updateData calls it right
     * after copying the device state.
     */
    private void updateUI() {
        if (wifiState) {
            // Pads the reading to three digits while connected: 7 shows as "007", 42 as "042" and
            // 150 as "150". Zero and negative values fall to the last branch and show unpadded.
            if (indoorPmValue > 0 && indoorPmValue < 10) {
                pmValueTv.setText("00" + indoorPmValue);
            } else if (indoorPmValue >= 10 && indoorPmValue < 100) {
                pmValueTv.setText("0" + indoorPmValue);
            } else {
                pmValueTv.setText(indoorPmValue + "");
            }
        } else {
            // A dash replaces the reading when the device is neither locally connected nor online.
            pmValueTv.setText("-");
        }

        temperatureValueTv.setText(temperatueValue + getResources().getString(R.string.temperature_unit));
        humidityValueTv.setText(humidityValue + getResources().getString(R.string.precent_unit));
        // At 150 or below, the alarm colour is set and the button is enabled, but blinking starts
        // only when page 1 is selected. Above 150, any blinking is stopped here.
        if (filterAgeValue <= 150) {
            filterAgeValueTv.setTextColor(Color.parseColor("#FF777E"));
            filterSetIv.setClickable(true);
            showAlarmAnim = true;
        } else {
            filterAgeValueTv.setTextColor(Color.parseColor("#FFFFFF"));
            filterSetTv.setTextColor(Color.parseColor("#CCD4D7"));
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_filter_reset_normal).into(filterSetIv);
            filterSetIv.setClickable(false);
            showAlarmAnim = false;
            // A filter no longer due stops any blinking that page 1 started.
            showAlarmAnim(false);
        }
        // Shows the filter value as a percentage of 3000, rounded by DecimalFormat: 1500 gives
        // "50", 150 gives "5", and 151 gives 5.03, which shows as "5".
        filterAgeValueTv.setText(getResources().getString(R.string.filter_age) + "  " + new DecimalFormat("0").format(filterAgeValue * 100f / 3000f) + getResources().getString(R.string.precent_unit));
        if (wifiState) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.wifi_link_mark).into(isOnlineIv);
        } else {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.wifi_unlink_mark).into(isOnlineIv);
        }
        // updateSwitchState runs after the value fields are set, because it reads indoorPmValue
        // and wifiState to pick the quality circle and the active look.
        faLevelRank(faLevel);
        updateSwitchState();
        updateAutoState();
        updateSleepState();
        updateUvState();
        updateIonState();
        // Rounds the device's minutes down to whole hours: 135 shows 2, 30 shows 0, and exactly
        // 720 shows 12. A value above 720 matches no branch; the previous text stays while the
        // icon still turns on.
        if (timerValue != 0) {
            if (timerValue > 0 && timerValue < 60) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 0" + getResources().getString(R.string.hour));
            } else if (timerValue >= 60 && timerValue < 120) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 1" + getResources().getString(R.string.hour));
            } else if (timerValue >= 120 && timerValue < 180) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 2" + getResources().getString(R.string.hour));
            } else if (timerValue >= 180 && timerValue < 240) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 3" + getResources().getString(R.string.hour));
            } else if (timerValue >= 240 && timerValue < 300) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 4" + getResources().getString(R.string.hour));
            } else if (timerValue >= 300 && timerValue < 360) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 5" + getResources().getString(R.string.hour));
            } else if (timerValue >= 360 && timerValue < 420) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 6" + getResources().getString(R.string.hour));
            } else if (timerValue >= 420 && timerValue < 480) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 7" + getResources().getString(R.string.hour));
            } else if (timerValue >= 480 && timerValue < 540) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 8" + getResources().getString(R.string.hour));
            } else if (timerValue >= 540 && timerValue < 600) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 9" + getResources().getString(R.string.hour));
            } else if (timerValue >= 600 && timerValue < 660) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 10" + getResources().getString(R.string.hour));
            } else if (timerValue >= 660 && timerValue < 720) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 11" + getResources().getString(R.string.hour));
            } else if (timerValue == 720) {
                timerTv.setText(getResources().getString(R.string.timer_type) + " 12" + getResources().getString(R.string.hour));
            }
            Glide.with(this).load(R.drawable.nine_keyboard_timing_on).into(timerIv);
            timerTv.setTextColor(Color.parseColor("#7DCFFA"));
        } else {
            Glide.with(this).load(R.drawable.nine_keyboard_timing_off).into(timerIv);
            timerTv.setTextColor(Color.parseColor("#CCD4D7"));
            timerTv.setText(getResources().getString(R.string.timer_type));
        }
        // When lcState is true, only the overlay is shown. When it is false, the overlay is hidden
        // and the lock button gets its off look again.
        if (lcState) {
            lockState();
        } else {
            lcLockedBgRel.setVisibility(View.GONE);
            lcLockedRel.setVisibility(View.GONE);
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_lock_off).into(lockIv);
            lockTv.setTextColor(Color.parseColor("#CCD4D7"));
        }
    }

    /**
     * Starts or stops the blink loop by posting to the handler rather than drawing directly; every
     * start posts a new START message.
     */
    private void showAlarmAnim(boolean showAnim) {
        if (showAnim) {
            mHandler.sendEmptyMessage(START_SHOW_ALARM);
        } else {
            mHandler.sendEmptyMessage(STOP_SHOW_ALARM);
        }
    }

    /**
     * Builds a fresh popup below the given anchor on each tap. Edit opens EditDeviceActivity with
     * the mac, or an empty string if there is none, and share opens the share dialog; both dismiss
     * the popup first.
     */
    private void showPopupWindow(View view) {
        View contentView = LayoutInflater.from(AirCleanerCOneControlActivity.this).inflate(R.layout.choose_edit_share_popup_dialog, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        // A background drawable is set because setOutsideTouchable dismisses the popup on outside
        // touches only when the popup has a background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets every touch go on to the popup's own handling.
                return false;
            }
        });
        RelativeLayout editRel = (RelativeLayout) contentView.findViewById(R.id.edit_rel);
        RelativeLayout shareRel = (RelativeLayout) contentView.findViewById(R.id.share_rel);
        editRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Intent editIntent = new Intent(AirCleanerCOneControlActivity.this, EditDeviceActivity.class);
                editIntent.putExtra("mac", !TextUtils.isEmpty(mac) ? mac : "");
                startActivity(editIntent);
            }
        });
        shareRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showShareDialog();
            }
        });
        popupWindow.showAsDropDown(view);
    }

    /**
     * Builds a new timer dialog each time after dismissing any old one, at 90% of the screen
     * width. Its widgets are kept in fields because onClick reads timeOnOffCb and mHour when
     * confirm is pressed. Any exception while building is swallowed, leaving whatever part was
     * already built.
     */
    private void showTimeSetDialog() {
        dissmissDialog(setTimeDialog);
        try {
            setTimeDialog = new Dialog(this);
            setTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(R.layout.set_time_dialog, null);
            setTimeDialog.setContentView(view);
            setTimeDialog.setCanceledOnTouchOutside(true);
            Display d = AirCleanerCOneControlActivity.this.getWindowManager().getDefaultDisplay();
            Window dialogWindow = setTimeDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (d.getWidth() * 0.9);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);

            // show dialog
            setTimeDialog.show();

            timeOnOffCb = (CheckBox) view.findViewById(R.id.time_on_off_cb);//是否打开定时器
            setTimeResultTv = (TextView) view.findViewById(R.id.set_time_result_tv);//定时 或 不定时
            mHour = (WheelView) view.findViewById(R.id.wv_hour);//时刻设定
            hour = new ArrayList<String>();
            // This builds "01" to "12". Items parse back to 1–12 on confirm.
            for (int i = 1; i < 13; i++) {
                hour.add(i < 10 ? "0" + i : i + "");
            }
            mHour.setOffset(2);
            mHour.setItems(hour);

            // Preselects the wheel from the current minutes: index i holds i+1 hours, so 300
            // minutes selects index 4, which shows "05". Any value under 120, including 1 to 59,
            // selects "01". Zero unchecks the box and also selects "01".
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
                // setChecked runs before the change listener is attached, so the status text is
                // set here by hand.
                timeOnOffCb.setChecked(true);
                setTimeResultTv.setText(getResources().getString(R.string.timer_open));
            } else {
                mHour.setSeletion(0);
                timeOnOffCb.setChecked(false);
                setTimeResultTv.setText(getResources().getString(R.string.timer_close));
            }

            confirmTimerRel = (RelativeLayout) view.findViewById(R.id.confirm_timer_rel);
            cancelTimerRel = (RelativeLayout) view.findViewById(R.id.cancel_timer_rel);

            confirmTimerRel.setOnClickListener(AirCleanerCOneControlActivity.this);
            cancelTimerRel.setOnClickListener(AirCleanerCOneControlActivity.this);
            timeOnOffCb.setOnCheckedChangeListener(AirCleanerCOneControlActivity.this);

        } catch (Exception e) {
        }
    }

    /**
     * Built like the timer dialog, but at 70% width and with a transparent window background. Its
     * two platform rows and the cancel icon report to onClick.
     */
    private void showShareDialog() {
        dissmissDialog(shareDialog);
        try {
            shareDialog = new Dialog(this);
            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(R.layout.share_dialog, null);
            shareDialog.setContentView(view);
            shareDialog.setCanceledOnTouchOutside(true);
            Display d = AirCleanerCOneControlActivity.this.getWindowManager().getDefaultDisplay();
            Window dialogWindow = shareDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (d.getWidth() * 0.7);
            dialogWindow.setAttributes(lp);
            dialogWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.transparent));
            dialogWindow.setGravity(Gravity.CENTER);

            // show dialog
            shareDialog.show();

            shareToMomentsRel = (RelativeLayout) view.findViewById(R.id.share_to_moments_rel);
            shareToQzoneRel = (RelativeLayout) view.findViewById(R.id.share_to_q_zone_rel);
            shareCancelIv = (ImageView) view.findViewById(R.id.share_cancel_iv);

            shareToMomentsRel.setOnClickListener(AirCleanerCOneControlActivity.this);
            shareToQzoneRel.setOnClickListener(AirCleanerCOneControlActivity.this);
            shareCancelIv.setOnClickListener(AirCleanerCOneControlActivity.this);

        } catch (Exception e) {
        }
    }

    /**
     * Confirmation dialog for turning the lock on. confirm_lc_rel in onClick locks the device, and
     * cancel_lc_rel only closes the dialog.
     */
    private void ifOpenLcDialog() {
        dissmissDialog(ifOpenLCDialog);
        try {
            ifOpenLCDialog = new Dialog(this);
            ifOpenLCDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(R.layout.if_open_lc_dialog, null);
            ifOpenLCDialog.setContentView(view);
            ifOpenLCDialog.setCanceledOnTouchOutside(true);
            Display d = AirCleanerCOneControlActivity.this.getWindowManager().getDefaultDisplay();
            Window dialogWindow = ifOpenLCDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (d.getWidth() * 0.9);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);

            // show dialog
            ifOpenLCDialog.show();

            confirmLcRel = (RelativeLayout) view.findViewById(R.id.confirm_lc_rel);
            cancelLcRel = (RelativeLayout) view.findViewById(R.id.cancel_lc_rel);

            confirmLcRel.setOnClickListener(AirCleanerCOneControlActivity.this);
            cancelLcRel.setOnClickListener(AirCleanerCOneControlActivity.this);

        } catch (Exception e) {
        }
    }

    /**
     * Opened from filter_set_iv, which is clickable only while filterAgeValue is 150 or below. Its
     * single confirm button closes it through onClick.
     */
    private void showCartridgeAlarmDialog() {
        try {
            cartridgeAlarmDialog = new Dialog(this);
            cartridgeAlarmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(R.layout.cartridge_alarm_dialog, null);
            cartridgeAlarmDialog.setContentView(view);
            cartridgeAlarmDialog.setCanceledOnTouchOutside(true);
            Display d = AirCleanerCOneControlActivity.this.getWindowManager().getDefaultDisplay();
            Window dialogWindow = cartridgeAlarmDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (d.getWidth() * 0.9);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);

            // show dialog
            cartridgeAlarmDialog.show();

            confirmAlarmRel = (RelativeLayout) view.findViewById(R.id.confirm_alarm_rel);
            confirmAlarmRel.setOnClickListener(AirCleanerCOneControlActivity.this);
        } catch (Exception e) {
        }
    }

    /**
     * Maps levels 0 to 5 onto five bar images, with 0 sharing level one's image. Any other value
     * leaves the image unchanged.
     */
    private void faLevelRank(int faLevel) {
        switch (faLevel) {
            case 0:
                Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_air_level_one).into(faProgressIv);
                break;
            case 1:
                Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_air_level_one).into(faProgressIv);
                break;
            case 2:
                Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_air_level_two).into(faProgressIv);
                break;
            case 3:
                Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_air_level_three).into(faProgressIv);
                break;
            case 4:
                Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_air_level_four).into(faProgressIv);
                break;
            case 5:
                Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_air_level_five).into(faProgressIv);
                break;
        }
    }

    /**
     * Picks the background circle and the quality text from indoorPmValue in four bands: 0 to 35,
     * 36 to 75, 76 to 115, and 116 up. For example, 80 falls in the third band. A negative value
     * matches none and keeps the old circle and text.
     */
    private void updateSwitchState() {
        if (indoorPmValue >= 0 && indoorPmValue < 36) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.you_bg_circle).into(animationView);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_you));
        } else if (indoorPmValue >= 36 && indoorPmValue < 76) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.liang_bg_circle).into(animationView);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_liang));
        } else if (indoorPmValue >= 76 && indoorPmValue < 116) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.qin_bg_circle).into(animationView);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_qingdu));
        } else if (indoorPmValue >= 116) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.yan_bg_circle).into(animationView);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_yanzhong));
        }

        // Only a device that is switched on and reachable gets the active look and enabled
        // controls. Otherwise the off circle replaces the quality circle chosen above, and the
        // fan, mode, timer, UV, ion and lock controls stop responding; the switch button itself
        // stays clickable.
        if (switchState && wifiState) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_power_on).into(switchIv);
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
            uvIv.setClickable(true);
            ionIv.setClickable(true);
            lockIv.setClickable(true);
        } else {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_power_off).into(switchIv);
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.off_bg_circle).into(animationView);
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
            uvIv.setClickable(false);
            ionIv.setClickable(false);
            lockIv.setClickable(false);
        }
    }

    /**
     * The same on/off drawing pattern is used by updateSleepState, updateUvState and
     * updateIonState. The last two also set a status mark on the main panel.
     */
    private void updateAutoState() {
        if (autoState) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.auto_on).into(autoIv);
            autoTv.setTextColor(Color.parseColor("#7DCFFA"));
        } else {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.auto_off).into(autoIv);
            autoTv.setTextColor(Color.parseColor("#CCD4D7"));
        }
    }

    private void updateSleepState() {
        if (sleepState) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_sleep_on).into(sleepIv);
            sleepTv.setTextColor(Color.parseColor("#7DCFFA"));
        } else {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_sleep_off).into(sleepIv);
            sleepTv.setTextColor(Color.parseColor("#CCD4D7"));
        }
    }

    private void updateUvState() {
        if (uvState) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_photocatalysis_on).into(uvIv);
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.photocatalysis_on_mark).into(uvShowIv);
            uvTv.setTextColor(Color.parseColor("#7DCFFA"));
        } else {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_photocatalysis_off).into(uvIv);
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.photocatalysis_off_mark).into(uvShowIv);
            uvTv.setTextColor(Color.parseColor("#CCD4D7"));
        }
    }

    private void updateIonState() {
        if (ionState) {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_anion_on).into(ionIv);
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.anion_on_mark).into(ionShowIv);
            ionTv.setTextColor(Color.parseColor("#7DCFFA"));
        } else {
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.nine_keyboard_anion_off).into(ionIv);
            Glide.with(AirCleanerCOneControlActivity.this).load(R.drawable.anion_off_mark).into(ionShowIv);
            ionTv.setTextColor(Color.parseColor("#CCD4D7"));
        }
    }

    /**
     * Reads the integer under "data". optInt yields 0 when the key is missing or not numeric, so
     * such a response shows 0. Text that is not a JSON object throws, is logged, and leaves the
     * old reading on screen.
     */
    private void parserOutSidePm(String pmInfo) {
        JSONObject json;
        try {
            json = new JSONObject(pmInfo);
            outdoorPmValue = json.optInt("data");
            outdoorPmValueTv.setText(getResources().getString(R.string.outdoor_pm) + "  " + outdoorPmValue + " " + getResources().getString(R.string.pm_unit));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept as fields so that each end listener can restart the same Animation instance.
     */
    private Animation cloudOneTranslateAnimation;
    private Animation cloudTwoTranslateAnimation;
    private Animation cloudThreeTranslateAnimation;

    /**
     * 云朵1的无限循环动画
     */
    private void cloudOneAnim() {
        cloudOneTranslateAnimation = AnimationUtils.loadAnimation(this, R.anim.cloud_translate_anim_one);
        cloudOneIv.startAnimation(cloudOneTranslateAnimation);
        cloudOneTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting the same animation on every end makes this cloud loop for as long as
                // the view lives.
                cloudOneIv.startAnimation(cloudOneTranslateAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 云朵2的无限循环动画
     */
    private void cloudTwoAnim() {
        cloudTwoTranslateAnimation = AnimationUtils.loadAnimation(this, R.anim.cloud_translate_anim_two);
        cloudTwoIv.startAnimation(cloudTwoTranslateAnimation);
        cloudTwoTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Same endless restart as the first cloud, with this cloud's own animation
                // resource.
                cloudTwoIv.startAnimation(cloudTwoTranslateAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 云朵3的无限循环动画
     */
    private void cloudThreeAnim() {
        cloudThreeTranslateAnimation = AnimationUtils.loadAnimation(this, R.anim.cloud_translate_anim_three);
        cloudThreeIv.startAnimation(cloudThreeTranslateAnimation);
        cloudThreeTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Same endless restart as the first cloud, with this cloud's own animation
                // resource.
                cloudThreeIv.startAnimation(cloudThreeTranslateAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Builds share parameters for flag 1, QZone, or flag 2, WeChat Moments. It stops with a toast
     * when that platform's client is not valid, attaches the screenshot when its file exists, and
     * then shares. A completed share starts ShareScoreTask with mHandler; errors and cancellations
     * are ignored.
     */
    private void shareToPlatform(int platformFlag) {
        if (TextUtils.isEmpty(shareImageName)) {
            return;
        }
        // Resolves shareImageName inside FileStorage's icon directory.
        File mFile = new FileStorage().getIconDir();
        File shareFile = new File(mFile, shareImageName);
        Platform.ShareParams sp = new Platform.ShareParams();
        Platform platform = null;
        switch (platformFlag) {
            case 1:
                sp.setTitleUrl("http://www.brand.example"); // 标题的超链接
                sp.setSite(getResources().getString(R.string.app_name));
                sp.setSiteUrl("http://www.brand.example");
                platform = ShareSDK.getPlatform(QZone.NAME);
                // When the client check fails, the user is told with a toast and no share is
                // attempted.
                if (!platform.isClientValid()) {
                    T.showShort(this, getResources().getString(R.string.please_instrall_qq));
                    return;
                }
                break;
            case 2:
                // Moments gets share type 2, while QZone instead gets a title link and site
                // fields.
                sp.setShareType(2);
                platform = ShareSDK.getPlatform(WechatMoments.NAME);
                if (!platform.isClientValid()) {
                    T.showShort(this, getResources().getString(R.string.please_instrall_wx));
                    return;
                }
                break;
            default:
                break;
        }
        sp.setTitle(getResources().getString(R.string.app_name));
        sp.setText(getResources().getString(R.string.app_name));
        // A missing file leaves an empty image path, so no earlier screenshot is attached.
        if (shareFile.exists() && !TextUtils.isEmpty(shareFile.getAbsolutePath())) {
            sp.setImagePath(shareFile.getAbsolutePath());
        } else {
            sp.setImagePath("");
        }
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                //分享成功后赠送积分
                ShareScoreTask mShareScoreTask = new ShareScoreTask(AirCleanerCOneControlActivity.this, mHandler, 1);
                // The reward request runs on its own thread with mHandler, and the handler's
                // SHARE_SCORE cases turn its results into toasts.
                new Thread(mShareScoreTask).start();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
        // 执行图文分享
        platform.share(sp);
    }


}
