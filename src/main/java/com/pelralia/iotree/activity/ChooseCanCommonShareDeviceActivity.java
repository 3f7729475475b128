/*
 * Lets the user pick one device from the shareable devices and share it with the user named in the
 * launching intent. initData copies DeviceHolder's shareable list and shows either the list or an
 * empty-state layout. It also builds checkList, one flag per device, with only the index held in
 * mPosition set. Tapping a row through mOnMyClickListener stores its index and rebuilds the flags.
 * The top-right share control then runs ShareDeviceTask on a new thread, and mHandler closes the
 * screen on success or shows a toast otherwise.
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.adapter.AirCleanerCanShareAdapter;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.engine.ShareDeviceTask;
import com.pelralia.iotree.listener.OnMyClickListener;
import com.pelralia.iotree.utils.T;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择可以通用的分享设备Activity
 */
public class ChooseCanCommonShareDeviceActivity extends BaseActivity {

    private static final String TAG = ChooseCanCommonShareDeviceActivity.class.getSimpleName();
    private TextView topRightTv;

    private ListView mListView;
    private AirCleanerCanShareAdapter mAirCleanerCanShareAdapter;
    /**
     * This activity's own list: initData clears it and refills it from DeviceHolder, and mPosition
     * indexes into it.
     */
    private List<Device> deviceList;
    private List<Boolean> checkList;
    /**
     * Index of the chosen device in deviceList; -1 means none, so all flags start false and share
     * does nothing.
     */
    private int mPosition = -1;

    private LinearLayout haveDeviceLinout, noDeviceLinout;

    /**
     * Read from the intent extras; either may stay null, and onClick sends "" in that case.
     */
    private String targetUsername, messageId;

    // 网络请求统一处理
    public static final int MSG_SHARE_OTHER_SUCCESS = 4369;
    public static final int MSG_SHARE_OTHER_FAILED = 4370;
    public static final int MSG_SHARE_OTHER_NET_ERROR = 4371;
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHARE_OTHER_SUCCESS:
                    dismissKProgressHUD();
                    // Success closes the screen straight away, without a toast.
                    finish();
                    break;
                case MSG_SHARE_OTHER_FAILED:
                    dismissKProgressHUD();
                    // Here the failure text in msg.obj is shown as is, with no error-code lookup;
                    // null or empty shows nothing.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(ChooseCanCommonShareDeviceActivity.this, (String) msg.obj);
                    }
                    break;
                case MSG_SHARE_OTHER_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(ChooseCanCommonShareDeviceActivity.this, getResources().getString(R.string.net_error));
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choose_can_common_device_device);
        super.onCreate(savedInstanceState);
        initDefault();
        initData();
    }

    @Override
    protected void initView() {
        super.initView();
        topRightTv = (TextView) findViewById(R.id.top_right_tv);
        mListView = (ListView) findViewById(R.id.can_common_share_device);
        haveDeviceLinout = (LinearLayout) findViewById(R.id.have_device_linout);
        noDeviceLinout = (LinearLayout) findViewById(R.id.no_device_linout);
    }

    // 初始化默认设置
    private void initDefault() {
        topRightTv.setText(getResources().getString(R.string.share));
        topTitle.setText(getResources().getString(R.string.choose_common_share_device));
        topRightTv.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if (intent != null) {
            targetUsername = intent.getStringExtra("targetUsername");
            messageId = intent.getStringExtra("messageId");
        }
    }

    private void initData() {
        if (deviceList == null) {
            deviceList = new ArrayList<Device>();
        }
        deviceList.clear();
        // addAll puts the holder's current entries into this activity's own list, so later changes
        // to the holder's list show here only when initData runs again.
        deviceList.addAll(DeviceHolder.getInstance().getCanShareDeviceList());
        // The first run creates and attaches the adapter. If one already exists, it gets the new
        // lists through setList and a notifyDataSetChanged.
        if (mAirCleanerCanShareAdapter == null) {
            // 得到设备后
            if (deviceList.size() != 0) {
                noDeviceLinout.setVisibility(View.GONE);
                haveDeviceLinout.setVisibility(View.VISIBLE);
                checkList = new ArrayList<>();
                // Example: three devices with mPosition 1 give [false, true, false]; with
                // mPosition -1 every flag is false.
                for (int i = 0; i < deviceList.size(); i++) {
                    if (mPosition == i) {
                        checkList.add(true);
                    } else {
                        checkList.add(false);
                    }
                }
                mAirCleanerCanShareAdapter = new AirCleanerCanShareAdapter(deviceList, ChooseCanCommonShareDeviceActivity.this, mOnMyClickListener, checkList);
                mListView.setAdapter(mAirCleanerCanShareAdapter);
            } else {
                noDeviceLinout.setVisibility(View.VISIBLE);
                haveDeviceLinout.setVisibility(View.GONE);
            }
        } else {
            if (deviceList.size() != 0) {
                noDeviceLinout.setVisibility(View.GONE);
                haveDeviceLinout.setVisibility(View.VISIBLE);
                checkList = new ArrayList<>();
                for (int i = 0; i < deviceList.size(); i++) {
                    if (mPosition == i) {
                        checkList.add(true);
                    } else {
                        checkList.add(false);
                    }
                }
                mAirCleanerCanShareAdapter.setList(deviceList, checkList);
            } else {
                noDeviceLinout.setVisibility(View.VISIBLE);
                haveDeviceLinout.setVisibility(View.GONE);
            }
            mAirCleanerCanShareAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        topRightTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_right_tv:
                // Share runs only once a row is chosen. The MAC, target name and message id each
                // fall back to "" when null or empty.
                if (mPosition != -1) {
                    if (deviceList.get(mPosition) != null) {
                        ShareDeviceTask task = new ShareDeviceTask(ChooseCanCommonShareDeviceActivity.this, mHandler, !TextUtils.isEmpty(deviceList.get(mPosition).getMac()) ? deviceList.get(mPosition).getMac() : "", !TextUtils.isEmpty(targetUsername) ? targetUsername : "", !TextUtils.isEmpty(messageId) ? messageId : "", 2);
                        new Thread(task).start();
                        showKProgressHUDDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Called by the adapter with a row index. It records the index and hands the adapter a fresh
     * flag list with only that row set, so picking another row clears the previous check. Nothing
     * is rebuilt when deviceList is empty.
     */
    public OnMyClickListener mOnMyClickListener = new OnMyClickListener() {
        @Override
        public void onClick(int position) {
            mPosition = position;
            if (deviceList.size() != 0) {
                noDeviceLinout.setVisibility(View.GONE);
                haveDeviceLinout.setVisibility(View.VISIBLE);
                checkList = new ArrayList<>();
                for (int i = 0; i < deviceList.size(); i++) {
                    if (mPosition == i) {
                        checkList.add(true);
                    } else {
                        checkList.add(false);
                    }
                }
                mAirCleanerCanShareAdapter.setList(deviceList, checkList);
            }
        }
    };

}
