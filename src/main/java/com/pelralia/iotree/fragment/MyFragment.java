/*
 * Drives the account tab of MainActivity. It shows the user's avatar, phone, city, credits, rank
 * and check-in state, switches push messages on or off, and opens the account sub-screens. Network
 * work runs on plain threads (user info, score info, check-in, message list, avatar download,
 * logout), and each task reports back by posting messages to mHandler with the public codes below.
 * Most handler branches first check that the host activity is still alive before touching views.
 * onResume draws cached values from PreferenceStorage and then asks the server for fresh ones. The
 * ps field is shared by every path and is recreated through judgePsIsNull, while imageName links
 * updateUserInfo to the later DOWN_LOAD_SUCCESS redraw.
 */
package com.pelralia.iotree.fragment;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pelralia.iotree.R;
import com.pelralia.iotree.activity.AboutActivity;
import com.pelralia.iotree.activity.ChangePasswordActivity;
import com.pelralia.iotree.activity.CommonProblemActivity;
import com.pelralia.iotree.activity.InstructionBookActivity;
import com.pelralia.iotree.activity.LoginActivity;
import com.pelralia.iotree.activity.MainActivity;
import com.pelralia.iotree.activity.NewsCenterActivity;
import com.pelralia.iotree.activity.OnlineMallActivity;
import com.pelralia.iotree.activity.PersonalInfoActivity;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.ScoreInfo;
import com.pelralia.iotree.domain.SignScore;
import com.pelralia.iotree.engine.DownLoadImageTask;
import com.pelralia.iotree.engine.GetMessageListTask;
import com.pelralia.iotree.engine.GetScoreInfoTask;
import com.pelralia.iotree.engine.GetUserInfoTask;
import com.pelralia.iotree.engine.LogOutTask;
import com.pelralia.iotree.engine.SignScoreTask;
import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.MessageRangeUtil;
import com.pelralia.iotree.utils.T;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.Set;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class MyFragment extends Fragment implements View.OnClickListener {
    /**
     * Values of msg.what that the background tasks send to mHandler. Each must stay distinct
     * because handleMessage dispatches on the code alone. NET_ERROR shares its branch with
     * MSG_SIGN_SCORE_NET_ERROR.
     */
    public static final int MSG_HTTP_FAILED = 4370;
    public static final int MSG_GET_SCORE_INFO_SUCCESS = 4373;
    public static final int NET_ERROR = 4369;
    public static final int MSG_SIGN_SCORE_FAILED = 4376;
    public static final int MSG_SIGN_SCORE_NET_ERROR = 4377;
    public static final int MSG_SIGN_SCORE_SUCCESS = 4375;
    public static final int MSG_LOGOUT_SUCCESS = 4371;
    public static final int MSG_GET_USER_SUCCESS = 4384;
    public static final int DOWN_LOAD_SUCCESS = 4374;
    public static final int MSG_GET_MESSAGE_LIST_SUCCESS = 8481;
    private PreferenceStorage ps;
    /**
     * Private because only registerJPush posts it; the username travels as msg.obj.
     */
    private static final int MSG_SET_ALIAS = 4372;
    private static final String TAG = "MyFragment";
    private static final int JPUSH_SUCCESS_TAG = 0;  // 极光推送注册成功
    private static final int JPUSH_FAILED_TAG = 6002;  // 极光推送注册失败
    private Dialog logOutDialog;
    private Dialog attendanceDialog;
    private View view;
    private Button attendanceBt;
    private ImageView personalHeadIv;
    private ImageView infoNumberIv;
    private RelativeLayout messageCenterRel;
    private RelativeLayout instructionBookRel;
    private RelativeLayout commonProblemRel;//常见问题
    private RelativeLayout changePasswordRel;
    private RelativeLayout aboutRel;
    private RelativeLayout logoutRel;
    private RelativeLayout onlineMallRel;
    private RelativeLayout confirmLogOutRel;
    private RelativeLayout cancelLogOutRel;
    private TextView personalAddressTv;
    private TextView personalTelephoneTv;
    private TextView rankingTv;
    private TextView creditsTv;
    private CheckBox messageOnOffCb;
    /**
     * Cast from getActivity in onCreateView, so hosting this fragment in any other activity throws
     * ClassCastException there. Used to set the title and to rebuild this tab when a sub-screen
     * returns RESULT_OK.
     */
    private MainActivity parentActivity;
    /**
     * Avatar file name that updateUserInfo reads from preferences. setLocalFileImage rebuilds the
     * same temp-dir path from it when the download message arrives, so it must be set before the
     * download starts.
     */
    private String imageName;
    /**
     * Set by showKProgressHUDDialog and closed by dismissKProgressHUD; null until the first
     * spinner is shown.
     */
    private KProgressHUD mPb;

    // 后台任务结果 Handler
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dispatches on what alone; obj carries the server's text or JSON when a task supplies
            // one.
            switch (msg.what) {
                case NET_ERROR:
                case MSG_SIGN_SCORE_NET_ERROR:
                    // UI branches return early when the host is gone, because getActivity returns
                    // null and getResources throws once the fragment is detached.
                    if (!activityIsAlive()) return;
                    dismissKProgressHUD();
                    T.showShort(getActivity(), getResources().getString(R.string.net_error));
                    break;
                case MSG_SET_ALIAS:
                    // The alias is set here on the handler's thread, using the username from
                    // registerJPush and null tags. The outcome arrives later in mAliasCallback.
                    JPushInterface.setAliasAndTags(PuremateApplication.getInstance().getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;
                case MSG_HTTP_FAILED:    //服务器返回错误
                    if (!activityIsAlive()) return;
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String) msg.obj))
                        T.showShort(getActivity(), (String) msg.obj);
                    break;
                case MSG_LOGOUT_SUCCESS:  //退出登录成功
                    if (!activityIsAlive()) return;
                    T.showShort(getActivity(), getResources().getString(R.string.logout_success));
                    dismissKProgressHUD();
                    // The local logout runs only after the server reported success. It clears
                    // push, login flags and the password, then switches to LoginActivity.
                    logoutAction();
                    break;
                case MSG_GET_SCORE_INFO_SUCCESS:
                    if (!activityIsAlive()) return;
                    if (!TextUtils.isEmpty((String) msg.obj))
                        parserScoreInfo((String) msg.obj);
                    break;
                case MSG_SIGN_SCORE_SUCCESS:
                    if (!activityIsAlive()) return;
                    dismissKProgressHUD();
                    // If the refreshed score data reports sign as true, parserScoreInfo disables
                    // the button behind the dialog that parserAttendence opens.
                    getScoreInfo();  // 刷新本地积分,注意顺序和时机
                    if (!TextUtils.isEmpty((String) msg.obj))
                        parserAttendence((String) msg.obj);
                    break;
                case MSG_SIGN_SCORE_FAILED:
                    if (!activityIsAlive()) return;
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String) msg.obj))
                        T.showShort(getActivity(), (String) msg.obj);
                    // A failed check-in also refreshes, so the button shows whatever sign state
                    // the server reports.
                    getScoreInfo();  // 更新签到信息
                    break;
                case MSG_GET_USER_SUCCESS:
                    if (!activityIsAlive()) return;
                    // Nothing is read from msg.obj. updateUserInfo redraws from PreferenceStorage,
                    // so fresh values appear only if they are already stored there.
                    updateUserInfo();  // 更新信息
                    break;
                case DOWN_LOAD_SUCCESS:
                    if (!activityIsAlive()) return;
                    // 下载图片成功的回调
                    setLocalFileImage();
                    break;
                case MSG_GET_MESSAGE_LIST_SUCCESS:
                    if (!TextUtils.isEmpty((String) msg.obj)){
                        // MessageRangeUtil.showRedDot decides from the raw list string; an empty
                        // payload leaves the dot as it was.
                        if (MessageRangeUtil.showRedDot((String) msg.obj)){
                            infoNumberIv.setVisibility(View.VISIBLE);
                        }else{
                            infoNumberIv.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the root element of fragment_my are
        // not applied.
        view = inflater.inflate(R.layout.fragment_my, null);
        parentActivity = (MainActivity) getActivity();
        // Order matters: initView finds the views that initDefault, setOnClick and initJPushState
        // use, and initDefault creates ps.
        initView();
        initDefault();
        setOnClick();
        // Runs after setOnClick, so setChecked fires the checkbox listener whenever the stored
        // push state differs from the checkbox's current state.
        initJPushState();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes made in a sub-screen are redrawn. Cached preferences
        // are shown first, then three server requests are started whose results arrive through
        // mHandler.
        parentActivity.setTopTitle(PuremateApplication.getInstance().getResources().getString(R.string.my));
        updateUserInfo();  // 更新用户信息
        getUserInfo();   // 请求用户信息
        getScoreInfo();    // 更新积分和签到状态信息
        getMessageList();   // 更新消息状态
    }

    private void getUserInfo() {
        // 获取用户信息
        GetUserInfoTask getUserInfoTask = new GetUserInfoTask(mHandler, getActivity(), 3);
        new Thread(getUserInfoTask).start();
    }

    private void updateUserInfo() {
        //更新用户信息
        judgePsIsNull();
        // Kept in the field so the DOWN_LOAD_SUCCESS branch can find the same file later.
        imageName = ps.getUserImageName();
        if (!TextUtils.isEmpty(imageName)) {
            FileStorage fileStorage = new FileStorage();
            // Example: with imageName "a.jpg" the path is the temp dir's absolute path, the
            // separator and "a.jpg". setLocalFileImage builds the same expression again.
            String path = fileStorage.getTempDir().getAbsolutePath() + File.separator + imageName;
            File file = new File(path);
            if (file.exists()) {
                if (!activityIsAlive()) return;
                Glide.with(getActivity())
                        .load(file)
                        .bitmapTransform(new CropCircleTransformation(getActivity()))
                        .crossFade(1000)
                        .into(personalHeadIv);
            } else {
                // 设置默认
                setDefaultImage();
                // 下载好之后更新
                DownLoadImageTask downLoadImageTask = new DownLoadImageTask(imageName, mHandler, 4);
                // The default avatar shows until DOWN_LOAD_SUCCESS arrives. Each call that finds
                // no file starts a new download thread for it.
                new Thread(downLoadImageTask).start();
            }
        } else {
            setDefaultImage();
        }
        personalTelephoneTv.setText(!TextUtils.isEmpty(ps.getUsername()) ? ps.getUsername() : "");  // 电话号码,为空则显示空
        personalAddressTv.setText(!TextUtils.isEmpty(ps.getProvincecity()) ? ps.getProvincecity() : "");   // 城市
    }

    /**
     * Shared by onResume and both check-in outcomes. Its result reaches the views only through
     * MSG_GET_SCORE_INFO_SUCCESS and parserScoreInfo.
     */
    private void getScoreInfo() {
        GetScoreInfoTask getScoreInfoTask = new GetScoreInfoTask(mHandler, getActivity());
        new Thread(getScoreInfoTask).start();
    }

    private void initJPushState() {
        judgePsIsNull();
        messageOnOffCb.setChecked(ps.getPushState());
    }

    /**
     * 极光推送注册
     */
    private void registerJPush() {
        judgePsIsNull();
        // Delivery is resumed first, then MSG_SET_ALIAS is posted. The stored push state becomes
        // true only when mAliasCallback reports success.
        JPushInterface.resumePush(PuremateApplication.getInstance().getApplicationContext());
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, ps.getUsername()));
    }

    /**
     * 取消极光推送注册
     */
    private void unregisterJPush() {
        // Unlike registering, this writes the off state at once without waiting for a callback.
        // setFirstInstall(false) is written on both paths.
        JPushInterface.stopPush(PuremateApplication.getInstance().getApplicationContext());
        judgePsIsNull();
        ps.setFirstInstall(false);
        ps.setPushState(false);  // 修改状态为关闭消息接受
    }

    private void setOnClick() {
        attendanceBt.setOnClickListener(this);
        personalHeadIv.setOnClickListener(this);
        messageCenterRel.setOnClickListener(this);
        instructionBookRel.setOnClickListener(this);
        commonProblemRel.setOnClickListener(this);
        changePasswordRel.setOnClickListener(this);
        aboutRel.setOnClickListener(this);
        onlineMallRel.setOnClickListener(this);
        logoutRel.setOnClickListener(this);
        // Fires both for user taps and for programmatic setChecked calls that change the state.
        messageOnOffCb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    registerJPush();
                } else {
                    unregisterJPush();
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 勾选按钮
        messageOnOffCb = (CheckBox) view.findViewById(R.id.message_on_off_cb);
        attendanceBt = (Button) view.findViewById(R.id.attendance_bt);
        personalHeadIv = (ImageView) view.findViewById(R.id.personal_head_iv);
        infoNumberIv = (ImageView) view.findViewById(R.id.info_number_iv);
        personalAddressTv = (TextView) view.findViewById(R.id.personal_address_tv);
        personalTelephoneTv = (TextView) view.findViewById(R.id.personal_telephone_tv);
        rankingTv = (TextView) view.findViewById(R.id.ranking_tv);
        creditsTv = (TextView) view.findViewById(R.id.credits_tv);
        messageCenterRel = (RelativeLayout) view.findViewById(R.id.message_center_rel);
        instructionBookRel = (RelativeLayout) view.findViewById(R.id.instruction_book_rel);
        commonProblemRel = (RelativeLayout) view.findViewById(R.id.common_problem_rel);
        changePasswordRel = (RelativeLayout) view.findViewById(R.id.change_password_rel);
        aboutRel = (RelativeLayout) view.findViewById(R.id.about_rel);
        onlineMallRel = (RelativeLayout) view.findViewById(R.id.online_mall_rel);
        logoutRel = (RelativeLayout) view.findViewById(R.id.logout_rel);
    }

    //默认的显示数据
    private void initDefault() {
        // The first place ps is created. Other methods go through judgePsIsNull so they still work
        // if it is null.
        ps = new PreferenceStorage(getActivity());
        // Placeholders until parserScoreInfo replaces them, e.g. the credits label followed by "
        // 0".
        creditsTv.setText(getActivity().getResources().getString(R.string.credits) + " 0");
        rankingTv.setText(getActivity().getResources().getString(R.string.ranking) + " 0");
        // The text defaults are set even when the host is gone; only the Glide load is skipped.
        if (!activityIsAlive()) return;
        Glide.with(getActivity())
                .load(R.drawable.boy_head)
                .bitmapTransform(new CropCircleTransformation(getActivity()))
                .crossFade(1000)
                .into(personalHeadIv);  // 默认显示小男孩头像
    }

    /**
     * 极光推送别名设置回调
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            // The code is the result JPush reports for setAliasAndTags. Any code other than the
            // two handled leaves both stored flags unchanged.
            switch (code) {
                case JPUSH_SUCCESS_TAG:   // 注册成功
                    judgePsIsNull();
                    ps.setFirstInstall(false);
                    ps.setPushState(true);
                    break;
                case JPUSH_FAILED_TAG:  // 注册失败
                    judgePsIsNull();
                    ps.setFirstInstall(false);
                    ps.setPushState(false);
                    break;
            }
        }
    };

    // 清除对话框
    private void dissmissDialog(Dialog dialog) {
        // Accepts a dialog that was never created or is already hidden, so onDestroy can pass both
        // dialogs unconditionally.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 菊花转
     */
    public void showKProgressHUDDialog() {
        // Skipped when the host is gone. setCancellable(true) lets the user dismiss the spinner
        // while the task keeps running.
        if (activityIsAlive()) {
            // 菊花转
            mPb = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    //判断Activity是否还存在
    private boolean activityIsAlive() {
        // getActivity is null once the fragment is detached, and destroyed or finishing hosts also
        // count as gone. Activity.isDestroyed requires API level 17.
        return getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing();
    }

    //退出登录
    private void logoutAction() {
        // Push is stopped and the application flags are reset before LoginActivity starts and the
        // host finishes.
        unregisterJPush();  // 取消极光推送
        PuremateApplication.getInstance().setFirstBind(true);// 标记为需要绑定
        PuremateApplication.getInstance().setAlreadyLogin(false);// 设置为未登陆状态
        // For any other login the username stays stored; the password is cleared in both cases.
        if (ps.getOtherLogin()) {   // 第三方登录的话就清除用户名
            ps.setUsername(null);
        }
        ps.setPassword(null);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("com.pelralia.iotree.activity.LoginActivity.CLOSE_ACTIVITY", false);  // 不关闭Activity
        startActivity(intent);
        // Finishing the host MainActivity leaves LoginActivity as the visible screen.
        getActivity().finish();
    }

    /**
     * 关闭菊花转
     */
    public void dismissKProgressHUD() {
        if (mPb != null && mPb.isShowing()) {
            mPb.dismiss();
        }
    }

    /**
     * 退出当前账户的弹出框
     */
    private void showLogOutDialog() {
        if (!activityIsAlive()) return;
        try {
            logOutDialog = new Dialog(getActivity());
            logOutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.if_logout_dialog, null);
            logOutDialog.setContentView(view);
            logOutDialog.setCanceledOnTouchOutside(true);  // 设置点击Dialog外部任意区域关闭Dialog
            WindowManager windowManager = getActivity().getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            Window window = logOutDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 90% of the display width, e.g. 648 px on a 720 px wide display; the height
            // keeps the window default.
            lp.width = (int) (display.getWidth() * 0.9); // 获取dialog宽度
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER); // 设置居中
            logOutDialog.show();
            // The confirm and cancel rows are looked up after show and routed to this fragment's
            // onClick, which handles their ids.
            confirmLogOutRel = (RelativeLayout) view.findViewById(R.id.confirm_logout_rel);
            cancelLogOutRel = (RelativeLayout) view.findViewById(R.id.cancel_logout_rel);
            confirmLogOutRel.setOnClickListener(this);
            cancelLogOutRel.setOnClickListener(this);
        } catch (Exception e) {
        }
    }

    /**
     * 签到dialog
     *
     * @param signScore 签到model
     */
    private void showAttendanceDialog(SignScore signScore) {
        if (!activityIsAlive()) return;
        try {
            attendanceDialog = new Dialog(getActivity());
            attendanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.attendance_dialog, null);
            attendanceDialog.setContentView(view);
            attendanceDialog.setCanceledOnTouchOutside(true);  // 设置点击Dialog外部任意区域关闭Dialog
            WindowManager windowManager = getActivity().getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            Window window = attendanceDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 85% of the display width, e.g. 612 px on a 720 px wide display.
            lp.width = (int) (display.getWidth() * 0.85); // 获取dialog宽度
            window.setAttributes(lp);
            window.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
            window.setGravity(Gravity.CENTER); // 设置居中
            attendanceDialog.show();
            ImageView att_iv = (ImageView) view.findViewById(R.id.attendance_iv);
            TextView att_days_tv = (TextView) view.findViewById(R.id.attendance_days_tv);
            TextView score_tv = (TextView) view.findViewById(R.id.score_tv);
            RelativeLayout cancelRel = (RelativeLayout) view.findViewById(R.id.cancel_rel);
            // The text is the prefix string, then the day count, then the days suffix; a
            // signDayCount of 3 gives the prefix, "3" and the suffix.
            att_days_tv.setText(PuremateApplication.getInstance().getResources().getString(R.string.you_have_attendanceed) + signScore.data.signDayCount
                    + PuremateApplication.getInstance().getResources().getString(R.string.days));
            // A score of 5 is shown as "+5".
            score_tv.setText("+" + signScore.data.score);

            // 使用这句  会默认循环播放
            Glide.with(getActivity())
                    .load(R.drawable.attendance)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(att_iv);

            // 关闭签到弹框
            cancelRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attendanceDialog.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every sub-screen is started with startActivityForResult, so any of them returning
        // RESULT_OK makes MainActivity show this tab again. The request code is not checked.
        if (!activityIsAlive()) return;
        if (Activity.RESULT_OK == resultCode) {
            parentActivity.showMyFragment();      // 刷新
        }
    }

    @Override
    public void onDestroy() {
        // Closes both dialogs and the spinner before the fragment goes away, because they were
        // created with the activity as context.
        dissmissDialog(logOutDialog);
        dissmissDialog(attendanceDialog);
        dismissKProgressHUD();
        super.onDestroy();
    }

    /**
     * Request codes for startActivityForResult; onActivityResult does not tell them apart.
     */
    public static final int MSG_TO_PERSONAL_INFO = 0x1;//跳转到个人资料
    public static final int MSG_TO_NEWS_CENTER = 0x2;
    public static final int MSG_TO_INSTRUCTION_BOOK = 0x3;//说明书
    public static final int MSG_TO_COMMON_PROBLEM = 0x4;//常见问题
    public static final int MSG_TO_CHANGE_PASSWORD = 0x5;
    public static final int MSG_TO_ABOUT = 0x6;
    public static final int MSG_TO_ONLINE_MALL = 0x7;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_center_rel://消息中心
                if (!activityIsAlive()) return;
                startActivityForResult(new Intent(getActivity(), NewsCenterActivity.class), MSG_TO_NEWS_CENTER);
                break;
            case R.id.instruction_book_rel://说明书
                if (!activityIsAlive()) return;
                startActivityForResult(new Intent(getActivity(), InstructionBookActivity.class), MSG_TO_INSTRUCTION_BOOK);
                break;
            case R.id.common_problem_rel://常见问题
                if (!activityIsAlive()) return;
                startActivityForResult(new Intent(getActivity(), CommonProblemActivity.class), MSG_TO_COMMON_PROBLEM);
                break;
            case R.id.change_password_rel://修改密码
                if (!activityIsAlive()) return;
                startActivityForResult(new Intent(getActivity(), ChangePasswordActivity.class), MSG_TO_CHANGE_PASSWORD);
                break;
            case R.id.about_rel://关于我们
                if (!activityIsAlive()) return;
                startActivityForResult(new Intent(getActivity(), AboutActivity.class), MSG_TO_ABOUT);
                break;
            case R.id.online_mall_rel://商城页面
                if (!activityIsAlive()) return;
                startActivityForResult(new Intent(getActivity(), OnlineMallActivity.class), MSG_TO_ONLINE_MALL);
                break;
            case R.id.logout_rel://退出登录
                showLogOutDialog();
                break;
            case R.id.confirm_logout_rel://确定注销登录
                // The server ends the session first; MSG_LOGOUT_SUCCESS then logs out locally.
                dissmissDialog(logOutDialog);
                showKProgressHUDDialog();
                // The spinner is shown before the thread starts so it covers the whole request.
                // MSG_LOGOUT_SUCCESS, MSG_HTTP_FAILED or NET_ERROR dismisses it.
                new Thread(new LogOutTask(getActivity(), mHandler)).start();
                break;
            case R.id.cancel_logout_rel://取消注销登录
                dissmissDialog(logOutDialog);
                break;
            case R.id.personal_head_iv://个性化资料
                if (!activityIsAlive()) return;
                startActivityForResult(new Intent(getActivity(), PersonalInfoActivity.class), MSG_TO_PERSONAL_INFO);
                break;
            case R.id.attendance_bt://签到弹框
                SignScoreTask signScoreTask = new SignScoreTask(getActivity(), mHandler);
                // Here the thread starts before the spinner appears. Each of the three check-in
                // result codes dismisses it.
                new Thread(signScoreTask).start();
                showKProgressHUDDialog();  // 显示菊花转
                break;
        }

    }

    /**
     * 解析签到数据
     *
     * @param attendance
     */
    private void parserAttendence(String attendance) {
        try {
            // Gson maps the JSON onto SignScore. A parse failure is caught and printed, and no
            // dialog is opened.
            SignScore signScore = new Gson().fromJson(attendance, SignScore.class);
            showAttendanceDialog(signScore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析积分信息
     *
     * @param scoreInfo 分数,排名,签到是否已签等相关信息
     */
    private void parserScoreInfo(String scoreInfo) {
        try {
            // Example: data.totalScore 120 and data.rank 8 show as the credits label plus " 120"
            // and the ranking label plus " 8".
            ScoreInfo scoreInformation = new Gson().fromJson(scoreInfo, ScoreInfo.class);
            creditsTv.setText(getActivity().getResources().getString(R.string.credits) + " " + scoreInformation.data.totalScore);
            rankingTv.setText(getActivity().getResources().getString(R.string.ranking) + " " + scoreInformation.data.rank);
            // 是否签到
            if (scoreInformation.data.sign) {
                attendanceBt.setClickable(false); // 不能被点击
                attendanceBt.setTextColor(getResources().getColor(R.color.fifty_present_white));     // 文字颜色
                attendanceBt.setText(PuremateApplication.getInstance().getResources().getString(R.string.have_attendance));    //状态改变为已经签到.

            } else {
                attendanceBt.setClickable(true); // 可以点击
                attendanceBt.setTextColor(getResources().getColor(R.color.white));     // 文字颜色
                attendanceBt.setText(PuremateApplication.getInstance().getResources().getString(R.string.attendance));    //状态改变为可以签到.
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置本地头像
    private void setLocalFileImage() {
        // Runs after the download reports success and rebuilds the path from imageName. If the
        // file is still missing, the gender default is shown instead.
        FileStorage fileStorage = new FileStorage();
        String path = fileStorage.getTempDir().getAbsolutePath() + File.separator + imageName;
        File file = new File(path);
        if (file.exists()) {
            if (!activityIsAlive()) return;
            Glide.with(getActivity())
                    .load(file)
                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                    .crossFade(1000)
                    .into(personalHeadIv);
        } else {
            setDefaultImage();   // 没获取到->设置默认头像
        }
    }

    // 设置默认图片 判断性别展示
    private void setDefaultImage() {
        if (!activityIsAlive()) return;
        judgePsIsNull();
        // A sex value of 1 selects the boy drawable, and every other value selects the girl
        // drawable.
        if (ps.getUserSex() == 1) {
            Glide.with(getActivity())
                    .load(R.drawable.boy_head)
                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                    .crossFade(1000)
                    .into(personalHeadIv);
        } else {
            Glide.with(getActivity())
                    .load(R.drawable.girl_head)
                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                    .crossFade(1000)
                    .into(personalHeadIv);
        }
    }

    //判断ps
    private void judgePsIsNull() {
        // Lazy creation needs an attached fragment, because getActivity supplies the context.
        if (ps == null) {
            ps = new PreferenceStorage(getActivity());
        }
    }

    //获取信息列表用于红点提醒
    private void getMessageList() {
        // The result comes back as MSG_GET_MESSAGE_LIST_SUCCESS, which toggles the red dot on
        // infoNumberIv.
        GetMessageListTask getMessageListTask = new GetMessageListTask(mHandler, getActivity(), 4);
        new Thread(getMessageListTask).start();
    }
}
