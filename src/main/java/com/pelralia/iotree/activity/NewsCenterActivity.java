/*
 * Shows a three-row message center (share, ad and system notifications) built from the local
 * push-message table, then reconciles that table with the server's message list. onCreate reads
 * the table once and fills the rows through updataUI. onResume and a pull-to-refresh each start
 * GetMessageListTask on a new thread, and its replies arrive in mHandler, whose success case
 * parses the JSON and passes data to updateMessages. updateMessages writes server messages into
 * the table through mJPushMessageDao, removes share messages the server no longer lists, reloads
 * localList and calls updataUI again. Tapping a row opens MessageListActivity with that row's tag.
 */
package com.pelralia.iotree.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.adapter.NewsCenterInfoAdapter;
import com.pelralia.iotree.db.JPushMessageDao;
import com.pelralia.iotree.domain.JPushMessage;
import com.pelralia.iotree.domain.MessageList;
import com.pelralia.iotree.domain.MessageNews;
import com.pelralia.iotree.domain.NewsCenterInfo;
import com.pelralia.iotree.engine.GetMessageListTask;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.widget.PullableListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class NewsCenterActivity extends BaseActivity
    implements AdapterView.OnItemClickListener {

    private static final String TAG = NewsCenterActivity.class.getSimpleName();

    /**
     * Codes that mHandler switches on; any other what value is ignored there.
     */
    public static final int MSG_GET_MESSAGE_LIST_SUCCESS = 0x1111;
    public static final int MSG_GET_MESSAGE_LIST_FAILED = 0x1112;
    public static final int MSG_GET_MESSAGE_LIST_NET_ERROR = 0x1113;

    private PullableListView mListView;

    private NewsCenterInfoAdapter mNewsCenterInfoAdapter;

    private List<NewsCenterInfo> mNewsCenterInfoList;

    /**
     * Rows read from the push-message table; each reload replaces the whole list, and updataUI
     * splits it by type.
     */
    private List<JPushMessage> localList;

    /**
     * Server messages converted to JPushMessage by updateMessages before they are merged into the
     * table.
     */
    private List<JPushMessage> serverList;

    /**
     * Message list from the last successful server reply; updateMessages treats null as an empty
     * list.
     */
    private List<MessageNews> data;

    /**
     * Ids of the server messages, used after the merge to find stored share messages the server no
     * longer returns.
     */
    private List<String> serverIdList;

    private JPushMessageDao mJPushMessageDao;

    /**
     * Per-type subsets of localList rebuilt by each updataUI call; the first element of each
     * supplies that row's last message and time.
     */
    private List<JPushMessage> localShareList;
    private List<JPushMessage> localAdList;
    private List<JPushMessage> localSystemList;

    private String msgId;
    private boolean pushTag;

    /**
     * Registered for the local "update_message" action in initBroadcast and unregistered in
     * onDestroy.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout goes in first because initView looks up the list view in it; setDefault
        // reaches mListView through updataAdapter, so it has to run after initView has filled that
        // field.
        setContentView(R.layout.activity_news_center);
        super.onCreate(savedInstanceState);
        getMsgFromIntent();
        setDefault();
        initBroadcast();
    }

    @Override
    protected void initView() {
        super.initView();
        mListView = (PullableListView) findViewById(R.id.news_center_list);
    }

    /**
     * Counts unread messages (isRead == 0) per type while splitting localList, then builds the
     * rows in fixed order share, ad, system with ids 1 to 3; types other than 1, 2 and 3 are left
     * out. Example: two type-2 rows, one unread, give the ad row a count of 1 and the content and
     * time of the first of the two.
     */
    private void updataUI() {
        if(mJPushMessageDao == null) {
            mJPushMessageDao = new JPushMessageDao();
        }
        mNewsCenterInfoList = new ArrayList<>();
        localShareList = new ArrayList<>();
        localAdList = new ArrayList<>();
        localSystemList = new ArrayList<>();
        int localShareNotRead = 0;
        int localAdNotRead = 0;
        int localSystemNotRead = 0;
        // A null or empty localList still yields all three rows, each with count 0, an empty last
        // message and time 0.
        if(localList != null && localList.size() != 0) {
            for (JPushMessage jPushMessage : localList) {
                if(jPushMessage.type == 1) {
                    localShareList.add(jPushMessage);
                    if(jPushMessage.isRead == 0) {
                        localShareNotRead ++;
                    }
                } else if(jPushMessage.type == 2) {
                    localAdList.add(jPushMessage);
                    if(jPushMessage.isRead == 0) {
                        localAdNotRead ++;
                    }
                } else if(jPushMessage.type == 3) {
                    localSystemList.add(jPushMessage);
                    if(jPushMessage.isRead == 0) {
                        localSystemNotRead ++;
                    }
                }
            }
        }
        NewsCenterInfo shareInfo = new NewsCenterInfo();
        shareInfo.setId(1);
        shareInfo.setName(getResources().getString(R.string.device_common_share));
        shareInfo.setNotReadNumber(localShareNotRead);
        if(localShareList != null && localShareList.size() != 0) {
            shareInfo.setLastMessage(localShareList.get(0).content);
            shareInfo.setTime(localShareList.get(0).time);
        } else {
            shareInfo.setLastMessage("");
            shareInfo.setTime(0);
        }

        NewsCenterInfo adInfo = new NewsCenterInfo();
        adInfo.setId(2);
        adInfo.setName(getResources().getString(R.string.ad_message));
        adInfo.setNotReadNumber(localAdNotRead);
        if(localAdList != null && localAdList.size() != 0) {
            adInfo.setLastMessage(localAdList.get(0).content);
            adInfo.setTime(localAdList.get(0).time);
        } else {
            adInfo.setLastMessage("");
            adInfo.setTime(0);
        }

        NewsCenterInfo systemInfo = new NewsCenterInfo();
        systemInfo.setId(3);
        systemInfo.setName(getResources().getString(R.string.system_notification));
        systemInfo.setNotReadNumber(localSystemNotRead);
        if(localSystemList != null && localSystemList.size() != 0) {
            systemInfo.setLastMessage(localSystemList.get(0).content);
            systemInfo.setTime(localSystemList.get(0).time);
        } else {
            systemInfo.setLastMessage("");
            systemInfo.setTime(0);
        }

        // onItemClick relies on this order: list positions 1 to 3 map to tags 0 to 2.
        mNewsCenterInfoList.add(shareInfo);
        mNewsCenterInfoList.add(adInfo);
        mNewsCenterInfoList.add(systemInfo);

        updataAdapter();
    }

    /**
     * Set the default value of each variable
     */
    private void setDefault(){
        topTitle.setText(getResources().getString(R.string.message_center));
        // The table is read here so the rows show stored messages before the server reply that
        // onResume requests arrives.
        mJPushMessageDao = new JPushMessageDao();
        localList = mJPushMessageDao.getAllMessagesList();
        updataUI();
    }

    /**
     * The adapter is created once, on the first call that has rows; later calls only swap the new
     * list into it, so the ListView keeps the same adapter.
     */
    private void updataAdapter(){
        if(mNewsCenterInfoAdapter == null){
            if(mNewsCenterInfoList.size() != 0) {
                mNewsCenterInfoAdapter = new NewsCenterInfoAdapter(mNewsCenterInfoList, this);
                mListView.setAdapter(mNewsCenterInfoAdapter);
            }
        }else{
            mNewsCenterInfoAdapter.setList(mNewsCenterInfoList);
        }
    }

    /**
     * back
     */
    public void goBack(View view){
        finish();
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        mListView.setOnItemClickListener(this);
        // Pulling down reruns the same fetch as onResume; load-more does nothing and the footer is
        // hidden.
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
    }

    /**
     * 从intent中得到参数
     */
    private void getMsgFromIntent() {
        Intent intent = getIntent();
        if(intent != null) {
            pushTag = intent.getBooleanExtra("pushTag", false);
            msgId = intent.getStringExtra("msgId");
            if(pushTag && !TextUtils.isEmpty(msgId)) {
            }
        }
    }

    /**
     * Registration goes through LocalBroadcastManager, so only broadcasts with this action sent
     * inside this app reach mReceiver.
     */
    private void initBroadcast() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("update_message");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after onCreate, so the rows are
        // resynced each time the activity comes to the front.
        getMessageList();
    }

    /**
     * Each call starts a new thread; the task is given mHandler so its results can be handled on
     * the main thread, where the list view may be touched.
     */
    private void getMessageList() {
        Runnable getMessageListRunnable = new GetMessageListTask(mHandler, this, 2);
        new Thread(getMessageListRunnable).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        dismissKProgressHUD();
    }

    /**
     * Every case first ends the pull-to-refresh state. On success an empty body changes nothing
     * and a parse failure is only printed, leaving the rows as they were; on failure the server's
     * text is shown if present, and on a network error a fixed string is shown.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_MESSAGE_LIST_SUCCESS:
                    mListView.finishRefresh();
                    if(!TextUtils.isEmpty((String) msg.obj)) {
                        try {
                            Gson gson = new Gson();
                            MessageList messageList = gson.fromJson((String) msg.obj, MessageList.class);
                            data = messageList.data;
                            updateMessages();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_GET_MESSAGE_LIST_FAILED:
                    mListView.finishRefresh();
                    if(!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(NewsCenterActivity.this, (String) msg.obj);
                    }
                    break;
                case MSG_GET_MESSAGE_LIST_NET_ERROR:
                    mListView.finishRefresh();
                    T.showShort(NewsCenterActivity.this, getResources().getString(R.string.net_error));
                    break;
            }
        }
    };

    /**
     * Reads the table including locally deleted rows, so a message the user deleted is matched by
     * id and is neither updated nor added again. Each server item is inserted when its id is new
     * and updated when its stored copy has delete == 0. Example: server ids A and B, table holding
     * A marked deleted and C of type 1; A is left alone, B is inserted, and C is deleted because
     * its id is not in serverIdList.
     */
    private void updateMessages() {
        if(data == null) {
            data = new ArrayList<>();
        }
        serverList = new ArrayList<>();
        serverIdList = new ArrayList<>();
        localList = new ArrayList<>();
        if(mJPushMessageDao == null) {
            mJPushMessageDao = new JPushMessageDao();
        }
        localList = mJPushMessageDao.getAllMessagesContainsLocalDeleteList();
        if(data.size() > 0) {
            for (int j = 0; j < data.size(); j ++) {
                JPushMessage jPushMessage = new JPushMessage();
                jPushMessage.id = data.get(j).id;
                jPushMessage.content = data.get(j).content;
                jPushMessage.time = data.get(j).time;
                jPushMessage.type = data.get(j).type;
                jPushMessage.isRead = 0;
                jPushMessage.delete = 0;
                // Only share messages (type 1) carry the info block; other types get zero and
                // empty values for those fields.
                if(jPushMessage.type == 1) {
                    jPushMessage.direction = data.get(j).info.direction;
                    jPushMessage.result = data.get(j).info.result;
                    jPushMessage.username = data.get(j).info.username;
                    jPushMessage.macAddress = data.get(j).info.macAddress;
                    jPushMessage.needHandle = data.get(j).info.needHandle;
                } else {
                    jPushMessage.direction = 0;
                    jPushMessage.result = 0;
                    jPushMessage.username = "";
                    jPushMessage.macAddress = "";
                    jPushMessage.needHandle = 0;
                }
                serverList.add(jPushMessage);
            }
            for (JPushMessage value : serverList) {
                if (localList.size() == 0) {
                    mJPushMessageDao.addNewMessage(value);
                } else {
                    boolean idIsExist = false;
                    for (JPushMessage jPushMessage : localList) {
                        // Ids are compared with equals and a null id never matches, so a server
                        // item with a null id is always inserted as new.
                        if (value.id != null && jPushMessage.id != null && value.id.equals(jPushMessage.id)) {
                            if (jPushMessage.delete == 0) {
                                mJPushMessageDao.updateMessage(value);
                            }
                            idIsExist = true;
                        }
                    }
                    if (!idIsExist) {
                        mJPushMessageDao.addNewMessage(value);
                    }
                }
                serverIdList.add(value.id);
            }
            // Reloaded without deleted rows before pruning; only type-1 messages missing from the
            // server list are removed, while ad and system messages stay.
            localList = mJPushMessageDao.getAllMessagesList();
            for(JPushMessage jPushMessage : localList) {
                if(!serverIdList.contains(jPushMessage.id) && jPushMessage.type == 1) {
                    mJPushMessageDao.deleteMessage(jPushMessage.id);
                }
            }
            localList = mJPushMessageDao.getAllMessagesList();
            updataUI();
        } else {
            // An empty server list removes every stored share message; other types are kept.
            localList = mJPushMessageDao.getAllMessagesList();
            if(localList != null && localList.size() != 0) {
                if(mJPushMessageDao == null) {
                    mJPushMessageDao = new JPushMessageDao();
                }
                for (JPushMessage jPushMessage : localList) {
                    if(jPushMessage.type == 1) {
                        mJPushMessageDao.deleteMessage(jPushMessage.id);
                    }
                }
                localList = mJPushMessageDao.getAllMessagesList();
            }
            updataUI();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tags 0 to 2 follow the share, ad, system order built in updataUI; any other position,
        // such as the header's, opens MessageListActivity without a tag extra.
        Intent gotoMessageListIntent = new Intent(NewsCenterActivity.this, MessageListActivity.class);
        //列表中第一项是列表头，所以点击第一项时，position的值就是1了
        switch (position-1) {
            case 0:
                gotoMessageListIntent.putExtra("tag", 0);
                break;
            case 1:
                gotoMessageListIntent.putExtra("tag", 1);
                break;
            case 2:
                gotoMessageListIntent.putExtra("tag", 2);
                break;
        }
        startActivity(gotoMessageListIntent);
    }

}
