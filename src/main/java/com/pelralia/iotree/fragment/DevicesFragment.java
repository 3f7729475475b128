/*
 * Shows the user's devices from the shared DeviceHolder and talks to NetworkService through a pair
 * of Messengers. The service's replies and the results of background threads all arrive on one
 * Handler, which reloads the list and queues further coded queries. Pull-to-refresh, list
 * broadcasts and a finished delete start a SynchDownDataTask on a new thread, and that task
 * reports back to the same handler. Swiping a row exposes share and delete actions. These store
 * the row index in a field that the later confirmation dialogs read. The service is bound in
 * onResume and unbound in onStop, while the broadcast receiver lives from onCreateView to
 * onDestroyView.
 */
package com.pelralia.iotree.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelralia.iotree.R;
import com.pelralia.iotree.activity.AirCleanerCOneControlNewSevenActivity;
import com.pelralia.iotree.activity.AirCleanerCTwoControlActivity;
import com.pelralia.iotree.activity.ApplyCommonShareFromOtherActivity;
import com.pelralia.iotree.activity.BeforeAddDeviceActivity;
import com.pelralia.iotree.activity.DeviceCommonShareActivity;
import com.pelralia.iotree.activity.LinkPhoneActivity;
import com.pelralia.iotree.activity.MainActivity;
import com.pelralia.iotree.adapter.AirCleanerAdapter;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.engine.DeleteDeviceTask;
import com.pelralia.iotree.engine.SynchDownDataTask;
import com.pelralia.iotree.listener.OnClickExpendAreaListener;
import com.pelralia.iotree.service.NetworkService;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.DeviceTypeUtil;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.widget.ListSlideView;
import com.pelralia.iotree.widget.ListViewCompat;
import com.pelralia.iotree.widget.RefreshLinearLayout;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for its own buttons and dialog rows, as the slide listener handed
 * to the adapter, and as the list's item click listener.
 */
