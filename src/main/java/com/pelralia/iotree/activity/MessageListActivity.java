/*
 * Shows one category of push messages (device shares, ads or system notices, chosen by the "tag"
 * extra) and lets the user accept, refuse or delete them. On create it draws whatever the local
 * JPushMessageDao store holds. Each resume or pull-to-refresh runs GetMessageListTask on a new
 * thread; its result comes back as a code to mHandler, updateMessages merges it into the store,
 * and updataUI redraws the list. Share actions and share deletions also run as tasks that post
 * codes to mHandler, and most outcomes fetch the list again. Ad and notice deletions only flag
 * local rows and reload after a delay.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.adapter.CommonShareMessagesListAdapter;
import com.pelralia.iotree.db.JPushMessageDao;
import com.pelralia.iotree.domain.JPushMessage;
import com.pelralia.iotree.domain.MessageList;
import com.pelralia.iotree.domain.MessageNews;
import com.pelralia.iotree.engine.AcceptShareTask;
import com.pelralia.iotree.engine.DeleteAllMessageTask;
import com.pelralia.iotree.engine.DeleteSingleMessageTask;
import com.pelralia.iotree.engine.GetMessageListTask;
import com.pelralia.iotree.engine.RefuseAcceptTask;
import com.pelralia.iotree.engine.RefuseShareTask;
import com.pelralia.iotree.listener.OnMessageActionClickListener;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.widget.PullableListView;
import com.pelralia.iotree.widget.RefreshLinearLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 消息中心==推送列表页(共享消息的增删改查)
 *
 */
public class MessageListActivity extends BaseActivity {

	private static final String TAG = "MessageListActivity";
	private PullableListView mListView;
	/**
	 * Created lazily by updataUI on the first draw that has messages; later draws reuse it through
	 * setList and notifyDataSetChanged.
	 */
	public CommonShareMessagesListAdapter mCommonShareMessagesListAdapter;

	/**
	 * Registered for "update_message" in initData and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "update_message":
				break;
			}
		}
	};

	/**
	 * 主/被动,是来自推送消息
	 */
	private boolean pushTag;

	/**
	 * 消息id
	 */
	private String msgId;

	/**
	 * Latest snapshot of the local store; it is reassigned at each step of updateMessages and read
	 * by updataUI to build mList.
	 */
	private List<JPushMessage> localList;

	/**
	 * Ids from the latest server response, used to find local share messages that the server no
	 * longer returns.
	 */
	private List<String> serverIdList;

	/**
	 * Empty-state view with its own pull-to-refresh, shown instead of haveMessagesLinout whenever
	 * mList is empty.
	 */
	private RefreshLinearLayout noMessagesLinout;

	private LinearLayout haveMessagesLinout;

	/**
	 * The "clear" button, which asks before deleting every message in the current list.
	 */
	private TextView topRightTv;

	/**
	 * 删除某个共享消息的dialog
	 */
	private Dialog deleteShareDialog;

	/** 查询消息列表接口返回的数据 */
	private List<MessageNews> data;

	/** 最终的消息集合 */
	private List<JPushMessage> mList;

	/**
	 * 从服务器获取的消息列表
	 */
	private List<JPushMessage> serverList;

	private JPushMessageDao mJPushMessageDao;

	/**
	 * Also decides where deletes go: 0 deletes on the server, while 1 and 2 only flag rows in the
	 * local store.
	 */
	private int intentTag; // 0-设备共享 1-广告 2-系统通知

	/**
	 * Per-type buckets (type 1, 2, 3) that updataUI rebuilds on every call.
	 */
	private List<JPushMessage> localShareList, localSystemList, localAdList;

