/*
 * Shows and controls one air cleaner, picked by the "mac" intent extra, by exchanging Messenger
 * messages with NetworkService. A button click flips a local state field and redraws that control
 * at once. It then sends a request made of an integer tag and a Bundle holding mac, a boolean and
 * an int. Service replies arrive on mHandler, which reloads the Device from DeviceHolder and
 * redraws the whole screen through updateUI. Inside updateUI, updateSwitchState uses wifiState and
 * switchState to decide whether each feature control is drawn from its own flag or everything is
 * greyed out. Requests leave only after onServiceConnected has set mService; before that they are
 * dropped.
 */
package com.pelralia.iotree.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.sharesdk.framework.ShareSDK;

import com.pelralia.iotree.R;
import com.pelralia.iotree.dialog.CartridgeAlarmDialog;
import com.pelralia.iotree.dialog.ShowIfOpenLcDialog;
import com.pelralia.iotree.dialog.ShowTimeSetDialog;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.engine.GetLastPmOutSideTask;
import com.pelralia.iotree.service.NetworkService;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.DeviceTypeUtil;
import com.pelralia.iotree.utils.MessageRangeUtil;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.utils.TextFaceUtils;
import com.bumptech.glide.Glide;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLongClickListener only for cancelLockIv, so clearing the lock overlay takes a long
 * press rather than a click.
 */
public class AirCleanerCOneControlNewSevenActivity extends BaseActivity implements View.OnLongClickListener {
    @BindView(R.id.top_left_rel)
    RelativeLayout topLeftRel;
    @BindView(R.id.top_title)
    TextView topTitle;
    @BindView(R.id.city_tv)
    TextView cityTv;
    @BindView(R.id.top_right_iv)
    ImageView topRightIv;
    @BindView(R.id.top_right_rel)
    RelativeLayout topRightRel;
    @BindView(R.id.top_title_rel)
    RelativeLayout topTitleRel;
    @BindView(R.id.top_area_rel)
    RelativeLayout topAreaRel;
    @BindView(R.id.temperature_value_tv)
    TextView temperatureValueTv;
    @BindView(R.id.humidity_value_tv)
    TextView humidityValueTv;
    @BindView(R.id.temperature_humidity_linout)
    LinearLayout temperatureHumidityLinout;
    @BindView(R.id.city_rel)
    RelativeLayout cityRel;
    @BindView(R.id.share_iv)
    ImageView shareIv;
    @BindView(R.id.outdoor_pm_value_tv)
    TextView outdoorPmValueTv;
    @BindView(R.id.filter_age_value_tv)
    TextView filterAgeValueTv;
    @BindView(R.id.is_online_iv)
    ImageView isOnlineIv;
    @BindView(R.id.pm_line)
    View pmLine;
    @BindView(R.id.shopping_mall_iv)
    ImageView shoppingMallIv;
    @BindView(R.id.switch_iv)
    ImageView switchIv;
    @BindView(R.id.pm_show_tv)
    TextView pmShowTv;
    @BindView(R.id.pm_quality_tv)
    TextView pmQualityTv;
    @BindView(R.id.pm_value_tv)
    TextView pmValueTv;
    @BindView(R.id.pm_unit_tv)
    TextView pmUnitTv;
    @BindView(R.id.switch_tv)
    TextView switchTv;
    @BindView(R.id.filter_set_iv)
    ImageView filterSetIv;
    @BindView(R.id.air_qulity_out_iv)
    ImageView airQulityOutIv;
    @BindView(R.id.air_volume_iv)
    ImageView airVolumeIv;
    @BindView(R.id.wind_speed_tv)
    TextView windSpeedTv;
    @BindView(R.id.air_volume_tv)
    TextView airVolumeTv;
    @BindView(R.id.wind_speed_rel)
    RelativeLayout windSpeedRel;
    @BindView(R.id.auto_iv)
    ImageView autoIv;
    @BindView(R.id.auto_tv)
    TextView autoTv;
    @BindView(R.id.sleep_iv)
    ImageView sleepIv;
    @BindView(R.id.sleep_tv)
    TextView sleepTv;
    @BindView(R.id.uv_iv)
    ImageView uvIv;
    @BindView(R.id.uv_tv)
    TextView uvTv;
    @BindView(R.id.ion_iv)
    ImageView ionIv;
    @BindView(R.id.ion_tv)
    TextView ionTv;
    @BindView(R.id.timer_iv)
    ImageView timerIv;
    @BindView(R.id.timer_tv)
    TextView timerTv;
    @BindView(R.id.lock_iv)
    ImageView lockIv;
    @BindView(R.id.lock_tv)
    TextView lockTv;
    @BindView(R.id.lc_locked_bg_rel)
    RelativeLayout lcLockedBgRel;
    @BindView(R.id.lc_locked_rel)
    RelativeLayout lcLockedRel;
    @BindView(R.id.cancel_lock_iv)
    ImageView cancelLockIv;
    private static final String TAG = "AirCleanerCOneControlActivity";
    public static final int SHARE_SCORE_SUCCESS = 0x1444;
    public static final int MSG_GET_USER_IMAGE_NAME = 0x1888;
    public static final int MSG_LOAD_OTHER_IMAGE_SUCCESS = 0x2111;
    public static final int MSG_LOAD_OTHER_IMAGE_FAILED = 0x1999;
    public static final int MSG_GET_VERSION_CODE_SUCCESS = 0x1777;
    public static final int MSG_DELETE_SUCCESS = 0x2112;
    public static final int MSG_GET_DEVICE_LIST_FAILED = 0x2113;
    public static final int MSG_GET_PM_OUTSIDE_SUCCESS = 0x1111;
    public static final int MSG_FAILED = 0x1555;
    public static final int MSG_QUERY_DEVICES_ALL_DATAS = 0x2114;
    public static final int MSG_QUERY_DEVICES_ALL_EXIST_DATAS = 0x2115;
    public static final int MSG_GET_DEVICE_LIST_SUCCESS = 0x2116;
    public static final int NET_ERROR = 0x1666;
    /**
     * START_SHOW_ALARM and STOP_SHOW_ALARM are private handler codes that drive the filter icon
     * blink loop in mHandler.
     */
    private static final int START_SHOW_ALARM = 0x1222;
    private static final int STOP_SHOW_ALARM = 0x1333;
    public static final int MSG_AFTER_CHANGE_DEVICE_DELAYED = 0x2119;//更新清新器状态
    public static final int MSG_GET_MESSAGE_LIST_SUCCESS = 0x2121;
    private static final int TO_OTHER_PAGE = 0x2117;
    private static final int TO_ADD_DEVICE_PAGE = 0x2118;
    private static final int TO_EDIT_DEVICE_PAGE = 0x2120;
    public static final int MSG_LOG_OUT = 0x2122;
    /**
     * Set by updateSwitchState when the device is connected and filterAgeValue is 150 or less;
     * showAlarmAnim reads it to decide whether blinking starts.
     */
    private boolean showAlarmAnim;
    /**
     * Blink phase, flipped on each START_SHOW_ALARM tick to alternate between filter_reset_on and
     * filter_reset_off.
     */
    private boolean showBlueAlarmPic;
    private boolean hadShowedAlarmDialog;
    private Device device;
    private boolean deviceListPopShowing;
    private CartridgeAlarmDialog cartridgeAlarmDialog;
    private ShowIfOpenLcDialog showIfOpenLcDialog;
    private ShowTimeSetDialog showTimeSetDialog;