public class DevicesFragment extends Fragment implements View.OnClickListener,
		ListSlideView.OnSlideListener, AdapterView.OnItemClickListener{
	
	private static final String TAG = "DevicesFragment";
	
	/**
	 * The cast in onCreateView fails with a ClassCastException unless the hosting activity is a
	 * MainActivity.
	 */
	private MainActivity parentActivity;
	
	private View view;	
	/**
	 * After each updateList, exactly one of this layout and haveDeviceLinout is visible: this one
	 * when the list is empty, the other otherwise.
	 */
	private RefreshLinearLayout noDeviceLinout; 
	private LinearLayout haveDeviceLinout;
	private Button addDeviceBt, applyCommonShareBt;
	private ListViewCompat mListView;
	private AirCleanerAdapter slideAdapter;
	/**
	 * A list owned by this fragment that updateList clears and refills from DeviceHolder. The
	 * adapter is given this same reference, so both see every refill.
	 */
	private List<Device> deviceList;
	
	private PreferenceStorage ps;
	private KProgressHUD mPb;
	/**
	 * Set by either pull listener and cleared only by DISMISS_XIALAREFRESH_DIALOG. While it is
	 * true, row taps are refused.
	 */
	private boolean isRefresh;
	/**
	 * Index into deviceList of the row whose swipe action was last used. The share and delete
	 * clicks write it, and the delete confirmation and link dialog read it later.
	 */
	private int position;
	
	/**
	 * Kept in fields so that onDestroy can dismiss them if they are still showing.
	 */
	private Dialog deleteDialog, otherLoginDialog;
  private RelativeLayout confirmDeleteRel, cancelDeleteRel;

	/**
	 * Holds what bindService returned, so unbindService is only called for a bind that succeeded.
	 */
	private boolean isBound;
	/**
	 * Null until onServiceConnected and again after a disconnect. Every send helper checks it and
	 * does nothing while it is null.
	 */
	private Messenger mService;
	
	/**
	 * 结束下拉刷新状态
	 */
	public static final int DISMISS_XIALAREFRESH_DIALOG = 0X1111;
	/**
	 * 查询到设备列表
	 */
	public static final int MSG_GET_DEVICE_LIST_SUCCESS = 0X1112;
	/**
	 * 查询设备列表失败
	 */
	public static final int MSG_GET_DEVICE_LIST_FAILED = 0X1113;
	/**
	 * 删除设备成功
	 */
	public static final int MSG_DELETE_SUCCESS = 0X1114;
	/**
	 * 删除设备失败
	 */
	public static final int MSG_DELETE_FAILED = 0X1115;
	/**
	 * 删除设备时的网络异常
	 */
	public static final int MSG_DELETE_NET_ERROR = 0X1116;
	
	/**
	 * 消息标记：查询各设备mcu的状态数据
	 */
	public static final int MSG_QUERY_DEVICES_ALL_DATAS = 0X1117;
	/**
	 * 消息标记：查询所有存在的设备
	 */
	public static final int MSG_QUERY_DEVICES_ALL_EXIST_DATAS = 0X1118;
	
	/**
	 * msg.obj may carry a String; it is shown only when it is non-empty and the activity is alive.
	 */
	public static final int MSG_HTTP_FAILED = 0X1119;
	
	/**
	 * 网络异常
	 */
	public static final int NET_ERROR = 0X1120;
	/**
	 * Request codes for startActivityForResult. Of these, only TO_DEVICE_CONTROL_TAG gets handling
	 * in onActivityResult.
	 */
	public static final int TO_SEARCH_TAG = 0X1121;
	public static final int TO_APPLY_SHARE_FROM_OTHER_TAG = 0X1122;
	public static final int TO_COMMON_SHARE_LIST_TAG = 0X1123;
	public static final int TO_DEVICE_CONTROL_TAG = 0X1124;
	
	/**
	 * Built with no Looper argument, so it runs on the looper of the thread that creates the
	 * fragment. Service replies (through mMessenger) and background task results (passed mHandler
	 * directly) therefore both run here, and the UI work in each case needs no extra thread
	 * switch.
	 */
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// Reloads the list without collapsing rows, then sends code 8201 for every non-null
			// device, just as MSG_QUERY_DEVICES_ALL_DATAS does.
			case 4167:
				
				updateList(0);
				
				//查询各设备数据
				for(Device device:deviceList){
					if(null != device){
						sendInstructionDatas(device, 8201, false, 0);
					}
				}
				break;
			// Code 12289 only reloads from the holder, keeping each row's expand state.
			case 12289:
				updateList(0);
				break;
			// Both pull views are reset because either one may have started the refresh.
			case DevicesFragment.DISMISS_XIALAREFRESH_DIALOG:
				noDeviceLinout.onComplete();
				mListView.finishRefresh();
				isRefresh = false;
				break;
			case MSG_GET_DEVICE_LIST_SUCCESS:
				//从网络获取设备列表数据成功
				dismissKProgressHUD();
				
				// Posted as a message rather than done inline, so the indicator reset runs after
				// this case finishes.
				mHandler.sendEmptyMessage(DevicesFragment.DISMISS_XIALAREFRESH_DIALOG);
				
				// The holder is reloaded before updateList copies it. updateList(1) then collapses
				// every row.
				DeviceHolder.getInstance().load();
				updateList(1);
				
				//从网络获取到设备列表后重新查询设备数据
				mHandler.removeMessages(DevicesFragment.MSG_QUERY_DEVICES_ALL_DATAS);
				mHandler.removeMessages(DevicesFragment.MSG_QUERY_DEVICES_ALL_EXIST_DATAS);
				
				mHandler.sendEmptyMessage(DevicesFragment.MSG_QUERY_DEVICES_ALL_DATAS);
				mHandler.sendEmptyMessageDelayed(DevicesFragment.MSG_QUERY_DEVICES_ALL_EXIST_DATAS, 1000);
				break;
			case MSG_GET_DEVICE_LIST_FAILED:
				dismissKProgressHUD();
				
				//从网络获取设备列表数据失败
				mHandler.sendEmptyMessage(DevicesFragment.DISMISS_XIALAREFRESH_DIALOG);
				
				// msg.obj must be a String or null; a null obj counts as empty and skips the
				// message text.
				if(!TextUtils.isEmpty((String)msg.obj)){
					// When the text is non-empty and the activity is gone, this return also skips
					// the two queries below.
					if(!activityIsAlive()){
						return;
					}
					T.showShort(getActivity(), (String)msg.obj);
				}
				
				//从网络获取设备列表失败，仍查询设备数据
				mHandler.sendEmptyMessage(DevicesFragment.MSG_QUERY_DEVICES_ALL_DATAS);
				mHandler.sendEmptyMessageDelayed(DevicesFragment.MSG_QUERY_DEVICES_ALL_EXIST_DATAS, 1000);
				break;
			// Starts a fresh sync with the progress HUD. That HUD replaces the one just dismissed.
			case MSG_DELETE_SUCCESS:
				dismissKProgressHUD();
				
				//删除设备成功后则重新获取设备列表
				synchDownDevices(1);
				break;
			case MSG_DELETE_FAILED:
				dismissKProgressHUD();
				// The toast needs a live activity; the flag below is cleared either way.
				if(!TextUtils.isEmpty((String)msg.obj) && activityIsAlive()){
					T.showShort(getActivity(), (String)msg.obj);
				}
				// ps is recreated if missing, so the delete flag set at confirmation can be
				// cleared here.
				if(null == ps){
					ps = new PreferenceStorage(getActivity());
				}
				ps.setDeleteState(false);
				break;
				
			case MSG_DELETE_NET_ERROR:
				dismissKProgressHUD();
				if(activityIsAlive()){
					T.showShort(getActivity(), getActivity().getResources().getString(R.string.net_error));
				}
				if(null == ps){
					ps = new PreferenceStorage(getActivity());
				}
				ps.setDeleteState(false);
				break;
				
			// updateList(0) keeps expand states. A device without a MAC is skipped inside
			// sendInstructionDatas, and nothing is sent while mService is null.
			case MSG_QUERY_DEVICES_ALL_DATAS:
				updateList(0);
				
				for(Device device:deviceList){
					if(null != device){
						//查询mcu的数据
						sendInstructionDatas(device, 8201, false, 0);
					}
				}
				break;
				
			// Sends code 4101 once for all devices rather than once per device.
			case MSG_QUERY_DEVICES_ALL_EXIST_DATAS:
				queryAllExistDevices();
				break;
				
				
			case MSG_HTTP_FAILED:
				dismissKProgressHUD();
				if(!TextUtils.isEmpty((String)msg.obj)){
					if(!activityIsAlive()){
						return;
					}
					T.showShort(getActivity(), (String)msg.obj);
				}
				break;
				
			case NET_ERROR:
				dismissKProgressHUD();
				if(!activityIsAlive()){
					 return;
				 }
				T.showShort(getActivity(), getActivity().getResources().getString(R.string.net_error));
				break;
			}
		}
	};
	
	/**
	 * Handed to the service as replyTo, so the service's replies are dispatched to
	 * mHandler.handleMessage.
	 */
	private final Messenger mMessenger = new Messenger(mHandler);
	
	private final ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Code 1 carries mMessenger so the service can reply. Code 4097 is sent only on the
			// app's first bind, because the flag is kept on the application object rather than on
			// this fragment, and later binds from each onResume skip it. Afterwards, data queries
			// run at 0 ms and 2000 ms, and the existence query runs at 1000 ms.
			mService = new Messenger(service);
			try {
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
				
				if(PuremateApplication.getInstance().isFirstBind()){
					PuremateApplication.getInstance().setFirstBind(false);
					//首次绑定时发送连接消息
					Message connMsg = Message.obtain(null, 4097);
					mService.send(connMsg);
				}
				
				mHandler.sendEmptyMessage(DevicesFragment.MSG_QUERY_DEVICES_ALL_DATAS);
				mHandler.sendEmptyMessageDelayed(DevicesFragment.MSG_QUERY_DEVICES_ALL_EXIST_DATAS, 1000);
				
				mHandler.sendEmptyMessageDelayed(DevicesFragment.MSG_QUERY_DEVICES_ALL_DATAS, 2000);
			} catch (RemoteException e) {}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With mService null, reLink and the query helpers become no-ops until the service
			// connects again.
			mService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field because initView looks up its children there.
		view = inflater.inflate(R.layout.fragment_devices, null);
		parentActivity = (MainActivity) getActivity();
		
		// initView must come first because setOnListener and updateList use the views it finds.
		// updateList(1) shows the cached holder data without any network call.
		initView();
		setOnListener();
		updateList(1);
		
		// The receiver is registered with the view's lifetime and removed in onDestroyView.
		initDataBroadcast();
		
		return view;	
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding here and unbinding in onStop gives each visible period its own connection and
		// its own code 1 and code 2 exchange.
		doBindService();
		
		if(!activityIsAlive()){
			   return;
		}
		parentActivity.setTopTitle(getActivity().getResources().getString(R.string.device_list));
	}


	@Override
	public void onStop() {
		super.onStop();
		doUnbindService();
	}

	@Override
	public void onDestroyView() {
		// The receiver was registered in onCreateView, so it goes with the view.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Dialogs and the HUD hold the activity's window, so they are closed before the fragment
		// goes away.
		dissmissDialog(deleteDialog);
		dissmissDialog(otherLoginDialog);
		
		dismissKProgressHUD();
		
		super.onDestroy();
	}
	
	/**
	 * The row whose swipe menu is currently open. The share and delete clicks read their row index
	 * from it.
	 */
	private ListSlideView mLastSlideViewWithStatusOn;
	
	/**
	 * item点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The adapter index is one less than the list position, so a tap on list position 1 looks
		// up adapter index 0.
		position -= 1;
		// While a sync is running, deviceList may be refilled at any moment, so the tap is refused
		// with a notice.
		if(isRefresh){
			if(!activityIsAlive()){
				return;
			}
			T.showShort(getActivity(), getActivity().getResources().getString(R.string.refresh_tip));
			return;
		}
		Device device = slideAdapter.getItemByIndex(position);
		if(null == device){
			return;
		}
		if(TextUtils.isEmpty(device.getDeviceType())){
			return;
		}
		// A device that is neither connected locally nor online cannot open its control screen.
		if(!device.isLocalConnect() && !device.isOnline()){
			T.showShort(getActivity(), getActivity().getResources().getString(R.string.device_offline_notify));
			return;
		}
		Intent toControlIntent = new Intent();
		// Only types 9 and 5 have control screens. Both receive the MAC, or an empty string when
		// the device has none.
		int type = DeviceTypeUtil.getDeviceType(device.getDeviceType());
		if(type == 9){
			toControlIntent.setClass(getActivity(), AirCleanerCOneControlNewSevenActivity.class);
			String mac = "";
			if(!TextUtils.isEmpty(device.getMac())){
				mac = device.getMac();
			}
			toControlIntent.putExtra("mac", mac);
			startActivityForResult(toControlIntent, TO_DEVICE_CONTROL_TAG);
		}else if(type == 5){
			toControlIntent.setClass(getActivity(), AirCleanerCTwoControlActivity.class);
			String mac = "";
			if(!TextUtils.isEmpty(device.getMac())){
				mac = device.getMac();
			}
			toControlIntent.putExtra("mac", mac);
			startActivityForResult(toControlIntent, TO_DEVICE_CONTROL_TAG);
		}else{
			T.showShort(getActivity(), getActivity().getResources().getString(R.string.no_type_device));
		}
		
	}
	
	/**
	 * 设备滑动事件
	 */
	@Override
	public void onSlide(View view, int status) {
		// Closing the previously open row means at most one row shows its swipe menu at a time.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }

        if (status == ListSlideView.SLIDE_STATUS_ON) {
            mLastSlideViewWithStatusOn = (ListSlideView) view;
        }
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.add_device_bt:
			if(!activityIsAlive()){
				return;
			}
			startActivityForResult(new Intent(getActivity(), BeforeAddDeviceActivity.class), TO_SEARCH_TAG);
			break;
		case R.id.apply_common_share_bt:
			if(!activityIsAlive()){
				return;
			}
			if(null == ps){
				ps = new PreferenceStorage(getActivity());
			}
			// Applying for a share needs a linked phone. Without one, the link dialog opens with
			// tag 2.
			if(TextUtils.isEmpty(ps.getLinkedPhone())){
				if(!activityIsAlive()){
					return;
				}
				showOtherLoginDialog(2);
			}else{
				startActivityForResult(new Intent(getActivity(), ApplyCommonShareFromOtherActivity.class), TO_APPLY_SHARE_FROM_OTHER_TAG);
			}
			break;
			
		case R.id.common_share_rel:
			if(null == ps){
				ps = new PreferenceStorage(getActivity());
			}
			// The index is captured now, because the link dialog or share screen uses it after the
			// swipe row may have closed.
			position = mLastSlideViewWithStatusOn.getPosition();
			if(TextUtils.isEmpty(ps.getLinkedPhone())){
				if(!activityIsAlive()){
					return;
				}
				showOtherLoginDialog(1);
			}else{
				
				Intent toCommonShareIntent = new Intent();
				toCommonShareIntent.setClass(getActivity(), DeviceCommonShareActivity.class);
				String mac = "";
				if(!TextUtils.isEmpty(deviceList.get(position).getMac())){
					mac = deviceList.get(position).getMac();
				}
				toCommonShareIntent.putExtra("macAddress", mac);
				startActivityForResult(toCommonShareIntent, TO_COMMON_SHARE_LIST_TAG);
			}
			break;
			
		case R.id.delete_rel:
			position = mLastSlideViewWithStatusOn.getPosition();
			showDeleteDialog();
			break;
			
		// The delete flag is set before the task starts and cleared by the handler's failure
		// cases. The task receives mHandler, so its MSG_DELETE_* result is handled on the
		// handler's thread.
		case R.id.confirm_delete_rel:
			dissmissDialog(deleteDialog);
			if(!activityIsAlive()){
				return;
			}
			if(null == ps){
				ps = new PreferenceStorage(getActivity());
			}
			ps.setDeleteState(true);
			String deleteMac = "";
			if(!TextUtils.isEmpty(deviceList.get(position).getMac())){
				deleteMac = deviceList.get(position).getMac();
			}
			DeleteDeviceTask task = new DeleteDeviceTask(getActivity(), mHandler, deleteMac);
			new Thread(task).start();
			showKProgressHUDDialog();
			break;
			
		case R.id.cancel_delete_rel:
			dissmissDialog(deleteDialog);
			// Redraws the rows through the adapter after the dialog is dismissed.
			slideAdapter.notifyDataSetChanged();
			break;
		default:break;
		
		}
		
		
	}

	private void initView() {
		// The one place ps is created up front. The handler and click paths recreate it lazily if
		// it is missing.
		ps = new PreferenceStorage(getActivity());
		
		noDeviceLinout = (RefreshLinearLayout)view.findViewById(R.id.no_device_linout);
		haveDeviceLinout = (LinearLayout)view.findViewById(R.id.have_device_linout);
		addDeviceBt = (Button)view.findViewById(R.id.add_device_bt);
		applyCommonShareBt = (Button)view.findViewById(R.id.apply_common_share_bt);
		mListView = (ListViewCompat)view.findViewById(R.id.list);
	}
	
	/**
	 * 通知服务手动重新连接
	 */
	public void reLink(){
		if(null != mService){
			try{
				Message msg = Message.obtain(null, 4113);
				mService.send(msg);
			} catch (RemoteException e) {}
		}
	}
	
	private void doBindService() {
		if(!activityIsAlive()){
			   return;
		}
		isBound = getActivity().bindService(new Intent(getActivity(),
				NetworkService.class), mConnection, Context.BIND_AUTO_CREATE);
	}  
	/**
	 * Code 2 is sent with the same replyTo as code 1. unbindService runs whenever a bind
	 * succeeded, also while the activity finishes or before the service connected, and isBound
	 * is then cleared so it never runs twice.
	 */
	private void doUnbindService() {
		if(null == getActivity()){
			   return;
		}
		if(null != mService){
			try {
				Message msg = Message.obtain(null, 2);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {}
		}
		if(isBound) {
			getActivity().unbindService(mConnection);
			isBound = false;
		}
	}

	/**
	 * Both pull gestures lead to the same sync with a HUD. Load-more is not handled, and
	 * hideFooter hides its footer.
	 */
	private void setOnListener() {
		addDeviceBt.setOnClickListener(this);
		applyCommonShareBt.setOnClickListener(this);
		
		mListView.setOnItemClickListener(this);
		//无设备下拉刷新监听
		noDeviceLinout.setIRefreshListener(new RefreshLinearLayout.IRefreshListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onLoading() {
				isRefresh = true;
				synchDownDevices(1);
			}
			
			@Override
			public void onEnd() {
				
			}
		});
		//列表下拉刷新监听
		mListView.setOnPullListener(new ListViewCompat.OnPullListener() {
			
			@Override
			public void onRefresh() {
				isRefresh = true;
				synchDownDevices(1);
			}
			
			@Override
			public void onLoadMore() {
				
			}
		});
		mListView.hideFooter();
		
		
	}
	
	/**
	 * 刷新列表数据
	 */
	private void updateList(int type){
		if(null == deviceList){
			deviceList = new ArrayList<Device>();
		}
		deviceList.clear();
		deviceList.addAll(DeviceHolder.getInstance().getDeviceList());
		
		if(type == 1){
			
			for(Device d:deviceList){
				d.setExpendState(false);
			}
		}
		
		if (slideAdapter == null) {
			if(deviceList.size() != 0){
				noDeviceLinout.setVisibility(View.GONE);
				haveDeviceLinout.setVisibility(View.VISIBLE);
				
				slideAdapter = new AirCleanerAdapter(deviceList, this, mOnClickExpendAreaListener);
				mListView.setAdapter(slideAdapter);
			}else{
				noDeviceLinout.setVisibility(View.VISIBLE);
				haveDeviceLinout.setVisibility(View.GONE);
			}
		}else {
			if(deviceList.size() != 0){
				noDeviceLinout.setVisibility(View.GONE);
				haveDeviceLinout.setVisibility(View.VISIBLE);
				
				slideAdapter.setList(deviceList);
			}else{
				noDeviceLinout.setVisibility(View.VISIBLE);
				haveDeviceLinout.setVisibility(View.GONE);
			}
			
			slideAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Expanding or collapsing a row only needs a redraw; the adapter's list is unchanged.
	 */
	private OnClickExpendAreaListener mOnClickExpendAreaListener = new OnClickExpendAreaListener() {
		
		@Override
		public void onExpending(boolean isExpend, int position) {
			slideAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * 从网络同步设备列表
	 */
	private void synchDownDevices(int type){
		if(type == 1){
			showKProgressHUDDialog();
		}
		SynchDownDataTask task = new SynchDownDataTask(getActivity(), mHandler, 2);
		new Thread(task).start();
	}
	
	/**
	 * 向服务发送设备指令数据
	 */
	private void sendInstructionDatas(Device device, int msgId, boolean hasData, int data){
		// Sends nothing unless connected and the device has a MAC. The bundle keys mac, booleanTag
		// and intTag carry the device and the optional value, and replyTo routes the answer back
		// to mHandler.
		if (null != mService && null != device && !TextUtils.isEmpty(device.getMac())) {
			Bundle bundle = new Bundle();
			bundle.putString("mac", device.getMac());
			bundle.putBoolean("booleanTag", hasData);
			bundle.putInt("intTag", data);
			
			Message msg = Message.obtain(null, msgId, bundle);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {}
		}
	}
	
	private void queryMcuDetailsInfo(Device device){
		// Sends code 8208 with the MAC String as obj and sets no replyTo. Any failure is
		// swallowed.
		if (null != mService && null != device && !TextUtils.isEmpty(device.getMac())) {
			try{
				Message msg = Message.obtain(null, 8208, device.getMac());
				mService.send(msg);
			} catch(Exception e){}
		}
	}
	
	private void queryAllExistDevices(){
		// Sends code 4101 with Boolean false as obj and no replyTo, so nothing is sent while
		// disconnected.
		if (null != mService) {
			try{
				Message msg = Message.obtain(null, 4101, false);
				mService.send(msg);
			} catch(RemoteException e){}
		}
	}

	
	/**
	 * 等待dialog
	 */
	public void showKProgressHUDDialog() {
		// A new HUD is created on every call and stored in mPb. It is cancellable, so the user can
		// dismiss it before a result arrives.
		if(!activityIsAlive()){
			 return;
		}
		mPb = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
					.setCancellable(true).setAnimationSpeed(2).setDimAmount(0.5f).show();
	}
	
	private boolean activityIsAlive(){
		// Any of three states makes the activity unusable for dialogs or messages: it is detached,
		// destroyed, or finishing.
		if(null == getActivity() || getActivity().isDestroyed() || getActivity().isFinishing()){
			return false;
		}
		return true;
	}
	
	/**
	 * 关闭dialog的方法
	 */
	public void dismissKProgressHUD() {
		if ((null != mPb) && mPb.isShowing()) {
			mPb.dismiss();
		}
	}
	
	private void dissmissDialog(Dialog dialog) {
		// Safe for a dialog that was never created or is already closed.
		if ((null != dialog) && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	private void showDeleteDialog() {
		if(!activityIsAlive()){
			return;
		}
		try {
			deleteDialog = new Dialog(getActivity());
			deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			View deleteLinout = LayoutInflater.from(getActivity()).inflate(
					R.layout.if_delete_device_dialog, null);
			deleteDialog.setContentView(deleteLinout);
			deleteDialog.setCanceledOnTouchOutside(true);
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			Window dialogWindow = deleteDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			// The dialog takes 90% of the display width; on a display 1080 px wide, the width is
			// (int)(1080 * 0.9) = 972.
			p.width = (int) (display.getWidth() * 0.9);
			dialogWindow.setAttributes(p);
			dialogWindow.setGravity(Gravity.CENTER);
			deleteDialog.show();

			// Listeners are attached after show on the same thread, so they are in place before
			// any tap can be dispatched.
			confirmDeleteRel = (RelativeLayout)deleteLinout.findViewById(R.id.confirm_delete_rel);
			cancelDeleteRel = (RelativeLayout)deleteLinout.findViewById(R.id.cancel_delete_rel);
			confirmDeleteRel.setOnClickListener(this);
			cancelDeleteRel.setOnClickListener(this);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//从设备控制页返回后刷新列表
		switch (requestCode) {
		case TO_DEVICE_CONTROL_TAG:
			updateList(1);
			break;

		default:
			break;
		}
	}
	
	private void initDataBroadcast(){
		// The registration uses the application context, which must match the context used in
		// onDestroyView to unregister.
		IntentFilter intentFilter = new IntentFilter("update_message");
		LocalBroadcastManager.getInstance(
				getActivity().getApplicationContext()).registerReceiver(
				mReceiver, intentFilter);
	}
	
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The only filtered action is update_message, which starts a silent sync without a
			// HUD.
			switch(action){
			case "update_message":
				synchDownDevices(0);
				break;
			default:break;
			}
		}
	};
	
	/**
	 * Callers check activityIsAlive before calling. Any exception while building the dialog is
	 * caught, and no dialog appears.
	 */
	private void showOtherLoginDialog(final int tag) {
		try {
			otherLoginDialog = new Dialog(getActivity());
			otherLoginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			View otherLoginLinout = LayoutInflater.from(getActivity()).inflate(
					R.layout.other_login_dialog, null);
			otherLoginDialog.setContentView(otherLoginLinout);
			otherLoginDialog.setCanceledOnTouchOutside(true);
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			Window dialogWindow = otherLoginDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			p.width = (int) (display.getWidth() * 0.9); // 宽度设置为屏幕的0.9
			dialogWindow.setAttributes(p);
			dialogWindow.setGravity(Gravity.CENTER);
			otherLoginDialog.show();

			RelativeLayout cancelLinkRel = (RelativeLayout)otherLoginLinout.findViewById(R.id.cancel_link_rel);
			RelativeLayout confirmLinkRel = (RelativeLayout)otherLoginLinout.findViewById(R.id.confirm_link_rel);
			cancelLinkRel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dissmissDialog(otherLoginDialog);
				}
			});
			
			confirmLinkRel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dissmissDialog(otherLoginDialog);
					// Tag 1 passes the MAC at the saved position, so that index must still be
					// valid in deviceList when confirm is tapped.
					if(tag == 1){//共享设备
						Intent toLinkPhoneIntent = new Intent(getActivity(), LinkPhoneActivity.class);
						String mac = "";
						if(!TextUtils.isEmpty(deviceList.get(position).getMac())){
							mac = deviceList.get(position).getMac();
						}
						toLinkPhoneIntent.putExtra("macAddress", mac);
						toLinkPhoneIntent.putExtra("tag", tag);
						startActivity(toLinkPhoneIntent);
					}else if(tag == 2){//申请共享
						Intent toLinkPhoneIntent = new Intent(getActivity(), LinkPhoneActivity.class);
						toLinkPhoneIntent.putExtra("tag", tag);
						startActivity(toLinkPhoneIntent);
					}
				}
			});
			
		} catch (Exception e) {
		}
	}

}
