/*
 * Shows the user's after-sale service requests in a pull-to-refresh list, or an empty-state layout
 * when there are none. Loading, cancelling and completing a request each start a task on a new
 * thread and show a progress HUD. Each task is handed mHandler, whose result codes close the HUD
 * and the refresh indicators and, on success, either parse the JSON reply or start another load.
 * Parsed entries go into faultRepairList, which updateAfterSaleList passes to an adapter built on
 * first use. The list reloads on every onResume and on either pull gesture.
 */
package com.pelralia.iotree.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.pelralia.iotree.activity.AddEvaluateActivity;
import com.pelralia.iotree.activity.AddFaultAfterSaleActivity;
import com.pelralia.iotree.activity.AfterSaleDetailActivity;
import com.pelralia.iotree.activity.ExamimeEvaluateActivity;
import com.pelralia.iotree.activity.MainActivity;
import com.pelralia.iotree.activity.QueryProgressActivity;
import com.pelralia.iotree.adapter.FaultAfterSaleAdapter;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.FaultRepair;
import com.pelralia.iotree.domain.ServiceList;
import com.pelralia.iotree.engine.CancelServiceTask;
import com.pelralia.iotree.engine.CompleteServiceTask;
import com.pelralia.iotree.engine.GetServiceListTask;
import com.pelralia.iotree.listener.OnMyAfterSaleClickListener;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.widget.PullableListView;
import com.pelralia.iotree.widget.RefreshLinearLayout;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