	/**
	 * Result codes that the worker tasks post to mHandler, and that mHandler handles in its
	 * switch.
	 */
	public static final int MSG_GET_MESSAGE_LIST_SUCCESS = 0x1111;
	public static final int MSG_GET_MESSAGE_LIST_FAILED = 0x1112;
	public static final int MSG_GET_MESSAGE_LIST_NET_ERROR = 0x1113;
	public static final int MSG_ACCEPT_SHARE_SUCCESS = 0x1114;
	public static final int MSG_ACCEPT_SHARE_FAILED = 0x1115;
	public static final int MSG_ACCEPT_SHARE_NET_ERROR = 0x1116;
	public static final int MSG_REFUSE_SHARE_SUCCESS = 0x1117;
	public static final int MSG_REFUSE_SHARE_FAILED = 0x1118;
	public static final int MSG_REFUSE_SHARE_NET_ERROR = 0x1119;
	public static final int MSG_REFUSE_ACCEPT_SUCCESS = 0x1120;
	public static final int MSG_REFUSE_ACCEPT_FAILED = 0x1121;
	public static final int MSG_REFUSE_ACCEPT_NET_ERROR = 0x1122;
	public static final int MSG_DELETE_SINGLE_SHARE_SUCCESS = 0x1123;
	public static final int MSG_DELETE_SINGLE_SHARE_FAILED = 0x1124;
	public static final int MSG_DELETE_SINGLE_SHARE_NET_ERROR = 0x1125;
	public static final int MSG_DELETE_ALL_SHARE_SUCCESS = 0x1126;
	public static final int MSG_DELETE_ALL_SHARE_FAILED = 0x1127;
	public static final int MSG_DELETE_ALL_SHARE_NET_ERROR = 0x1128;
	
	/**
	 * Posted by this class to itself after a local-only delete, so the list is reloaded from the
	 * store.
	 */
	public static final int MSG_LOCAL_DELETE_DELAYED=0x1129;

