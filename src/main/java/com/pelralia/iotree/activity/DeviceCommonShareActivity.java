/*
 * Shows the accounts that a device, identified by the macAddress intent extra, is shared with, and
 * lets the user revoke a share or open the screen that adds one. Each fetch runs GetShareListTask
 * on a worker thread and reports to mHandler. A fetch starts on every onResume, on pull-to-refresh
 * of the empty view, on an "update_message" local broadcast and after a successful cancel.
 * mHandler parses the JSON reply with Gson into userInfo and isShare, then initData switches
 * between the list and the empty view and creates or refreshes the adapter. Tapping an adapter row
 * opens a confirmation dialog whose confirm button runs CancelShareTask.
 */
package com.pelralia.iotree.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.adapter.CommonShareListAdapter;
import com.pelralia.iotree.domain.ShareDataUserInfo;
import com.pelralia.iotree.domain.ShareList;
import com.pelralia.iotree.engine.CancelShareTask;
import com.pelralia.iotree.engine.GetShareListTask;
import com.pelralia.iotree.listener.OnMyClickListener;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.widget.RefreshLinearLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备的永久分享页面
 */
public class DeviceCommonShareActivity extends BaseActivity {
//    获取分享列表成功
    public static final int MSG_GET_SHARE_LIST_SUCCESS = 0x1111;
//    获取分享列表失败
    public static final int MSG_GET_SHARE_LIST_FAILED = 0x1112;
//    获取分享列表异常
    public static final int MSG_GET_SHARE_LIST_NET_ERROR = 0x1113;
//    取消分享成功
    public static final int MSG_CANCEL_SHARE_SUCCESS = 0x1114;
//    取消分享失败
    public static final int MSG_CANCEL_SHARE_FAILED= 0x1115;
//    取消分享网络异常
    public static final int MSG_CANCEL_SHARE_NET_ERROR = 0x1116;
    private static final String TAG = "DeviceCommonShareActivity";
    private RelativeLayout topRightRel;
    private ImageView topRightIv;
    private Button addCommonShareBt;
    private LinearLayout haveCommonShareLinout;
    private RefreshLinearLayout noCommonShareLinout;
//    私有分享列表
    private ListView mListView;
//    分享列表的适配器
    private CommonShareListAdapter mCommonShareListAdapter;

//    分享者的信息
    private List<ShareDataUserInfo> userInfo;
    /**
     * Read once from the launching intent and null if the extra is absent. It is passed unchanged
     * to the list, cancel and add-share requests.
     */
    private String macAddress;
    private Dialog cancelShareDialog;
    /**
     * Flag from the last list reply. It is handed to the adapter when the adapter is created.
     */
    private int isShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_common_share_list);

        super.onCreate(savedInstanceState);
        // userInfo gets an empty list and macAddress is read here, before onResume can start the
        // first fetch.
        initDefault();
        initDataBroadcast();
    }

    @Override
    protected void initView() {
        super.initView();
        topRightIv =(ImageView)findViewById(R.id.top_right_iv);
        topRightRel =(RelativeLayout)findViewById(R.id.top_right_rel);
        addCommonShareBt =(Button)findViewById(R.id.add_common_share_bt);
        mListView =(ListView)findViewById(R.id.device_common_share_list);
        haveCommonShareLinout =(LinearLayout)findViewById(R.id.have_common_share_linout);
        noCommonShareLinout =(RefreshLinearLayout)findViewById(R.id.no_common_share_linout);
    }

    /**
     * 获取账号共享列表
     */
    private void getCommonShareList(){
        // Every trigger starts its own request and progress dialog. Each reply replaces userInfo
        // entirely, so the last reply to arrive decides what is shown.
        GetShareListTask getShareListTask = new GetShareListTask(mHandler, this,macAddress);
        new Thread(getShareListTask).start();
        showKProgressHUDDialog();
    }
    private void initDefault() {
        userInfo = new ArrayList<>();
        topTitle.setText(getResources().getString(R.string.device_common_share));
        topRightRel.setVisibility(View.VISIBLE);
        topRightIv.setBackground(getResources().getDrawable(R.drawable.selector_add));
        Intent intent = getIntent();
        if (intent != null) {
            macAddress = intent.getStringExtra("macAddress");
        }
    }

    /**
     * 初始化私有账号分享列表
     */
    private void initData() {
        // userInfo can be null here if the parsed reply lacks that field. An empty list is
        // substituted so the size checks below fall through to the empty view.
        if (userInfo == null) {
            userInfo = new ArrayList<>();
        }
        // The adapter is created only the first time the list is non-empty. While the list is
        // empty no adapter exists and only the views switch; later calls hand the new list to the
        // existing adapter.
        if (mCommonShareListAdapter == null) {
            if(userInfo.size()!=0){
                noCommonShareLinout.setVisibility(View.GONE);
                haveCommonShareLinout.setVisibility(View.VISIBLE);
                mCommonShareListAdapter = new CommonShareListAdapter(userInfo, this,isShare, mOnMyClickListener);
                mListView.setAdapter(mCommonShareListAdapter);
            }else{
                noCommonShareLinout.setVisibility(View.VISIBLE);
                haveCommonShareLinout.setVisibility(View.GONE);
            }
        } else {
            if(userInfo.size()!=0){
                noCommonShareLinout.setVisibility(View.GONE);
                haveCommonShareLinout.setVisibility(View.VISIBLE);
                mCommonShareListAdapter.setList(userInfo);
            }else{
                noCommonShareLinout.setVisibility(View.VISIBLE);
                haveCommonShareLinout.setVisibility(View.GONE);
            }
            // The adapter is notified even when the list is empty, though the list view is hidden
            // then.
            mCommonShareListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        topRightRel.setOnClickListener(this);
        addCommonShareBt.setOnClickListener(this);
        // Pull-to-refresh on the empty view re-fetches in onLoading. The handler calls onComplete
        // on every list outcome to end the refresh state.
        noCommonShareLinout.setIRefreshListener(new RefreshLinearLayout.IRefreshListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading() {
                getCommonShareList();
            }

            @Override
            public void onEnd() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume rather than onCreate reloads the list each time the screen returns
        // to the foreground, such as after coming back from the add-share screen.
        getCommonShareList();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate. The dialog and the progress HUD are
        // closed so neither outlives the activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        dissmissDialog(cancelShareDialog);
        dismissKProgressHUD();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_right_rel:
            // The top-right icon and the add button both open the add-share screen for the same
            // device.
            case R.id.add_common_share_bt:
//              添加常用账号页面
                Intent intent = new Intent(this, CommonShareToOtherActivity.class);
                intent.putExtra("macAddress",macAddress);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    public void goBack(View v){
        finish();
    }

    /**
     * 处理业务逻辑
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
//              账号分享列表成功
                case MSG_GET_SHARE_LIST_SUCCESS:
                    noCommonShareLinout.onComplete();
                    dismissKProgressHUD();
                    // An empty reply leaves the current list untouched. A reply that fails to
                    // parse, or has no data object, throws inside the try; the exception is
                    // printed and the list stays as it was.
                    if(!TextUtils.isEmpty((String)msg.obj)){
                        try{
                            Gson gson=new Gson();//获取“分享”的数据
                            ShareList shareList=gson.fromJson((String)msg.obj, ShareList.class);
                            // isShare and userInfo are replaced together from the same reply
                            // before initData redraws the screen.
                            isShare=shareList.data.isShare;
                            userInfo=shareList.data.userInfo;
                            initData();
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
//              账号分享列表异常
                case MSG_GET_SHARE_LIST_FAILED:
                // List and cancel failures share one branch. The server text in msg.obj is shown
                // only when it is non-empty.
                case MSG_CANCEL_SHARE_FAILED:
                    noCommonShareLinout.onComplete();
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(DeviceCommonShareActivity.this, (String) msg.obj);
                    }
                    break;
                case MSG_GET_SHARE_LIST_NET_ERROR:
                case MSG_CANCEL_SHARE_NET_ERROR:
                    noCommonShareLinout.onComplete();
                    dismissKProgressHUD();
                T.showShort(DeviceCommonShareActivity.this, getResources().getString(R.string.net_error));
                    break;
                case MSG_CANCEL_SHARE_SUCCESS:
                    // A cancel does not edit the local list. The list is fetched again so the
                    // screen reflects the server's state.
                    dismissKProgressHUD();
                    getCommonShareList();
                    break;
                default:
                    break;
            }
        }
    };
    private OnMyClickListener mOnMyClickListener=new OnMyClickListener() {
        @Override
        public void onClick(int position) {
            // Position -1 is ignored and a null entry is skipped. A missing username becomes an
            // empty string, which is both shown in the dialog and sent with the cancel request.
            if(position==-1)return;
            if(userInfo.get(position)!=null){
                String userName="";
                if(!TextUtils.isEmpty(userInfo.get(position).username)){
                    userName=userInfo.get(position).username;
                }
                showSureCancelDialog(userName);
            }
        }
    };
    /**
     * 显示确认取消分享dialog
     */
    private void showSureCancelDialog(final String userName) {
        try {
            // A new dialog is built on every tap and stored in cancelShareDialog so onDestroy can
            // close the latest one. Any exception while building it is caught and ignored.
            cancelShareDialog = new Dialog(this);
            // 去掉头部
            cancelShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 设置显示内容
            View contentView = LayoutInflater.from(this).inflate(R.layout.if_cancel_share_dialog, null);
            cancelShareDialog.setContentView(contentView);
            cancelShareDialog.setCanceledOnTouchOutside(true);
            Display d = getWindowManager().getDefaultDisplay();
            Window dialogWindow = cancelShareDialog.getWindow();
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            // The width is 90% of the display width, so a 1080 px wide display gives 972 px. The
            // height is left as the layout sets it.
            p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕宽度的0.9
            dialogWindow.setAttributes(p);
            dialogWindow.setGravity(Gravity.CENTER);
            cancelShareDialog.show();
            RelativeLayout confirmRel = (RelativeLayout) contentView
                    .findViewById(R.id.confirm_rel);
            RelativeLayout cancelRel = (RelativeLayout) contentView
                    .findViewById(R.id.cancel_rel);
            TextView hintContentTv = (TextView) contentView.findViewById(R.id.cancel_content_tv);
            // The text joins the confirm prefix, the username and the permission suffix. With an
            // empty username the two resource strings run straight together.
            hintContentTv.setText(getResources().getString(R.string.mark_sure_cancel)+userName+getResources().getString(R.string.use_permission));
            confirmRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the request starts. The progress HUD then shows
                    // until mHandler receives a cancel result.
                    dissmissDialog(cancelShareDialog);
                    CancelShareTask cancelShareTask = new CancelShareTask(DeviceCommonShareActivity.this, mHandler, macAddress,userName);
                    new Thread(cancelShareTask).start();
                    showKProgressHUDDialog();
                }
            });
            cancelRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dissmissDialog(cancelShareDialog);
                }
            });
        } catch (Exception e) {

        }
    }
//    收到更新消息时刷新分享列表
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only "update_message" is handled, matching the filter registered below, and it
            // triggers a fresh fetch.
            switch(action){
                case "update_message":
                    getCommonShareList();
                    break;
            }
        }
    };

//    注册刷新分享列表的本地广播
    private void initDataBroadcast() {
        IntentFilter intentFilter = new IntentFilter("update_message");
        // Registered with LocalBroadcastManager, so only broadcasts sent through the local manager
        // in this app reach it. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, intentFilter);
    }
}