public class AfterSaleFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "AfterSaleFragment";
    private View view;
    /**
     * Empty-state layout; its own pull gesture also reloads the list, and onComplete must be
     * called after every load result to end that gesture's loading state.
     */
    private RefreshLinearLayout noAfterSaleLinout;//没有售后服务列表Linout
    private LinearLayout haveAfterSaleLinout;//有售后服务列表Linout
    private Button addAfterSaleBt;//去添加售后服务Bt
    private PullableListView mListView;//售后列表
    /**
     * Current entries, replaced as a whole on each successful parse. The adapter is handed this
     * same list, so item clicks and the adapter read the same entries.
     */
    private List<FaultRepair> faultRepairList;//故障维修列表
    /**
     * Set in onCreateView by casting the host activity, so the fragment can only be hosted by
     * MainActivity.
     */
    private MainActivity parentActivity;//父Activity
    public static final int TO_ADD_AFTER_SALE_TAG = 0x1111;//添加售后后更新标志
    /**
     * These codes and TO_ADD_AFTER_SALE_TAG are all distinct values; the first nine are the `what`
     * codes that handleMessage switches on.
     */
    public  static final int GET_SERVICE_LIST_SUCCESS = 0x1112;//获取售后列表成功
    public  static final int GET_SERVICE_LIST_FAILED = 0x1113;//获取售后列表失败
    public  static final int GET_SERVICE_LIST_ERROR = 0x1114;//获取售后列表异常
    public  static final int DISMISS_XIALAREFRESH_DIALOG = 0x1115;//取消下拉刷新dialog
    public  static final int CANCEL_SERVICE_SUCCESS = 0x1116;//取消服务成功
    public  static final int CANCEL_SERVICE_FAILED = 0x1117;//取消服务失败
    public  static final int CANCEL_SERVICE_NET_ERROR = 0x1118;//取消服务网络异常
    public  static final int COMPLETE_SERVICE_SUCCESS = 0x1119;//确认服务完成成功
    public  static final int COMPLETE_SERVICE_FAILED = 0x1120;//确认服务完成失败
    public  static final int COMPLETE_SERVICE_NET_ERROR = 0x1121;//确认服务完成网络异常
    /**
     * Holds only the most recently shown HUD; each showKProgressHUDDialog call replaces it with a
     * new instance.
     */
    private KProgressHUD mPb;

    private Dialog finishDialog;//完成售后对话框

    private Dialog cancelDialog;//取消售后对话框
    /**
     * These four views are looked up again each time a dialog is built, so they always belong to
     * the latest dialog.
     */
    private RelativeLayout confirmFinishRel;
    private RelativeLayout cancelFinishRel;
    private RelativeLayout confirmRevokRel;//确认撤销
    private RelativeLayout cancelRevokRel;//取消确认

    private FaultAfterSaleAdapter mFaultAfterSaleAdapter;//售后适配器

    private boolean isRefresh;

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the fragment, and messages sent from the task threads are handled there.
     */
    private final Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is cast to String in the success and failure branches, so a task must send a
            // String or null there; TextUtils.isEmpty treats null as empty.
            switch (msg.what) {
                case GET_SERVICE_LIST_SUCCESS://获取售后列表成功
                    // Every result path ends the list's pull refresh, the HUD and the empty view's
                    // loading state, whichever of the three started the request.
                    mListView.finishRefresh();
                    dismissKProgressHUD();
                    noAfterSaleLinout.onComplete();//没有售后显示，或加载完毕
                    // An empty body leaves the current list and views unchanged; the alive check
                    // comes before parsing because parsing updates views.
                    if(!TextUtils.isEmpty((String)msg.obj)){
                        if(!activityIsAlive())return;
                        parserData((String)msg.obj);//解析并显示
                    }
                    break;
                case GET_SERVICE_LIST_FAILED:
                case CANCEL_SERVICE_FAILED:
                case COMPLETE_SERVICE_FAILED:
                    mListView.finishRefresh();
                    dismissKProgressHUD();
                    noAfterSaleLinout.onComplete();//没有售后显示，或加载完毕
                    if(!TextUtils.isEmpty((String)msg.obj)) {
                        if(!activityIsAlive())return;
                        T.showShort(getActivity(), (String) msg.obj);
                    }
                    break;
                // Network errors show the fixed net_error string and ignore msg.obj, unlike the
                // failure branch, which shows the text that was sent.
                case GET_SERVICE_LIST_ERROR:
                case CANCEL_SERVICE_NET_ERROR:
                case COMPLETE_SERVICE_NET_ERROR:
                    mListView.finishRefresh();
                    dismissKProgressHUD();
                    noAfterSaleLinout.onComplete();//没有售后显示，或加载完毕
                    if(!activityIsAlive())return;
                    T.showShort(getActivity(), getActivity().getResources().getString(R.string.net_error));
                    break;
                case DISMISS_XIALAREFRESH_DIALOG:
                    break;
                case CANCEL_SERVICE_SUCCESS:
                case COMPLETE_SERVICE_SUCCESS:
                    // The HUD is dismissed before getServiceList shows a new one; otherwise mPb
                    // would be overwritten and the old HUD would have no reference left to close
                    // it.
                    dismissKProgressHUD();
                    getServiceList();//取消或完成后，再次更新数据
                    break;
                default:
                    break;
            }
        }
    };

    //我的售后点击器
    private OnMyAfterSaleClickListener mOnMyAfterSaleClickListener = new OnMyAfterSaleClickListener() {
        @Override
        public void onQueryProgress(int position, String serviceId ,String createTime) {
            // Each action is ignored when the row has no service id, so no screen or dialog opens
            // for such a row.
            if(!TextUtils.isEmpty(serviceId)){
                Intent intent = new Intent(getActivity(),QueryProgressActivity.class);
                intent.putExtra("serviceId",serviceId);
                intent.putExtra("createTime",createTime);//创建时间
                startActivity(intent);
            }
        }

        @Override
        public void onCancel(int position, String serviceId) {
            if(!TextUtils.isEmpty(serviceId)){
                showCancelDialog(serviceId);
            }
        }

        @Override
        public void onFinish(int position, String serviceId) {
            if(!TextUtils.isEmpty(serviceId)){
                showFinishDialog(serviceId);
            }
        }

        @Override
        public void onAddEvaluate(int position, String serviceId) {
            if(!TextUtils.isEmpty(serviceId)) {
                Intent intent = new Intent(getActivity(), AddEvaluateActivity.class);
                intent.putExtra("serviceId", serviceId);
                startActivity(intent);
            }
        }

        @Override
        public void onExamimeEvaluate(int position, String serviceId) {
            if(!TextUtils.isEmpty(serviceId)) {
                Intent intent = new Intent(getActivity(), ExamimeEvaluateActivity.class);
                intent.putExtra("serviceId",serviceId);
                startActivity(intent);
            }
        }
    };

    /**
     * 显示完成售后对话框
     */
    private void showFinishDialog(final String serviceId) {
        // The dialog needs a live activity as its context; a new Dialog is built on every call and
        // stored in finishDialog, which the buttons and onDestroy close.
        if(!activityIsAlive())return;
        // Any exception while building or showing the dialog is caught and ignored, so the user
        // simply sees no dialog.
        try {
            //创建一个新地Dialog
            finishDialog = new Dialog(getActivity());
            //消除掉标题栏
            finishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            //定义一个LayoutInflater 的对象
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            //定义一个布局,使用这个Dialog
            View v = inflater.inflate(R.layout.finish_after_sale_dialog, null);
            finishDialog.setContentView(v);
            //设置点击周围是否隐藏
            finishDialog.setCanceledOnTouchOutside(true);

            Display d = getActivity().getWindowManager().getDefaultDisplay();
            //获得window窗口
            Window window = finishDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            //设置对话框宽度为屏幕宽度的0.90
            lp.width = (int) (d.getWidth() * 0.90);
            window.setAttributes(lp);
            //设置居中
            window.setGravity(Gravity.CENTER);

            finishDialog.show();
            // The buttons come from v, the inflated layout, so they can be found and wired after
            // show().
            confirmFinishRel = (RelativeLayout)v.findViewById(R.id.confirm_finish_rel);
            cancelFinishRel = (RelativeLayout)v.findViewById(R.id.cancel_finish_rel);
            confirmFinishRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //确认完成 服务
                    dissmissDialog(finishDialog);
                    completeService(serviceId);//完成售后
                }
            });
            cancelFinishRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dissmissDialog(finishDialog);

                }
            });
        }catch (Exception e){

        }
    }

    /**
     * 显示取消售后对话框
     */
    private void showCancelDialog(final String serviceId) {
        // Built the same way as the finish dialog but from the cancel layout; the new instance is
        // stored in cancelDialog.
        if(!activityIsAlive())return;
        try {
            //创建一个新地Dialog
            cancelDialog = new Dialog(getActivity());
            //消除掉标题栏
            cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            //定义一个LayoutInflater 的对象
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            //定义一个布局,使用这个Dialog
            View v = inflater.inflate(R.layout.cancel_aftersale_dialog, null);
            cancelDialog.setContentView(v);
            //设置点击周围是否隐藏
            cancelDialog.setCanceledOnTouchOutside(true);

            Display d = getActivity().getWindowManager().getDefaultDisplay();
            //获得window窗口
            Window window = cancelDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            //设置对话框宽度为屏幕宽度的0.90
            lp.width = (int) (d.getWidth() * 0.90);
            window.setAttributes(lp);
            //设置居中
            window.setGravity(Gravity.CENTER);

            cancelDialog.show();
            confirmRevokRel = (RelativeLayout) v.findViewById(R.id.confirm_revok_rel);//确认撤销
            cancelRevokRel = (RelativeLayout) v.findViewById(R.id.cancel_revok_rel);//取消撤销
            confirmRevokRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //确认取消 服务
                    dissmissDialog(cancelDialog);
                    // cancelService runs only after the user confirms; the other button just
                    // closes the dialog.
                    cancelService(serviceId);//取消售后服务
                }
            });
            cancelRevokRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dissmissDialog(cancelDialog);

                }
            });
        }catch (Exception e){

        }
    }

    /**
     * 确认服务完成
     * @param serviceId
     */
    private void completeService(String serviceId) {
        // The task receives mHandler and reports through its result codes. Because the HUD is
        // shown in the same pass on the handler's thread, no result can be handled before the HUD
        // exists, so starting the thread first is harmless.
        CompleteServiceTask completeServiceTask = new CompleteServiceTask(getActivity(),mHandler,serviceId);
        new Thread(completeServiceTask).start();
        showKProgressHUDDialog();
    }

    /**
     * 取消售后服务
     * @param serviceId
     */
    private void cancelService(String serviceId) {
        CancelServiceTask cancelServiceTask = new CancelServiceTask(getActivity(),mHandler,serviceId);
        new Thread(cancelServiceTask).start();
        showKProgressHUDDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied; the
        // list starts empty until the first load result arrives.
        view = inflater.inflate(R.layout.fragment_after_sale, null);
        parentActivity = (MainActivity) getActivity();
        faultRepairList = new ArrayList<>();
        initView();
        setOnListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!activityIsAlive())return;
        // The title string comes from the application's resources, so it does not depend on the
        // fragment still being attached.
        parentActivity.setTopTitle(PuremateApplication.getInstance().getResources().getString(R.string.after_sale_service));
        // A new load runs on every resume, so returning from any screen this fragment opens shows
        // fresh data.
        getServiceList();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        noAfterSaleLinout = (RefreshLinearLayout) view.findViewById(R.id.no_after_sale_linout);
        haveAfterSaleLinout = (LinearLayout) view.findViewById(R.id.have_after_sale_linout);
        addAfterSaleBt = (Button) view.findViewById(R.id.add_after_sale_bt);
        mListView = (PullableListView)view.findViewById(R.id.after_sale_sale_list);
    }

    /**
     * 获取售后列表
     */
    private void getServiceList() {
        // Each call starts an independent thread and HUD; overlapping calls each post their own
        // result to mHandler.
        GetServiceListTask getServiceListTask = new GetServiceListTask(mHandler,getActivity());
        new Thread(getServiceListTask).start();
        showKProgressHUDDialog();
    }

    /**
     * 设置按钮监听
     */
    private void setOnListener() {
        addAfterSaleBt.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        // There are two refresh paths: pulling the empty view fires onLoading, and pulling the
        // list fires onRefresh. Both reload the whole list.
        noAfterSaleLinout.setIRefreshListener(new RefreshLinearLayout.IRefreshListener() {
            @Override
            public void onLoading() {
                getServiceList();
            }

            @Override
            public void onEnd() {

            }

            @Override
            public void onStart() {

            }
        });

        mListView.setOnPullListener(new PullableListView.OnPullListener() {
            @Override
            public void onRefresh() {
                getServiceList();
            }

            @Override
            public void onLoadMore() {

            }
        });
        // Paging is not used: onLoadMore does nothing and the footer is hidden.
        mListView.hideFooter();
    }

    /**
     * 解析数据并显示
     * @param result
     */
    private void parserData(String result) {
        try{
            // Gson maps the JSON reply onto ServiceList; the data object is read without a null
            // check.
            ServiceList serviceList = new Gson().fromJson(result, ServiceList.class);
            // A null or empty list shows the empty state. A null data object or malformed JSON
            // throws and is caught below, so the entries and views from the previous load stay.
            if(serviceList.data.faultRepairList == null) serviceList.data.faultRepairList = new ArrayList<>();
            faultRepairList = serviceList.data.faultRepairList;
            updateAfterSaleList();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 更新售后列表
     */
    private void updateAfterSaleList() {
        if(faultRepairList == null) faultRepairList = new ArrayList<>();
        // The adapter is created only when the first non-empty list arrives. For example, a first
        // load with 0 entries shows the empty view and creates no adapter; a later load with 3
        // entries creates it. After that, each load hands the new list to setList, or, for 0
        // entries, only switches to the empty view, and notifyDataSetChanged redraws in both
        // cases.
        if(mFaultAfterSaleAdapter == null){
            if(faultRepairList.size() != 0){
                noAfterSaleLinout.setVisibility(View.GONE);
                haveAfterSaleLinout.setVisibility(View.VISIBLE);
                // The adapter receives the fragment and the row-action listener, so taps on row
                // actions come back to mOnMyAfterSaleClickListener.
                mFaultAfterSaleAdapter = new FaultAfterSaleAdapter(faultRepairList, this,mOnMyAfterSaleClickListener);
                mListView.setAdapter(mFaultAfterSaleAdapter);
            }else{
                noAfterSaleLinout.setVisibility(View.VISIBLE);
                haveAfterSaleLinout.setVisibility(View.GONE);
            }
        }else{
            if(faultRepairList.size() != 0){
                noAfterSaleLinout.setVisibility(View.GONE);
                haveAfterSaleLinout.setVisibility(View.VISIBLE);
                mFaultAfterSaleAdapter.setList(faultRepairList);
            }else {
                noAfterSaleLinout.setVisibility(View.VISIBLE);
                haveAfterSaleLinout.setVisibility(View.GONE);
            }
            mFaultAfterSaleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * activty是否存活
     * @return
     */
    private boolean activityIsAlive(){
        // getActivity() is null once the fragment is detached. Finishing or destroyed activities
        // are also rejected, so callers skip dialogs, toasts and views that would need a usable
        // window.
        if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return false;
        else
            return true;
    }

    /**
     * 显示KProgressHUD
     */
    public void showKProgressHUDDialog(){
        if(activityIsAlive()){
            // The HUD is cancellable, so back or an outside tap can close it before the task
            // returns; its result is still handled afterwards.
            mPb = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    /**
     * 取消显示KProgressHUD
     */
    public void dismissKProgressHUD(){
        // The null check covers calls before any HUD was shown, such as a result arriving with no
        // earlier show or onDestroy with no request made.
        if(mPb != null && mPb.isShowing()){
            mPb.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // The HUD and both dialogs are closed before super.onDestroy, while their activity window
        // still exists, so no window is left attached to a dying activity.
        dismissKProgressHUD();
        dissmissDialog(finishDialog);
        dissmissDialog(cancelDialog);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_after_sale_bt://去添加售后服务
                if(!activityIsAlive())return;
                // The request code routes the return back to onActivityResult below.
                startActivityForResult(new Intent(getActivity(),AddFaultAfterSaleActivity.class),TO_ADD_AFTER_SALE_TAG);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so any return from the add screen, cancelled or not,
        // re-renders the current faultRepairList without fetching it again.
        if(requestCode == TO_ADD_AFTER_SALE_TAG){
            updateAfterSaleList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is treated as a non-data row, so tapped row n maps to list entry n - 1; for
        // example, tapping row 3 opens entry 2, and tapping row 0 does nothing.
        position -= 1; //position位置-1
        if(position == -1)
            return;
        if(faultRepairList == null || faultRepairList.get(position) == null)
            return;
        Intent infoIntent = new Intent();
        infoIntent.setClass(getActivity(),AfterSaleDetailActivity.class);
        // putExtra with an object compiles only for Serializable or Parcelable values, so
        // FaultRepair must be one of them for the detail screen to receive it.
        infoIntent.putExtra("faultRepair",faultRepairList.get(position));
        startActivity(infoIntent);
    }

    /**
     * 取消当前对话框
     * @param dialog
     */
    private void dissmissDialog(Dialog dialog) {
        // Null-safe and a no-op when the dialog is not showing, so onDestroy can call it for
        // dialogs that were never built.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