	/**
	 * A Handler built without a Looper binds to the thread that creates it; this field is set up
	 * while the activity is constructed on the main thread, so each case may touch views.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_MESSAGE_LIST_SUCCESS: {
				// Every result case first stops both refresh indicators and the progress HUD,
				// which getMessageList or an action showed.
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				// msg.obj is the raw JSON response; a parse error is only printed, leaving data
				// and the list as they were.
				if (!TextUtils.isEmpty((String) msg.obj)) {
					try {
						MessageList mMessageList = new Gson().fromJson((String) msg.obj, MessageList.class);
						data = mMessageList.data;
						updateMessages();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case MSG_GET_MESSAGE_LIST_FAILED: {
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				if (!TextUtils.isEmpty((String) msg.obj)) {
					T.showShort(MessageListActivity.this, (String) msg.obj);
				}
				break;
			}
			case MSG_GET_MESSAGE_LIST_NET_ERROR: {
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				T.showShort(MessageListActivity.this, getResources().getString(R.string.net_error));
				break;
			}
			// An accepted, refused or deleted share changes state on the server, so the list is
			// fetched again to show the new state.
			case MSG_ACCEPT_SHARE_SUCCESS:
				mListView.finishRefresh();
				dismissKProgressHUD();
				getMessageList();
				break;
			case MSG_ACCEPT_SHARE_FAILED:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				if (!TextUtils.isEmpty((String) msg.obj)) {
					T.showShort(MessageListActivity.this, (String) msg.obj);
				}
				break;
			case MSG_ACCEPT_SHARE_NET_ERROR:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				T.showShort(MessageListActivity.this, getResources().getString(R.string.net_error));
				break;
			case MSG_REFUSE_SHARE_SUCCESS:
				mListView.finishRefresh();
				dismissKProgressHUD();
				getMessageList();
				break;
			case MSG_REFUSE_SHARE_FAILED:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				if (!TextUtils.isEmpty((String) msg.obj)) {
					T.showShort(MessageListActivity.this, (String) msg.obj);
				}
				break;
			case MSG_REFUSE_SHARE_NET_ERROR:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				T.showShort(MessageListActivity.this, getResources().getString(R.string.net_error));
				break;
			case MSG_REFUSE_ACCEPT_SUCCESS:
				mListView.finishRefresh();
				dismissKProgressHUD();
				getMessageList();
				break;
			case MSG_REFUSE_ACCEPT_FAILED:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				if (!TextUtils.isEmpty((String) msg.obj)) {
					T.showShort(MessageListActivity.this, (String) msg.obj);
				}
				break;
			case MSG_REFUSE_ACCEPT_NET_ERROR:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				T.showShort(MessageListActivity.this, getResources().getString(R.string.net_error));
				break;
			case MSG_DELETE_SINGLE_SHARE_SUCCESS:
				mListView.finishRefresh();
				dismissKProgressHUD();
				getMessageList();
				break;
			case MSG_DELETE_SINGLE_SHARE_FAILED:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				if (!TextUtils.isEmpty((String) msg.obj)) {
					T.showShort(MessageListActivity.this, (String) msg.obj);
				}
				// A single delete already removed the item from mList before the task ran, so
				// refetching restores whatever the server still holds.
				getMessageList();
				break;
			case MSG_DELETE_SINGLE_SHARE_NET_ERROR:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				T.showShort(MessageListActivity.this, getResources().getString(R.string.net_error));
				getMessageList();
				break;
			case MSG_DELETE_ALL_SHARE_SUCCESS:
				mListView.finishRefresh();
				dismissKProgressHUD();
				getMessageList();
				break;
			case MSG_DELETE_ALL_SHARE_FAILED:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				if (!TextUtils.isEmpty((String) msg.obj)) {
					T.showShort(MessageListActivity.this, (String) msg.obj);
				}
				getMessageList();
				break;
			case MSG_DELETE_ALL_SHARE_NET_ERROR:
				noMessagesLinout.onComplete();
				mListView.finishRefresh();
				dismissKProgressHUD();
				T.showShort(MessageListActivity.this, getResources().getString(R.string.net_error));
				getMessageList();
				break;
			// Reloads the store after markLocalDelete and redraws with markReadTag 1.
			case MSG_LOCAL_DELETE_DELAYED:
				localList = mJPushMessageDao.getAllMessagesList();
				updataUI(1);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_news_list);
		super.onCreate(savedInstanceState);

		// setDefault draws the cached local messages at once; the network fetch follows in
		// onResume.
		getMsgFromIntent();
		setDefault();
		initData();
	}

	@Override
	protected void initView() {
		super.initView();

		topRightTv = (TextView) findViewById(R.id.top_right_tv);
		mListView = (PullableListView) findViewById(R.id.news_common_share_list);
		haveMessagesLinout = (LinearLayout) findViewById(R.id.have_messages_linout);
		noMessagesLinout = (RefreshLinearLayout) findViewById(R.id.no_messages_linout);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives 0 (device shares); a value outside 0–2 sets no title, and
			// updataUI then shows the empty view.
			intentTag = intent.getIntExtra("tag", 0);
			switch (intentTag) {
			case 0:
				topTitle.setText(getResources().getString(R.string.device_common_share));
				break;
			case 1:
				topTitle.setText(getResources().getString(R.string.ad_message));
				break;
			case 2:
				topTitle.setText(getResources().getString(R.string.system_notification));
				break;
			}
		}

	}

	/**
	 * Draws the cache with markReadTag 0, so nothing is marked read before the server merge.
	 */
	private void setDefault() {
		topRightTv.setVisibility(View.VISIBLE);
		topRightTv.setText(getResources().getString(R.string.clear));
		if (mJPushMessageDao == null) {
			mJPushMessageDao = new JPushMessageDao();
		}
		localList = mJPushMessageDao.getAllMessagesList();
		updataUI(0);
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	protected void setOnClickListener() {
		super.setOnClickListener();

		topRightTv.setOnClickListener(this);
		// Pull-to-refresh on the list and on the empty view both fetch the whole list again;
		// load-more does nothing, so the footer is hidden.
		mListView.setOnPullListener(new PullableListView.OnPullListener() {
			@Override
			public void onRefresh() {
				getMessageList();
			}

			@Override
			public void onLoadMore() {

			}
		});
		mListView.hideFooter();

		noMessagesLinout.setIRefreshListener(new RefreshLinearLayout.IRefreshListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onLoading() {
				getMessageList();
			}

			@Override
			public void onEnd() {

			}
		});
	}

