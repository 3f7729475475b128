/*
 * Drives the add-device screen: the user confirms the Wi-Fi SSID shown, types its password, and a
 * press of the confirm button broadcasts both through MiCODevice EasyLink. At the same time,
 * NetworkService, bound over a Messenger, is asked to watch for configured devices and, three
 * seconds later, to search locally. One main-thread Handler sequences the run: it ticks the
 * progress ring, starts and stops EasyLink, and collects device MACs the service reports back.
 * After 60 seconds it either finishes with a count of new devices or opens the configuration error
 * page. A Baidu LocationClient, started once location permission allows, writes province, city,
 * district and coordinates into ps.
 */
package com.pelralia.iotree.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.service.NetworkService;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.widget.BGAProgressBar;
import com.tbruyelle.rxpermissions.RxPermissions;

import io.fog.fog2sdk.MiCODevice;
import io.fogcloud.easylink.helper.EasyLinkCallBack;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class AddDeviceActivity  extends BaseActivity {

    private static final String TAG = "AddDeviceActivity";

    private TextView ssidTv;
    private EditText passEt;
    private Button confirmBt;
    /******** 小圆圈 ***********/
    private BGAProgressBar outCicleProgressBar;

    /**
     * Created anew on every onResume; it also supplies the current SSID for the label and for the
     * Wi-Fi receiver.
     */
    private MiCODevice mMiCODevice;
    /**
     * MACs reported during the current run; replaced by a fresh list each time a run starts, so
     * duplicates are only checked within one run.
     */
    private List<String> newDeviceMacList;
    /**
     * Number of distinct MACs added this run; shown in the final toast, and at timeout it decides
     * between finishing and opening the error page.
     */
    private int newDeviceCount;

    /**
     * Messenger to NetworkService, set on connect and cleared on disconnect; every send to the
     * service is skipped while it is null.
     */
    private Messenger mService;
    /**
     * Holds the result of bindService, so unbindService is only called when binding succeeded.
     */
    private boolean isBound;

    /**
     * Read from the launching intent and forwarded unchanged with each local search request; null
     * if the extra is absent.
     */
    private String searchType;//搜索类型

    /**
     * 开启EasyLink
     */
    private static final int START_EASYLINK_AND_SEARCH = 0x3333;
    /**
     * 启动本地搜索
     */
    private static final int START_LOCAL_SEARCH = 0x9999;
    /**
     * 停止EasyLink
     */
    private static final int STOP_EASYLINK_AND_SEARCH = 0x5555;
    /**
     * 开始刷新小圆圈
     */
    private static final int START_CICLE_PROGCESS = 1;
    /**
     * 停止刷新小圆圈
     */
    private static final int STOP_CICLE_PROGCESS = 2;
    /**
     * 配置超时消息，如果超时则跳至配置错误页面
     */
    private static final int TO_CONFIGURE_ERROR_PAGE = 0x7777;

    /**
     * 搜索到设备之后延迟显示消息
     */
    private static final int SEARCHED_DEVICE_DELAYED = 0x8888;
    /**
     * 停止搜索
     */
    private static final int TIMEOUT_STOP_SEARCHING = 0x6666;

    private LocationClient mLocationClient = null;
    private BDLocationListener myListener = new MyLocationListener();
    /**
     * True from a confirm press until cancel, timeout or onStop; the confirm button toggles on it,
     * and the timeout opens the error page only while it is still true.
     */
    private boolean isSearching;

    /**
     * Copies one location fix into ps and then stops the client, so the 1000 ms scan span set in
     * initLocation yields a single update per start.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            String province,city,district,longitude,latitude;
            checkPsNull();

            // Missing province, city or district become empty strings, and only non-empty ones are
            // written below, so a value already in ps is kept when a fix lacks it.
            if(!TextUtils.isEmpty(location.getProvince())) {
                province = location.getProvince();
            }else {
                province = "";
            }

            if(!TextUtils.isEmpty(location.getCity())) {
                city = location.getCity();
            }else {
                city = "";
            }

            if(!TextUtils.isEmpty(location.getDistrict())) {
                district = location.getDistrict();
            }else {
                district = "";
            }

            // Coordinates are turned into strings and cut to at most 12 characters; for example
            // 116.404138012345 becomes 116.40413801, while 39.9 stays as is.
            longitude = location.getLongitude()+"";
            latitude = location.getLatitude()+"";
            if(latitude.length()>=12) latitude = latitude.substring(0,12);
            if(longitude.length()>=12) longitude = longitude.substring(0,12);

            if(!TextUtils.isEmpty(province)) ps.setProvince(province);
            if(!TextUtils.isEmpty(city)) ps.setCity(city);
            if(!TextUtils.isEmpty(district)) ps.setDistrict(district);
            ps.setLongitude(longitude);
            ps.setLatitude(latitude);

            if (mLocationClient != null) {
                mLocationClient.stop();
            }
        }

        @Override
        public void onConnectHotSpotMessage(String s, int i) {

        }
    }

    /**
     * Refreshes the SSID label whenever Wi-Fi reaches CONNECTED; switching networks on this screen
     * therefore changes the SSID that EasyLink and the subscription read from the label.
     */
    private BroadcastReceiver wifiChangeBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {

                    String ssid = mMiCODevice.getSSID();
                    ssidTv.setText(ssid);

                }
            }
        }
    };

    /**
     * All timing of a run goes through this main-thread handler; delayed messages act as timers,
     * so removing a message code cancels the matching pending step.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case START_CICLE_PROGCESS:
                    // Each tick schedules the next one 600 ms later and advances the ring by one,
                    // so over the 60 s run it moves about 100 steps (60000 / 600).
                    int progress = outCicleProgressBar.getProgress();
                    mHandler.sendEmptyMessageDelayed(START_CICLE_PROGCESS, 600);
                    outCicleProgressBar.setProgress(progress + 1);
                    break;
                case STOP_CICLE_PROGCESS:
                    // Removing pending ticks breaks the self-rescheduling loop; without it the
                    // ring would keep advancing after being reset to 0.
                    mHandler.removeMessages(START_CICLE_PROGCESS);
                    outCicleProgressBar.setProgress(0);
                    break;

                case START_LOCAL_SEARCH:
                    startLocalSearching();
                    break;

                case START_EASYLINK_AND_SEARCH:
                    startEasyLink();
                    break;

                case STOP_EASYLINK_AND_SEARCH:
                    stopEasyLink();
                    break;

                case 4165: // 服务上报新设备，obj 为设备 MAC
                    // On a device report the button shows the configuring state, and the configure
                    // subscription for the current SSID is dropped.
                    confirmBt.setText(getResources().getString(R.string.is_config_now));
                    subscribeDeviceConfigure(false, ssidTv.getText().toString());
                    // A MAC already in this run's list is ignored; otherwise it is recorded and
                    // counted, and it queues its own SEARCHED_DEVICE_DELAYED message 3 s later.
                    if(newDeviceMacList.size() != 0 && !TextUtils.isEmpty((String)msg.obj) &&
                            newDeviceMacList.contains(msg.obj)) {
                    } else {
                        newDeviceMacList.add((String) msg.obj);
                        newDeviceCount++;
                        mHandler.sendEmptyMessageDelayed(SEARCHED_DEVICE_DELAYED, 3000);
                    }

                    break;

                case SEARCHED_DEVICE_DELAYED:

                    // Ends the run: shows the number of distinct MACs collected, then closes this
                    // page.
                    T.showLong(AddDeviceActivity.this, getResources().getString(R.string.have_searched) + newDeviceCount +
                            getResources().getString(R.string.number_of_new_devices));
                    PuremateApplication.getInstance().removeAllDeviceActionActivity();
                    AddDeviceActivity.this.finish();
                    break;

                case TIMEOUT_STOP_SEARCHING: // 60秒后停止搜索，检测结果
                    confirmBt.setText(getResources().getString(R.string.confirm));

                    // EasyLink stops through the queue, while local searching stops directly; the
                    // ring is halted as well.
                    mHandler.sendEmptyMessage(STOP_EASYLINK_AND_SEARCH);
                    stopLocalSearching();

                    mHandler.sendEmptyMessage(STOP_CICLE_PROGCESS);
                    // With at least one device the page closes 3 s later; with none, the error
                    // page opens only if the run is still marked as searching, since onStop clears
                    // the flag without removing this timer.
                    if(newDeviceCount > 0) {
                        mHandler.sendEmptyMessageDelayed(SEARCHED_DEVICE_DELAYED, 3000);
                    }else{
                        if (isSearching) {
                            startActivityForResult(new Intent(AddDeviceActivity.this, ConfigurationErrorActivity.class), TO_CONFIGURE_ERROR_PAGE);
                        }
                        isSearching = false;
                        confirmBt.setText(getResources().getString(R.string.confirm));
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Given to the service as replyTo, so its messages, such as device reports, arrive in mHandler
     * on the main thread.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Registration with code 1 carries mMessenger so the service knows where to reply; a
            // RemoteException here is ignored and mService stays set.
            mService = new Messenger(service);
            try {
                // 向服务注册客户端
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate, so view lookups made during base-class
        // setup find this screen's views; setDefault runs after it.
        setContentView(R.layout.activity_add_device);
        super.onCreate(savedInstanceState);
        setDefault();

        // Location is requested once at creation, not on each resume.
        initLocationPermission();
    }

    @Override
    protected void initView() {
        super.initView();
        Intent intent = getIntent();
        if(intent != null) {
            searchType = intent.getStringExtra("searchType");
        }

        ssidTv = (TextView)findViewById(R.id.ssid_tv);
        passEt = (EditText)findViewById(R.id.pass_et);

        confirmBt = (Button)findViewById(R.id.confirm_bt);

        outCicleProgressBar = (BGAProgressBar) findViewById(R.id.out_cicle_progress_bar);
    }

    private void setDefault(){
        topTitle.setText(getResources().getString(R.string.add_device));
    }

    private void initLocationPermission(){
        // before Android 6.0
        if (!PermissionsUtils.shouldRequestPermissions()) {
            initLocationInfomation();
            return;
        }

        // Location starts directly only when neither fine nor coarse permission is denied;
        // otherwise both are requested together, and the combined result chooses between starting
        // location and a toast.
        if(PermissionsUtils.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED &&
                PermissionsUtils.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
            initLocationInfomation();
        } else {
            RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext())
                    .request(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean granted) {
                            if (!granted) {
                                T.showLong(AddDeviceActivity.this, getResources().getString(R.string.allow_location_permission));
                            } else {
                                initLocationInfomation();
                            }
                        }});
        }
    }

    private void initLocationInfomation(){
        // A new client is built on each call, wired to MyLocationListener and the options from
        // initLocation, then started.
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(myListener);
        initLocation();
        mLocationClient.start();
    }

    //设置相关参数
    private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);  //高精度
        option.setCoorType("bd09ll"); //返回的定位结果是百度经纬度,默认值gcj02
        option.setScanSpan(1000);     //设置发起定位请求的间隔时间为1000ms
        option.setIsNeedAddress(true);  //返回的定位结果包含地址信息
        option.setOpenGps(true); //使用GPS
        option.setLocationNotify(true); //可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
        option.setIsNeedLocationDescribe(true); //可选，是否需要位置描述信息，默认是不需要，即参数为false
        option.setIsNeedLocationPoiList(true); //可选，是否需要POI结果，默认是不需要，即参数为false
        option.setIgnoreKillProcess(false);//可选，定位SDK内部是一个service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
        option.SetIgnoreCacheException(false);//可选，设置是否收集Crash信息，默认收集
        option.setEnableSimulateGps(false);//可选，设置是否需要过滤GPS仿真结果，默认需要
        mLocationClient.setLocOption(option);
    }

    /**
     * The SSID label is filled from the device's current Wi-Fi, or left blank when none is
     * reported.
     */
    private void initEasyLink() {
        mMiCODevice = new MiCODevice(this);
        ssidTv.setText(!TextUtils.isEmpty(mMiCODevice.getSSID()) ? mMiCODevice.getSSID() : "");
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        confirmBt.setOnClickListener(this);
    }

    /**
     * The receiver registered here is unregistered in onDestroy.
     */
    private void listenWifiChange() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiChangeBroadCastReceiver, filter);
    }

    /**
     * Broadcasts the label's SSID and the typed password; the 60000 ms argument matches the 60 s
     * TIMEOUT_STOP_SEARCHING delay set in onClick. A failure is not shown to the user, and success
     * is only logged.
     */
    private void startEasyLink() {

        mMiCODevice.startEasyLink(ssidTv.getText().toString(), passEt.getText().toString(),
         true,60000, 20, "", "",
        new EasyLinkCallBack() {
            @Override
            public void onSuccess(int code, String message) {
                Log.d(TAG, "AAAAAAAAAA:启动EasyLink成功：-------------------------");
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    /**
     * The result of stopping is ignored; this runs from cancel, timeout, onStop and onDestroy
     * alike.
     */
    private void stopEasyLink() {
        mMiCODevice.stopEasyLink(new EasyLinkCallBack() {
            @Override
            public void onSuccess(int code, String message) {
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    @Override
    protected void onResume() {
        // Each resume resets the button label, reinitialises MiCODevice, registers the Wi-Fi
        // receiver and binds the service.
        super.onResume();
        confirmBt.setText(getResources().getString(R.string.confirm));

        initEasyLink();
        listenWifiChange();

        doBindService();
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends any run: the pending local-search start is dropped, EasyLink,
        // the ring and local search stop, and the subscription is withdrawn; the 60 s timeout
        // stays pending.
        super.onStop();
        isSearching = false;
        mHandler.removeMessages(START_LOCAL_SEARCH);
        mHandler.sendEmptyMessage(STOP_EASYLINK_AND_SEARCH);
        mHandler.sendEmptyMessage(STOP_CICLE_PROGCESS);
        subscribeDeviceConfigure(false, ssidTv.getText().toString());
        stopLocalSearching();
        confirmBt.setText(getResources().getString(R.string.confirm));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding first sends the unregister message while mService is still set; the timeout is
        // then removed so it cannot open the error page after destruction.
        doUnbindService();
        mHandler.removeMessages(TIMEOUT_STOP_SEARCHING);
        unregisterReceiver(wifiChangeBroadCastReceiver);
        mHandler.sendEmptyMessage(STOP_EASYLINK_AND_SEARCH);
        // A location client still waiting for its first fix stops with the page.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    public void goBack(View view) {
        finish();

    }

    private void doBindService() {
        // isBound only records whether bindService succeeded; mService arrives later in
        // onServiceConnected, so sends made before then are skipped.
        isBound = bindService(new Intent(this, NetworkService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        if (mService != null) {
            try {
                // 向服务注销客户端
                Message msg = Message.obtain(null, 2);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has
                // crashed.
            }
        }
        // Detach our existing connection.
        if (isBound) {
            unbindService(mConnection);
            isBound = false;
        }
    }

    /**
     * Sends code 8217 with the subscribe flag and SSID in a Bundle as obj, replying to mMessenger;
     * nothing is sent before the service connects, and send failures are dropped.
     */
    private void subscribeDeviceConfigure(boolean isSubscribe, String ssid) {
        if (mService != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("subscribe", isSubscribe);
            bundle.putString("ssid", ssid);
            Message msg = Message.obtain(null, 8217, bundle);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {

            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm_bt:
                Log.d(TAG, "AAAAAAAAAA:開始配網：-------------------------");
                // Removed first in both branches, so a timeout left from an earlier run cannot end
                // this run or fire after a cancel.
                mHandler.removeMessages(TIMEOUT_STOP_SEARCHING);

                // A press while idle starts a run; a press while searching cancels it.
                if (!isSearching) {
                    // A fresh list and zero count keep MACs from an earlier run from being treated
                    // as duplicates or counted again; EasyLink and the subscription start at once,
                    // local search after 3 s, and the run times out after 60 s.
                    newDeviceMacList = new ArrayList<>();
                    isSearching = true;
                    newDeviceCount = 0;
                    mHandler.sendEmptyMessage(START_EASYLINK_AND_SEARCH);
                    subscribeDeviceConfigure(true, ssidTv.getText().toString());
                    mHandler.sendEmptyMessageDelayed(START_LOCAL_SEARCH, 3000);
                    mHandler.sendEmptyMessage(START_CICLE_PROGCESS);
                    mHandler.sendEmptyMessageDelayed(TIMEOUT_STOP_SEARCHING, 60000);
                    confirmBt.setText(getResources().getString(R.string.is_searching_now));
                }else{
                    isSearching = false;
                    confirmBt.setText(getResources().getString(R.string.confirm));
                    // The local-search start that has not yet fired is removed, then everything
                    // started in the other branch is stopped.
                    mHandler.removeMessages(START_LOCAL_SEARCH);
                    mHandler.sendEmptyMessage(STOP_EASYLINK_AND_SEARCH);
                    subscribeDeviceConfigure(false, ssidTv.getText().toString());
                    stopLocalSearching();
                    mHandler.sendEmptyMessage(STOP_CICLE_PROGCESS);
                }

                break;

        }
    }
    /**
     * Marks ps as searching and asks the service, with code 8196, to search with searchType; while
     * unbound the request is skipped but the ps flag is still set.
     */
    private void startLocalSearching() {
        checkPsNull();
        ps.setEnterSearchState(true);

        if (mService != null) {
            Bundle bundle = new Bundle();
            bundle.putString("searchType", searchType);
            Message msg = Message.obtain(null, 8196, bundle);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Clears the ps search flag and, if bound, sends code 4112 to the service with no replyTo; a
     * RemoteException is ignored.
     */
    private void stopLocalSearching() {
        checkPsNull();
        ps.setEnterSearchState(false);

        if (mService != null) {
            try {
                Message msg = Message.obtain(null, 4112);
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }


    /**
     * Adds nothing to the base handling, so the result from the error page started with
     * TO_CONFIGURE_ERROR_PAGE is not acted on here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