    /**
     * The indoor values are copied from the cached Device in updateDeviceReturnData;
     * outdoorPmValue is set only by parserOutSidePm.
     */
    private int indoorPmValue;
    private int outdoorPmValue;
    private int temperatueValue;
    private int humidityValue;
    /**
     * updateUI splits this into steps of 60 up to 720, but confirmTimer stores the dialog's value
     * directly and labels it with "h".
     */
    private int timerValue;
    /**
     * Raw filter life: updateSwitchState maps 3000 to 100%, and any value of 150 or less (5%)
     * triggers the red alarm state.
     */
    private int filterAgeValue;
    /**
     * Starts at 9 and is replaced in selectedOneDevice through DeviceTypeUtil; only types 5 and 9
     * get their own wind-speed text and header rows.
     */
    private int deviceType = 9;
    private String mac;

    private boolean switchState;//开关
    private boolean autoState;//自动
    private boolean sleepState;//假寐
    private boolean uvState;//光触媒
    private boolean ionState;//离子
    private boolean lcState;//锁定
    private boolean wifiState;
    /**
     * Wind speed level sent under tag 8212; how it steps on each click depends on deviceType.
     */
    private int faLevel = 1;
    private boolean dataFirstReturn;
    private boolean changeDevice;
    private long mLastPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view and ButterKnife bindings are created before super.onCreate, so the
        // bound views are non-null by the time setDefaultData touches pmValueTv and topRightRel.
        setContentView(R.layout.activity_air_cleaner_cone_control_new_seven);
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        // setDefaultData calls selectedOneDevice with mac, so the screen is filled in only if mac
        // has already been read from the intent.
        setDefaultData();
        ShareSDK.initSDK(this);
    }

    @Override
    protected void initView() {
        super.initView();
        ps = new PreferenceStorage(this);
        Intent intent = getIntent();
        if (intent != null) {
            // mac stays null when the extra is missing; macIsNotNull then blocks navigation to the
            // history and edit pages.
            mac = intent.getStringExtra("mac");
        }
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        // Only cancelLockIv gets a long-click listener; every other control goes through onClick.
        cancelLockIv.setOnLongClickListener(this);
        // Confirming this dialog is the only path that shows the lock overlay and sends 8213 as
        // true. A lock_iv click on its own only flips lcState and opens the dialog.
        showIfOpenLcDialog = new ShowIfOpenLcDialog(this, new ShowIfOpenLcDialog.OnShowIfOpenLcDialogListener() {
            @Override
            public void confirmLc() {
                updateSetLockState();
                //锁定
                sendInstructionDatas(device, 8213, true, 0);
            }
        });
        // A value of 0 switches the timer off and sends 0 under 8216. Any other value is sent as
        // intData and shown as e.g. "… 3h" for 3. The boolean slot is always false for 8216.
        showTimeSetDialog = new ShowTimeSetDialog(this, new ShowTimeSetDialog.OnSetTimeDialogListener() {
            @Override
            public void confirmTimer(int time) {
                timerValue = time;
                if (timerValue == 0) {
                    Glide.with(AirCleanerCOneControlNewSevenActivity.this).load(R.drawable.nine_keyboard_timing_off).into(timerIv);
                    timerTv.setText(getResources().getString(R.string.timer_type));
                    timerTv.setTextColor(Color.parseColor("#CCFFFFFF"));
                    sendInstructionDatas(device, 8216, false, 0);
                } else {
                    Glide.with(AirCleanerCOneControlNewSevenActivity.this).load(R.drawable.nine_keyboard_timing_on).into(timerIv);
                    timerTv.setTextColor(Color.parseColor("#CCFFFFFF"));
                    timerTv.setText(getResources().getString(R.string.timer_type) + " " + time + "h");
                    sendInstructionDatas(device, 8216, false, timerValue);
                }
            }
        });
        cartridgeAlarmDialog = new CartridgeAlarmDialog(this, new CartridgeAlarmDialog.OnCartridgeAlarmDialogListener() {
            @Override
            public void confirmAlarm() {
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The service is bound on every resume; onServiceConnected then registers this activity
        // and asks for the device state.
        doBindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is unregistered before unbinding, so message 2 still reaches the service. The
        // STOP_SHOW_ALARM posted next removes any queued blink tick and ends the loop.
        doUnbindService();
        mHandler.sendEmptyMessage(STOP_SHOW_ALARM);
    }

    @Override
    public void reLink() {
        // Sends tag 4113 with no payload and no replyTo. It does nothing while the service is not
        // connected, and a RemoteException is ignored.
        if (mService != null) {
            try {
                //重新连接
                mService.send(Message.obtain(null, 4113));
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    @OnClick({R.id.top_left_rel, R.id.top_title_rel, R.id.top_right_rel, R.id.pm_value_tv, R.id.switch_iv,
            R.id.shopping_mall_iv, R.id.air_volume_iv, R.id.auto_iv, R.id.sleep_iv, R.id.timer_iv, R.id.uv_iv,
            R.id.ion_iv, R.id.lock_iv, R.id.cancel_lock_iv})
    public void onClick(View view) {
        // Each feature toggle updates the UI first and sends the request second. A later service
        // reply overwrites these local flags with the cached Device values.
        switch (view.getId()) {
            case R.id.pm_value_tv:
                // The history page needs a mac, so nothing opens when it is missing.
                if (macIsNotNull()) {
                    Intent intent = new Intent(this, PmDatasHistoryActivity.class);
                    intent.putExtra("macString", mac);
                    startActivityForResult(intent, TO_OTHER_PAGE);
                }
                break;
            case R.id.switch_iv:
                switchState = !switchState;
                updateSwitchState();
                // Tag 8209 carries the new switch state in the boolean slot; the int slot is 0.
                sendInstructionDatas(device, 8209, switchState, 0);
                break;
            case R.id.top_left_rel:
                finish();
                break;
            case R.id.air_volume_iv:
                // For type 5 the levels used are 1, 3 and 5, shown as low, middle and high: 0→1,
                // 1→3, 2→3, 3→5 and 5→1. A level of 4, or any unlisted value, is left unchanged.
                if (deviceType == 5) {
                    switch (faLevel) {
                        case 0:
                            faLevel = 1;
                            break;
                        case 1:
                            faLevel = 3;
                            break;
                        case 2:
                            faLevel = 3;
                            break;
                        case 3:
                            faLevel = 5;
                            break;
                        case 5:
                            faLevel = 1;
                            break;
                    }
                } else if (deviceType == 9) {
                    if (faLevel == 5) {
                        faLevel = 1;
                    } else {
                        faLevel++;
                    }
                }
                // For any other deviceType, faLevel stays the same but is still redrawn and
                // resent.
                updateFaLevelRank(faLevel);
                sendInstructionDatas(device, 8212, false, faLevel);
                break;
            case R.id.auto_iv:
                autoState = !autoState;
                updateAutoState();
                sendInstructionDatas(device, 8215, autoState, 0);
                break;
            case R.id.sleep_iv:
                sleepState = !sleepState;
                updateSleepState();
                sendInstructionDatas(device, 8214, sleepState, 0);
                break;
            case R.id.uv_iv:
                uvState = !uvState;
                updateUvState();
                sendInstructionDatas(device, 8210, uvState, 0);
                break;
            case R.id.ion_iv:
                ionState = !ionState;
                updateIonState();
                sendInstructionDatas(device, 8211, ionState, 0);
                break;
            case R.id.timer_iv:
                // The dialog opens with the current timerValue preselected.
                showTimeSetDialog.showTimeSetDialog(timerValue);
                break;
            case R.id.lock_iv:
                lcState = !lcState;
                // Turning the lock on waits for dialog confirmation. Turning it off sends 8213 as
                // false at once and resets the lock icon.
                if (lcState) {
                    showIfOpenLcDialog.ifOpenLcDialog();
                } else {
                    sendInstructionDatas(device, 8213, false, 0);
                    Glide.with(this).load(R.drawable.nine_keyboard_lock_off).into(lockIv);
                    lockTv.setTextColor(Color.parseColor("#CCFFFFFF"));
                }
                break;
            case R.id.top_right_rel:
                // Opens the edit page; the new name comes back through onActivityResult under
                // TO_EDIT_DEVICE_PAGE.
                editDevice();
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_lock_iv:
                // Clears the lock locally, sends 8213 as false and hides both overlay layers.
                // Returning false leaves the long press unconsumed, and onClick has no case for
                // cancel_lock_iv.
                lcState = false;
                //解除锁定
                sendInstructionDatas(device, 8213, false, 0);
                lcLockedBgRel.setVisibility(View.GONE);
                lcLockedRel.setVisibility(View.GONE);
                Glide.with(this).load(R.drawable.nine_keyboard_lock_off).into(lockIv);
                lockTv.setTextColor(Color.parseColor("#CCFFFFFF"));
                break;
        }
        return false;
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, which is the
     * main thread, so every case can touch views directly.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A service reply reloads the device from DeviceHolder and redraws it with from
                // set to 0, which also stops the filter blink.
                case 12289://服务返回设备数据
                    if (activityIsAlive()) {
                        updateDeviceReturnData(0);
                    }
                    break;
                case MSG_GET_MESSAGE_LIST_SUCCESS:
                    // msg.obj is expected to be a String; an empty or null value is skipped.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        MessageRangeUtil.showRedDot((String) msg.obj);
                    }
                    break;
                // Hides the progress indicator, then parses the outdoor PM JSON string in msg.obj.
                case MSG_GET_PM_OUTSIDE_SUCCESS:
                    dismissKProgressHUD();
                    String pmInfo = (String) msg.obj;
                    if (!TextUtils.isEmpty(pmInfo)) {
                        parserOutSidePm(pmInfo);
                    }
                    break;
                case STOP_SHOW_ALARM:
                    // Removing the pending tick before clearing the phase stops the loop, and the
                    // filter icon goes back to the off image.
                    mHandler.removeMessages(START_SHOW_ALARM);
                    showBlueAlarmPic = false;
                    if (activityIsAlive()) {
                        Glide.with(AirCleanerCOneControlNewSevenActivity.this).load(R.drawable.filter_reset_off).into(filterSetIv);
                    }
                    break;
                case START_SHOW_ALARM:
                    // Each tick first removes any queued tick so only one chain runs. It then
                    // draws the current phase, flips it and reschedules itself 1000 ms later: on
                    // at 0 s, off at 1 s, on at 2 s. It keeps rescheduling even while the activity
                    // is not alive; only STOP_SHOW_ALARM ends the loop.
                    mHandler.removeMessages(START_SHOW_ALARM);
                    if (activityIsAlive()) {
                        if (showBlueAlarmPic) {
                            Glide.with(AirCleanerCOneControlNewSevenActivity.this).load(R.drawable.filter_reset_on).into(filterSetIv);
                        } else {
                            Glide.with(AirCleanerCOneControlNewSevenActivity.this).load(R.drawable.filter_reset_off).into(filterSetIv);
                        }
                    }
                    showBlueAlarmPic = !showBlueAlarmPic;
                    mHandler.sendEmptyMessageDelayed(START_SHOW_ALARM, 1000);
                    break;
                case NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(AirCleanerCOneControlNewSevenActivity.this, getResources().getString(R.string.net_error));
                    break;
                case MSG_AFTER_CHANGE_DEVICE_DELAYED:
                    // This delayed refresh runs only while dataFirstReturn is false, and uses from
                    // set to 0.
                    if (!dataFirstReturn && activityIsAlive()) {
                        updateDeviceReturnData(0);
                    }
                    break;
                case MSG_FAILED:
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(AirCleanerCOneControlNewSevenActivity.this, (String) msg.obj);
                    }
                    break;
            }
        }
    };
    /**
     * Set as replyTo on every outgoing message so that service replies are delivered to mHandler.
     */
    private final Messenger mMessenger = new Messenger(mHandler);
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the service's binder so that sendInstructionDatas and reLink can post to it.
            mService = new Messenger(service);
            try {
                //注册客户端
                Message msg = Message.obtain(null, 1);
                // Message 1 carries this activity's Messenger so the service knows where to send
                // replies.
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
            // selectedOneDevice ran in onCreate, before the service was bound: its state query
            // goes now.
            sendInstructionDatas(device, 8201, false, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected
            mService = null;
        }
    };
    /**
     * Holds the result of bindService, so unbindService is only called after a successful bind.
     */
    private boolean isBound;//activity是否和service绑定
    private Messenger mService;//activity发送消息的messenger,handler接收消息用的messenger

    private void doBindService() {
        // Establish a connection with the service.
        isBound = bindService(new Intent(this, NetworkService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // The unregister message is sent only while a connection exists; unbinding depends
        // separately on isBound.
        if (mService != null) {
            try {
                //注销客户端
                Message msg = Message.obtain(null, 2);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
        }
        if (isBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            isBound = false;
        }
    }

    private void sendInstructionDatas(Device device, int reqTag, boolean booleanData, int intData) {
        // A request is dropped silently, with no queueing or retry, when the service is not
        // connected, device is null or its mac is empty. Callers pass false or 0 in any slot their
        // tag does not use.
        if (mService != null && device != null && !TextUtils.isEmpty(device.getMac())) {
            Bundle bundle = new Bundle();
            bundle.putString("mac", device.getMac());
            bundle.putBoolean("booleanTag", booleanData);
            bundle.putInt("intTag", intData);
            Message msg = Message.obtain(null, reqTag, bundle);
            // replyTo lets the service answer this request on mHandler.
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
        }
    }


    private void updateDeviceReturnData(int from) {
        // from is passed on to updateUI. Only selectedOneDevice passes 1, and 1 is the only value
        // that lets the filter blink start.
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        // The state is always re-read from the DeviceHolder cache by mac; the handler message that
        // triggers this carries nothing that is used here.
        device = DeviceHolder.getInstance().getDevice(mac);
        if (device == null) {
            return;
        }
        switchState = device.isPw();
        autoState = device.isMo();
        sleepState = device.isSl();
        timerValue = device.getTi();
        faLevel = device.getFa();
        uvState = device.isUv();
        ionState = device.isIon();
        lcState = device.isLc();
        // The device counts as reachable if it is connected locally or online; this flag gates the
        // whole control panel in updateSwitchState.
        wifiState = device.isLocalConnect() || device.isOnline();//局域网或因特网连接
        temperatueValue = device.getThTemperature();
        humidityValue = device.getThDampness();

        indoorPmValue = device.getPmValue();
        filterAgeValue = device.getFiTime();

        updateUI(from);
    }

    private void updateUI(int from) {
        // Type 5 shows the city row. Every other type shows temperature, humidity and an outdoor
        // PM line prefixed with the city, or with an empty prefix when no city is set.
        if (deviceType == 5) {
            temperatureHumidityLinout.setVisibility(View.GONE);
            cityRel.setVisibility(View.VISIBLE);
            cityTv.setText(getResources().getString(R.string.city) + " " + (!TextUtils.isEmpty(device.getCity()) ? device.getCity() : "-"));
        } else {
            temperatureHumidityLinout.setVisibility(View.VISIBLE);
            cityRel.setVisibility(View.GONE);
            temperatureValueTv.setText(temperatueValue + getResources().getString(R.string.temperature_unit));
            humidityValueTv.setText(humidityValue + getResources().getString(R.string.precent_unit));
            outdoorPmValueTv.setText(((!TextUtils.isEmpty(device.getCity()) ? device.getCity() : "") + " " + getResources().getString(R.string.outdoor_pm) + "  " + outdoorPmValue + " " + getResources().getString(R.string.pm_unit)));
        }
        // updateSwitchState must run before showAlarmAnim, because it is the step that sets
        // showAlarmAnim from the current filter value.
        updateSwitchState();
        showAlarmAnim(showAlarmAnim, from);
        // Values are split into steps of 60: 1–59 shows 0, 60–119 shows 1, up to 660–719 showing
        // 11, and exactly 720 shows 12. For example, 150 shows "2". A value above 720 or below 0
        // sets no new text but still gets the timer-on icon.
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
            Glide.with(this).load(R.drawable.nine_keyboard_timing_on).into(timerIv);
            timerTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        } else {
            Glide.with(this).load(R.drawable.nine_keyboard_timing_off).into(timerIv);
            timerTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            timerTv.setText(getResources().getString(R.string.timer_type));
        }
        // When locked, the overlay covers the controls. Otherwise both overlay layers are hidden
        // and the lock icon is reset.
        if (lcState) {
            //锁定
            updateSetLockState();
        } else {
            lcLockedBgRel.setVisibility(View.GONE);
            lcLockedRel.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.nine_keyboard_lock_off).into(lockIv);
            lockTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        }

    }

    private void updateSetLockState() {
        // Only the overlay visibility changes here; lockIv keeps whatever image it already had.
        lcLockedBgRel.setVisibility(View.VISIBLE);
        lcLockedRel.setVisibility(View.VISIBLE);
    }

    private void showAlarmAnim(boolean showAlarmAnim, int from) {
        // Blinking starts only on the initial load (from set to 1). Every service-driven refresh
        // posts STOP_SHOW_ALARM, which also resets the filter icon.
        if (showAlarmAnim && from == 1) {
            mHandler.sendEmptyMessage(START_SHOW_ALARM);
        } else {
            //停止滤网闪烁
            mHandler.sendEmptyMessage(STOP_SHOW_ALARM);
        }
    }

    private void updateFaLevelRank(int level) {
        // Level 0 is drawn as the lowest step with the fan-off icon. For type 5, levels below 3
        // show low, 3–4 show middle and 5 or more show high, e.g. 3 shows middle. Type 9 shows "x"
        // plus the level, e.g. "x4". Other types get no speed text.
        if (level == 0) {
            //显示低风或x1
            if (deviceType == 5) {
                windSpeedTv.setText(getResources().getString(R.string.low));
            } else if (deviceType == 9) {
                windSpeedTv.setText("x1");
            }
            airVolumeTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            Glide.with(this).load(R.drawable.nine_keyboard_wind_speed_off).into(airVolumeIv);
        } else {
            if (deviceType == 5) {
                if (level < 3) {
                    windSpeedTv.setText(getResources().getString(R.string.low));
                } else if (level >= 3 && level < 5) {
                    windSpeedTv.setText(getResources().getString(R.string.middle));
                } else {
                    windSpeedTv.setText(getResources().getString(R.string.high));
                }
            } else if (deviceType == 9) {
                windSpeedTv.setText("x" + level);
            }
            airVolumeTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            Glide.with(this).load(R.drawable.nine_keyboard_wind_speed_on).into(airVolumeIv);
        }
    }

    //开始更新开关控制值更新
    private void updateSwitchState() {
        // Quality bands for indoorPmValue are 0–15, 16–35, 36–75 and 76 or more; a negative value
        // matches none and keeps the previous icon and text. The powered-off branch below replaces
        // both the icon and the text, while the offline branch replaces only the icon.
        if (indoorPmValue >= 0 && indoorPmValue < 16) {
            Glide.with(this).load(R.drawable.you_bg_circle).into(airQulityOutIv);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_you));
        } else if (indoorPmValue >= 16 && indoorPmValue < 36) {
            Glide.with(this).load(R.drawable.liang_bg_circle).into(airQulityOutIv);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_liang));
        } else if (indoorPmValue >= 36 && indoorPmValue < 76) {
            Glide.with(this).load(R.drawable.qin_bg_circle).into(airQulityOutIv);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_qingdu));
        } else if (indoorPmValue >= 76) {
            Glide.with(this).load(R.drawable.yan_bg_circle).into(airQulityOutIv);
            pmQualityTv.setText(getResources().getString(R.string.air_quality_yanzhong));
        }
        //有没有共享的设备
        if (device.getIsShare() == 0) {
            //本人所有
            if (device.getHasShare() > 0) {
                //分享给别人
                shareIv.setVisibility(View.VISIBLE);
            } else {
                shareIv.setVisibility(View.GONE);
            }
        }
        if (wifiState) {
            timerIv.setClickable(true);
            // 150 is 5% of the 3000 scale, so 150 is the largest value that still shows red and
            // sets the alarm flag.
            if (filterAgeValue <= 150) {
                //滤网寿命小于等于5% 显示红色
                filterAgeValueTv.setTextColor(Color.parseColor("#FF777E"));
                Glide.with(this).load(R.drawable.filter_reset_on).into(filterSetIv);
                showAlarmAnim = true;
            } else {
                filterAgeValueTv.setTextColor(Color.parseColor("#FFFFFF"));
                Glide.with(this).load(R.drawable.filter_reset_off).into(filterSetIv);
                showAlarmAnim = false;
            }
            // The "0" pattern rounds to a whole percent of 3000: 1500 gives 50%, 150 gives 5% and
            // 3000 gives 100%.
            DecimalFormat decimalFormat = new DecimalFormat("0");
            String filterAgePrecent = decimalFormat.format(filterAgeValue * 100.0F / 3000.0F);//format 返回的是字符串
            filterAgeValueTv.setText(getResources().getString(R.string.filter_age) + "  " + filterAgePrecent + getResources().getString(R.string.precent_unit));
            Glide.with(this).load(R.drawable.wifi_link_mark).into(isOnlineIv);

            // Positive values are padded to three digits: 7 becomes "007" and 42 becomes "042". A
            // value of 0 and anything from 100 up are shown as they are.
            if (indoorPmValue > 0 && indoorPmValue < 10) {
                pmValueTv.setText("00" + indoorPmValue);
            } else if (indoorPmValue >= 10 && indoorPmValue < 100) {
                pmValueTv.setText("0" + indoorPmValue);
            } else {
                pmValueTv.setText("" + indoorPmValue);
            }
            if (switchState) {
                Glide.with(this).load(R.drawable.nine_keyboard_power_on).into(switchIv);
                switchTv.setTextColor(Color.parseColor("#FFFFFF"));
                pmShowTv.setTextColor(Color.parseColor("#FFFFFF"));
                pmQualityTv.setTextColor(Color.parseColor("#FFFFFF"));
                pmValueTv.setTextColor(Color.parseColor("#FFFFFF"));
                pmUnitTv.setTextColor(Color.parseColor("#FFFFFF"));
                pmLine.setBackgroundResource(R.color.white);

                // With power on, each feature icon is drawn from its own flag and the feature
                // buttons become clickable.
                updateFaLevelRank(faLevel);
                updateAutoState();
                updateSleepState();
                updateUvState();
                updateIonState();
                timerIv.setClickable(true);
                setSevenButtonsCanClickAble(true);
            } else {
                // With power off, the feature icons are forced to their off look without changing
                // their flags. The feature buttons are disabled, but the timer stays clickable.
                Glide.with(this).load(R.drawable.nine_keyboard_power_off).into(switchIv);
                Glide.with(this).load(R.drawable.off_bg_circle).into(airQulityOutIv);

                switchTv.setTextColor(Color.parseColor("#CCFFFFFF"));

                pmShowTv.setTextColor(Color.parseColor("#CCFFFFFF"));
                pmQualityTv.setTextColor(Color.parseColor("#CCFFFFFF"));
                pmQualityTv.setText("-");
                pmValueTv.setTextColor(Color.parseColor("#CCFFFFFF"));
                pmValueTv.setText("-");
                pmUnitTv.setTextColor(Color.parseColor("#CCFFFFFF"));
                pmLine.setBackgroundResource(R.color.small_gray);

                if (deviceType == 5) {
                    windSpeedTv.setText(getResources().getString(R.string.low));
                } else if (deviceType == 9) {
                    windSpeedTv.setText("x1");
                }
                airVolumeTv.setTextColor(Color.parseColor("#CCFFFFFF"));
                Glide.with(this).load(R.drawable.nine_keyboard_wind_speed_off).into(airVolumeIv);
                Glide.with(this).load(R.drawable.auto_off).into(autoIv);
                autoTv.setTextColor(Color.parseColor("#CCFFFFFF"));

                Glide.with(this).load(R.drawable.nine_keyboard_sleep_off).into(sleepIv);
                sleepTv.setTextColor(Color.parseColor("#CCFFFFFF"));

                Glide.with(this).load(R.drawable.nine_keyboard_photocatalysis_off).into(uvIv);
                uvTv.setTextColor(Color.parseColor("#CCFFFFFF"));

                Glide.with(this).load(R.drawable.nine_keyboard_anion_off).into(ionIv);
                ionTv.setTextColor(Color.parseColor("#CCFFFFFF"));

                timerIv.setClickable(true);
                setSevenButtonsCanClickAble(false);
            }
        } else {
            // When the device is not reachable, the timer and every feature button are disabled.
            // The PM and filter readings show a dash, and the blink flag is cleared.
            timerIv.setClickable(false);
            showAlarmAnim = false;
            filterAgeValueTv.setTextColor(Color.parseColor("#FFFFFF"));
            filterAgeValueTv.setText(getResources().getString(R.string.filter_age) + "  " + "\uff0d" + getResources().getString(R.string.precent_unit));
            Glide.with(this).load(R.drawable.wifi_unlink_mark).into(isOnlineIv);
            pmValueTv.setText("\uff0d");

            Glide.with(this).load(R.drawable.nine_keyboard_power_off).into(switchIv);
            Glide.with(this).load(R.drawable.off_bg_circle).into(airQulityOutIv);
            switchTv.setTextColor(Color.parseColor("#CCFFFFFF"));

            pmShowTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            pmQualityTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            pmValueTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            pmUnitTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            pmLine.setBackgroundResource(R.color.small_gray);
            setSevenButtonsCanClickAble(false);

            if (deviceType == 5) {
                windSpeedTv.setText(getResources().getString(R.string.low));
            } else if (deviceType == 9) {
                windSpeedTv.setText("x1");
            }
            airVolumeTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            Glide.with(this).load(R.drawable.nine_keyboard_wind_speed_off).into(airVolumeIv);
            Glide.with(this).load(R.drawable.auto_off).into(autoIv);
            autoTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            Glide.with(this).load(R.drawable.nine_keyboard_sleep_off).into(sleepIv);
            sleepTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            Glide.with(this).load(R.drawable.nine_keyboard_photocatalysis_off).into(uvIv);
            uvTv.setTextColor(Color.parseColor("#CCFFFFFF"));
            Glide.with(this).load(R.drawable.nine_keyboard_anion_off).into(ionIv);
            ionTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        }
    }

    //自动
    private void updateAutoState() {
        // Only the icon differs between the on and off states; the label keeps the same
        // translucent white in both.
        if (autoState) {
            Glide.with(this).load(R.drawable.auto_on).into(autoIv);
            autoTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        } else {
            Glide.with(this).load(R.drawable.auto_off).into(autoIv);
            autoTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        }
    }

    //假寐
    private void updateSleepState() {
        if (sleepState) {
            Glide.with(this).load(R.drawable.nine_keyboard_sleep_on).into(sleepIv);
            sleepTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        } else {
            Glide.with(this).load(R.drawable.nine_keyboard_sleep_off).into(sleepIv);
            sleepTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        }
    }

    //光触媒
    private void updateUvState() {
        if (uvState) {
            Glide.with(this).load(R.drawable.nine_keyboard_photocatalysis_on).into(uvIv);
            uvTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        } else {
            Glide.with(this).load(R.drawable.nine_keyboard_photocatalysis_off).into(uvIv);
            uvTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        }
    }

    //负离子
    private void updateIonState() {
        if (ionState) {
            Glide.with(this).load(R.drawable.nine_keyboard_anion_on).into(ionIv);
            ionTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        } else {
            Glide.with(this).load(R.drawable.nine_keyboard_anion_off).into(ionIv);
            ionTv.setTextColor(Color.parseColor("#CCFFFFFF"));
        }
    }

    private void setDefaultData() {
        // 151 is just above the 150 alarm threshold, so the filter starts out in the normal,
        // non-alarm look.
        filterAgeValue = 151;
        TextFaceUtils.setTextTypeC(AirCleanerCOneControlNewSevenActivity.this, pmValueTv);

        topRightRel.setVisibility(View.VISIBLE);
        topRightIv.setVisibility(View.VISIBLE);

        // If mac is null or the device is not in the cache, nothing below the header gets filled
        // in.
        selectedOneDevice(mac);
    }

    private void selectedOneDevice(String macString) {
        //从缓存获取该设备状态
        device = DeviceHolder.getInstance().getDevice(macString);
        // Everything from here on runs only for a cached device; without one, the controls keep
        // their layout defaults.
        if (device != null) {
            pmValueTv.setClickable(true);
            switchIv.setClickable(true);
            timerIv.setClickable(true);
            setSevenButtonsCanClickAble(true);
            isOnlineIv.setVisibility(View.VISIBLE);
            filterSetIv.setVisibility(View.VISIBLE);
            this.mac = macString;

            topTitle.setText((!TextUtils.isEmpty(device.getDeviceName())) ? device.getDeviceName() : getResources().getString(R.string.device_default_name));
            Drawable drawable = getResources().getDrawable(R.drawable.arrow_down);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            windSpeedRel.setVisibility(View.VISIBLE);

            // Starts fetching the outdoor PM value in the background; the parsed value then
            // overwrites the outdoor PM label.
            getOutSidePm();
            //查询初始状态
            sendInstructionDatas(device, 8201, false, 0);
            // deviceType must be known before updateDeviceReturnData(1), because updateUI and
            // updateFaLevelRank branch on it.
            deviceType = DeviceTypeUtil.getDeviceType(device.getDeviceType());
            updateDeviceReturnData(1);
        }
    }

    /**
     * 设置功能按钮是否可点击
     */
    private void setSevenButtonsCanClickAble(boolean canClick) {
        // Toggles the six feature buttons; switchIv, timerIv and pmValueTv are handled separately.
        airVolumeIv.setClickable(canClick);
        autoIv.setClickable(canClick);
        sleepIv.setClickable(canClick);
        uvIv.setClickable(canClick);
        ionIv.setClickable(canClick);
        lockIv.setClickable(canClick);
    }

    private boolean macIsNotNull() {
        return !TextUtils.isEmpty(mac);
    }

    /**
     * 编辑设备
     */
    private void editDevice() {
        // Does nothing when mac is empty, because the edit page is keyed by mac.
        if (macIsNotNull()) {
            Intent intent = new Intent(this, EditDeviceActivity.class);
            intent.putExtra("mac", mac);
            startActivityForResult(intent, TO_EDIT_DEVICE_PAGE);
        }
    }


    private void getOutSidePm() {
        // Each call starts a new plain thread with no cancellation. The task receives mHandler,
        // mac and 1.
        GetLastPmOutSideTask getLastPmOutSideTask = new GetLastPmOutSideTask(mHandler, this, mac, 1);
        new Thread(getLastPmOutSideTask).start();
    }

    private void parserOutSidePm(String pmInfo) {
        JSONObject jsonObject;
        try {
            // Reads the integer "data" field, e.g. {"data":42} gives 42; optInt returns 0 when the
            // field is missing or not a number. Malformed JSON is only logged and leaves the label
            // unchanged. This label has no city prefix, unlike the one updateUI writes.
            jsonObject = new JSONObject(pmInfo);
            outdoorPmValue = jsonObject.optInt("data");
            outdoorPmValueTv.setText(getResources().getString(R.string.outdoor_pm) + "  " + outdoorPmValue + " " + getResources().getString(R.string.pm_unit));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the edit page result changes the screen; the other request codes are ignored.
        switch (requestCode) {
            case TO_OTHER_PAGE://从PM历史页面返回
                break;
            case TO_ADD_DEVICE_PAGE://从添加设备页面返回
                break;
            case TO_EDIT_DEVICE_PAGE://从编辑设备页面返回
                // An empty edited name falls back to the default device name.
                if (resultCode == RESULT_OK && data != null) {
                    topTitle.setText((!TextUtils.isEmpty(data.getStringExtra("editString"))) ? data.getStringExtra("editString") : getResources().getString(R.string.device_default_name));
                }
                break;
        }
    }
}