	private void getMsgFromIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			// Both values default to false and null when the extras are absent.
			pushTag = intent.getBooleanExtra("pushTag", false);
			msgId = intent.getStringExtra("msgId");
			if (pushTag) {
				if (TextUtils.isEmpty(msgId)) {
					return;
				}
			}
		}
	}

	private void initData() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("update_message");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetching on every resume also refreshes the list on return from
		// ChooseCanCommonShareDeviceActivity after agreeing to a share.
		getMessageList();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog and HUD so no window stays attached to the destroyed activity.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);

		dissmissDialog(deleteShareDialog);
		dismissKProgressHUD();
	}

	private void getMessageList() {
		// The task reports only through mHandler codes; the HUD is shown after the thread starts
		// and is dismissed by the matching result case.
		GetMessageListTask mGetMessageListTask = new GetMessageListTask(mHandler, this, 2);
		new Thread(mGetMessageListTask).start();

		showKProgressHUDDialog();
	}

	/**
	 * Merges the server list into the local store and then redraws. Example: the server returns A
	 * (type 1) and B (type 3); the store holds A, C (type 1) and D (type 2). A is updated, B is
	 * inserted, C is deleted because its id is missing, D stays, and the list then shows A or B
	 * depending on intentTag.
	 */
	private void updateMessages() {
		// A response without data is treated as an empty list, which takes the branch that deletes
		// local share messages.
		if (data == null) {
			data = new ArrayList<>();
		}
		serverList = new ArrayList<JPushMessage>();
		serverIdList = new ArrayList<String>();
		localList = new ArrayList<JPushMessage>();
		
		if (mJPushMessageDao == null) {
			mJPushMessageDao = new JPushMessageDao();
		}
		// This list includes rows flagged by markLocalDelete, so the loop below counts them as
		// existing and does not insert them again.
		localList = mJPushMessageDao.getAllMessagesContainsLocalDeleteList();
		if (data.size() > 0) {// 服务器有消息
			// 处理结果集合,放到serverList
			for (int i = 0; i < data.size(); i++) {
				JPushMessage mJPushMessage = new JPushMessage();
				mJPushMessage.id = data.get(i).id;
				mJPushMessage.content = data.get(i).content;
				mJPushMessage.time = data.get(i).time;
				mJPushMessage.type = data.get(i).type;
				// Server messages enter the store as unread and not deleted; updataUI marks them
				// read once they are shown.
				mJPushMessage.isRead = 0;
				mJPushMessage.delete = 0;
				// Only type 1 reads the nested info object; other types get zeroed share fields.
				if (mJPushMessage.type == 1) {// 设备共享推送
					mJPushMessage.direction = data.get(i).info.direction;
					mJPushMessage.result = data.get(i).info.result;
					mJPushMessage.username = data.get(i).info.username;
					mJPushMessage.macAddress = data.get(i).info.macAddress;
					mJPushMessage.needHandle = data.get(i).info.needHandle;
				} else {// 广告和系统通知推送没有对象
					mJPushMessage.direction = 0;
					mJPushMessage.result = 0;
					mJPushMessage.username = "";
					mJPushMessage.macAddress = "";
					mJPushMessage.needHandle = 0;
				}

				serverList.add(mJPushMessage);
			}

			// 以服务器消息为依据更新本地
			for (JPushMessage mJPushMessage : serverList) {

				if (localList.size() == 0) {// 如果本地无消息,则直接插入全部新消息,且未读
					mJPushMessageDao.addNewMessage(mJPushMessage);
				} else {// 本地有消息
					boolean existed = false;
					for (JPushMessage mLocalMessage : localList) {
						// A null id never matches, so a server message without an id is inserted
						// as new.
						if (mJPushMessage.id != null && mLocalMessage.id != null) {
							if (mJPushMessage.id.equals(mLocalMessage.id)) {
								existed = true;
								// Rows the user deleted locally (delete != 0) are left untouched.
								if (mLocalMessage.delete == 0) {
									mJPushMessageDao.updateMessage(mJPushMessage);
								}
							}
						}
					}

					if (!existed) {
						mJPushMessageDao.addNewMessage(mJPushMessage);
					}
				}
				// Each server id is recorded, including ones that were only updated, for the
				// removal pass below.
				serverIdList.add(mJPushMessage.id);
			}

			// 遍历本地消息
			localList = mJPushMessageDao.getAllMessagesList();
			for (JPushMessage mJPushMessage : localList) {
				// Only device-share messages are removed; ads and system notices stay locally
				// after the server drops them.
				if (!serverIdList.contains(mJPushMessage.id) && mJPushMessage.type == 1) {// 如果服务器消息集合中没有此消息,则删除本地
					// 仅设备共享消息
					mJPushMessageDao.deleteMessage(mJPushMessage.id);
				}
			}

			// 全部的信息集合
			localList = mJPushMessageDao.getAllMessagesList();

			// 展示
			updataUI(1);

		} else {// 服务器无消息,则删除本地全部设备共享消息
			// With an empty server list, every local type 1 message is deleted and the other types
			// are kept.
			localList = mJPushMessageDao.getAllMessagesList();
			if (localList != null) {
				if (localList.size() != 0) {
					if (mJPushMessageDao == null) {
						mJPushMessageDao = new JPushMessageDao();
					}
					for (JPushMessage mJPushMessage : localList) {
						if (mJPushMessage.type == 1) {// 仅设备共享消息
							mJPushMessageDao.deleteMessage(mJPushMessage.id);
						}
					}
					localList = mJPushMessageDao.getAllMessagesList();
				}
			}

			updataUI(1);
		}
	}

	/**
	 * Splits localList into per-type buckets, takes the bucket that matches intentTag, and
	 * switches between the empty view and the list. Example: intentTag 1 with local types [1, 2,
	 * 2, 3] gives mList the two type 2 messages. Types other than 1–3 are never shown. With
	 * markReadTag 1, every message now shown is marked read in the store.
	 */
	private void updataUI(int markReadTag) {
		mList = new ArrayList<JPushMessage>();
		localShareList = new ArrayList<JPushMessage>();
		localAdList = new ArrayList<JPushMessage>();
		localSystemList = new ArrayList<JPushMessage>();
		if (localList != null) {
			if (localList.size() != 0) {
				for (JPushMessage mJPushMessage : localList) {
					if (mJPushMessage.type == 1) {
						localShareList.add(mJPushMessage);

					} else if (mJPushMessage.type == 2) {
						localAdList.add(mJPushMessage);

					} else if (mJPushMessage.type == 3) {
						localSystemList.add(mJPushMessage);

					}
				}
			}
		}

		switch (intentTag) {
		case 0:
			mList.addAll(localShareList);
			break;
		case 1:
			mList.addAll(localAdList);
			break;
		case 2:
			mList.addAll(localSystemList);
			break;
		}

		// If the first draw is empty, the adapter stays null until a draw that has messages.
		if (mCommonShareMessagesListAdapter == null) {
			if (mList.size() != 0) {
				noMessagesLinout.setVisibility(View.GONE);
				haveMessagesLinout.setVisibility(View.VISIBLE);
				mCommonShareMessagesListAdapter = new CommonShareMessagesListAdapter(mList, MessageListActivity.this,
						mOnMessageActionClickListener);
				mListView.setAdapter(mCommonShareMessagesListAdapter);
			} else {
				noMessagesLinout.setVisibility(View.VISIBLE);
				haveMessagesLinout.setVisibility(View.GONE);
			}
		} else {
			if (mList.size() != 0) {
				noMessagesLinout.setVisibility(View.GONE);
				haveMessagesLinout.setVisibility(View.VISIBLE);
				mCommonShareMessagesListAdapter.setList(mList);
			} else {
				noMessagesLinout.setVisibility(View.VISIBLE);
				haveMessagesLinout.setVisibility(View.GONE);
			}
			mCommonShareMessagesListAdapter.notifyDataSetChanged();
		}

		// Only 1 marks messages read; setDefault passes 0 for the first cached draw.
		if (markReadTag == 1) {
			if (mList != null) {
				if (mList.size() > 0) {
					if (mJPushMessageDao == null) {
						mJPushMessageDao = new JPushMessageDao();
					}
					for (JPushMessage mJPushMessage : mList) {
						if (mJPushMessage != null) {
							mJPushMessageDao.markRead(mJPushMessage.id);
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_right_tv:
			// "Clear" does nothing while the current list is empty.
			if (mList == null) {
				return;
			}
			if (mList.size() <= 0) {
				return;
			}

			showSureDeleteDialog(2, null);
		default:
			break;
		}
	}

	/**
	 * 消息的上的各种点击事件回调
	 */
	private OnMessageActionClickListener mOnMessageActionClickListener = new OnMessageActionClickListener() {

		@Override
		public void onAgreeClick(int position) {
			// Position indexes mList; -1 means no valid row.
			if (position == -1) {
				return;
			}

			if (mList.get(position) != null) {
				// Agreeing to share (direction 1) opens the device chooser with the other user's
				// name and the message id; that activity's outcome is picked up by the fetch in
				// onResume.
				if (mList.get(position).direction == 1 && intentTag == 0) {// 同意分享
					// 跳转到选择可共享设备的页面
					Intent intent = new Intent();
					intent.setClass(MessageListActivity.this, ChooseCanCommonShareDeviceActivity.class);
					intent.putExtra("targetUsername", mList.get(position).username);
					intent.putExtra("messageId", mList.get(position).id);
					startActivity(intent);
				} else if (mList.get(position).direction == 2 && intentTag == 0) {// 同意接受分享
					AcceptShareTask mAcceptShareTask = new AcceptShareTask(MessageListActivity.this, mHandler,
							mList.get(position).macAddress, mList.get(position).username, mList.get(position).id);
					new Thread(mAcceptShareTask).start();
					showKProgressHUDDialog();
				}
			}

		}

		@Override
		public void onRefuseClick(int position) {
			if (position == -1) {
				return;
			}

			if (mList.get(position) != null) {
				// Direction 1 and direction 2 use different refuse tasks; both post their own
				// result codes, and each success triggers a refetch.
				if (mList.get(position).direction == 1 && intentTag == 0) {// 拒绝分享
					RefuseShareTask mRefuseShareTask = new RefuseShareTask(MessageListActivity.this, mHandler,
							mList.get(position).id, mList.get(position).username);
					new Thread(mRefuseShareTask).start();
					showKProgressHUDDialog();
				} else if (mList.get(position).direction == 2 && intentTag == 0) {// 拒绝接受分享
					RefuseAcceptTask mRefuseAcceptTask = new RefuseAcceptTask(MessageListActivity.this, mHandler,
							mList.get(position).id, mList.get(position).username);
					new Thread(mRefuseAcceptTask).start();
					showKProgressHUDDialog();
				}
			}
		}

		// Only opens the confirmation; nothing is deleted until the user confirms.
		@Override
		public void onDeleteClick(int position) {// 删除当前这一条消息(可能已经在共享列表或者设备列表，所以需要提示msg)
			if (position == -1) {
				return;
			}

			if (mList == null) {
				return;
			}
			if (mList.get(position) == null) {
				return;
			}

			// 提示
			showSureDeleteDialog(1, mList.get(position));

		}
	};

	/**
	 * 提示确认删除某个共享消息或者全部消息
	 * 
	 * @param tag 1- 单条 2- 全部
	 */
	private void showSureDeleteDialog(final int tag, final JPushMessage mJPushMessage) {
		// Dismisses any open dialog first, so deleteShareDialog refers to a single dialog. tag 1
		// deletes mJPushMessage, and tag 2 deletes every message in mList.
		dissmissDialog(deleteShareDialog);
		try {
			deleteShareDialog = new Dialog(this);
			// 填充对话框的布局
			deleteShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(this).inflate(R.layout.if_cancel_share_dialog, null);
			deleteShareDialog.setContentView(view);

			// 此处设置位置窗体大小，我这里设置为了手机屏幕宽度的9/10
			deleteShareDialog.setCanceledOnTouchOutside(true);
			Display d = getWindowManager().getDefaultDisplay();
			Window dialogWindow = deleteShareDialog.getWindow();

			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			// 90% of the display width; for example, a 1080 px screen gives a 972 px dialog.
			p.width = (int) (d.getWidth() * 0.9);
			dialogWindow.setAttributes(p);
			dialogWindow.setGravity(Gravity.CENTER);
			deleteShareDialog.show();// 显示对话框

			RelativeLayout confirmRel = (RelativeLayout) view.findViewById(R.id.confirm_rel);
			RelativeLayout cancelRel = (RelativeLayout) view.findViewById(R.id.cancel_rel);
			// tip View
			TextView cancelContentTv = (TextView) view.findViewById(R.id.cancel_content_tv);
			if (tag == 1) {// 单条
				cancelContentTv.setText(getResources().getString(R.string.are_you_sure_delete_this_messages));
			} else if (tag == 2) {// 全部
				cancelContentTv.setText(getResources().getString(R.string.are_you_sure_delete_all_messages));
			}

			confirmRel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dissmissDialog(deleteShareDialog);

					// On the share page the delete goes to the server; on the other pages the row
					// is only flagged with markLocalDelete, and MSG_LOCAL_DELETE_DELAYED reloads
					// the store 500 ms later.
					if (tag == 1) {
						if (mJPushMessage == null) {
							return;
						}

						if (intentTag == 0) {
							DeleteSingleMessageTask mDeleteSingleMsgTask = new DeleteSingleMessageTask(
									MessageListActivity.this, mHandler, mJPushMessage.id);
							new Thread(mDeleteSingleMsgTask).start();

							// mJPushMessage is the same object taken from mList, so it is removed
							// right away, before the server replies.
							mList.remove(mJPushMessage);
							mCommonShareMessagesListAdapter.notifyDataSetChanged();
							showKProgressHUDDialog();
						} else {
							if (mJPushMessageDao == null) {
								mJPushMessageDao = new JPushMessageDao();
							}
							mJPushMessageDao.markLocalDelete(mJPushMessage.id);
							// 延时后从本地重新加载并刷新列表
							mHandler.sendEmptyMessageDelayed(MSG_LOCAL_DELETE_DELAYED, 500);
						}

					} else if (tag == 2) {
						if (intentTag == 0) {
							DeleteAllMessageTask mDeleteAllMsgTask = new DeleteAllMessageTask(MessageListActivity.this,
									mHandler);
							new Thread(mDeleteAllMsgTask).start();
							showKProgressHUDDialog();
						} else {
							if (mJPushMessageDao == null) {
								mJPushMessageDao = new JPushMessageDao();
							}
							if (mList == null) {
								return;
							}
							if (mList.size() <= 0) {
								return;
							}
							// Flags only the messages of the current type shown in mList, then
							// reloads after 1000 ms.
							for (JPushMessage mJPushMessage : mList) {
								mJPushMessageDao.markLocalDelete(mJPushMessage.id);
							}
							mHandler.sendEmptyMessageDelayed(MSG_LOCAL_DELETE_DELAYED, 1000);
						}
					}

				}
			});

			cancelRel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dissmissDialog(deleteShareDialog);
				}
			});
		} catch (Exception e) {

		}

	}

}
