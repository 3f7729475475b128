/*
 * Acts as the common base for the app's screens. During onCreate it runs the view and
 * click-listener hooks that subclasses override, records the current network, registers a
 * connectivity receiver and a login-error receiver, asks for storage permission and adds itself to
 * the application's activity list; onDestroy undoes each of these steps. A login-error broadcast
 * is acted on only by the instance that is currently resumed. That instance either shows a toast
 * or sends the user to the login screen, at most once per instance. It also offers shared
 * progress-HUD and error-dialog helpers that check whether the activity is still alive before
 * showing.
 */
package com.pelralia.iotree.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.receiver.ConnectionChangeReceiver;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.ErrorCodeUtil;
import com.pelralia.iotree.utils.NetUtil;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class BaseActivity extends Activity implements View.OnClickListener {

    private static final String TAG = BaseActivity.class.getSimpleName();
    protected PuremateApplication mApplication;
    protected PreferenceStorage ps;
    private BroadcastReceiver mReceiver = new BaseReceiver();
    protected TextView topTitle;
    private ConnectionChangeReceiver mConnectionChangeReceiver;
    private KProgressHUD mPb;
    private Dialog phoneErrorDialog, passwordLengthErrorDialog;
    /**
     * True from onResume until onPause, and also before the first resume; the broadcast handler
     * acts only while it is true, so instances in the background ignore login errors.
     */
    private boolean isTop = true;
    /**
     * Set once this instance has started a redirect to login, so repeated session errors do not
     * open the login screen again from the same activity.
     */
    private boolean hadArrivedLoginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mApplication = (PuremateApplication) getApplication();
        super.onCreate(savedInstanceState);
        // initView and setOnClickListener run inside this method, so a subclass must call
        // setContentView before super.onCreate; otherwise findViewById finds nothing and topTitle
        // and the subclass views stay null.
        initView();
        setOnClickListener();
        NetUtil.setCurrentNet(this);
        registerConnectReceiver();
        initStoragePermission();
        // The activity stays in the application's list until onDestroy removes it.
        PuremateApplication.getInstance().addCommonActivity(this);

        hadArrivedLoginActivity = false;

        // The filter also carries the media-mounted action, but BaseReceiver only reacts to the
        // login-message action.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction("com.pelralia.iotree.ACTION_NOTICE_UI_RETURN_LOGIN_MESSAGE");
        registerReceiver(mReceiver, filter);
    }

    protected void initView() {
        ps = new PreferenceStorage(this);
        topTitle = (TextView) findViewById(R.id.top_title);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Hook that runs right after initView, so views found there can be wired up here; the base
     * version does nothing.
     */
    protected void setOnClickListener() {

    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void reLink() {

    }

    /**
     * Requests storage access only when a runtime request applies and read or write access is
     * denied. A false result shows a long toast and nothing more, so the activity keeps running
     * without the permission.
     */
    private void initStoragePermission() {

        if (PermissionsUtils.shouldRequestPermissions()) {
            if (PermissionsUtils.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                    || PermissionsUtils.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext())
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (!granted) {
                                    T.showLong(BaseActivity.this, getResources().getString(R.string.allow_storage_permission));
                                }
                            }
                        });
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Releases everything set up in onCreate or shown later: both receivers, the HUD, both
        // error dialogs and the entry in the application's activity list.
        super.onDestroy();
        unregisterConnectReceiver();
        unregisterReceiver(mReceiver);
        dismissKProgressHUD();
        dissmissDialog(phoneErrorDialog);
        dissmissDialog(passwordLengthErrorDialog);
        PuremateApplication.getInstance().removeCommonActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isTop = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isTop = false;
    }

    /**
     * Every registered BaseActivity receives this broadcast. An errorCode extra of 0, or a missing
     * one, is ignored, and only the resumed instance passes a nonzero code on to showErrorToast.
     */
    private class BaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("com.pelralia.iotree.ACTION_NOTICE_UI_RETURN_LOGIN_MESSAGE")) {
                if (isTop) {
                    int errorCode = intent.getIntExtra("errorCode", 0);
                    if (errorCode != 0) {
                        showErrorToast(errorCode);

                    }

                }
            }

        }
    }

    private void registerConnectReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectionChangeReceiver = new ConnectionChangeReceiver();
        registerReceiver(mConnectionChangeReceiver, filter);

    }

    private void unregisterConnectReceiver() {
        // Skips unregistering when registration never ran and the field is still null.
        if (mConnectionChangeReceiver != null) {
            unregisterReceiver(mConnectionChangeReceiver);
        }
    }


    protected void showKProgressHUDDialog() {
        if (!activityIsAlive()) return;
        // Each call builds a new HUD and overwrites mPb, so dismissKProgressHUD closes only the
        // most recent one. The user can cancel it, and it dims the background by half.
        mPb = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }


    protected void showPhoneErrorDialog() {
        // Any exception while building or showing the dialog is caught and dropped, so the dialog
        // simply does not appear.
        try {
            if (!activityIsAlive()) return;
            phoneErrorDialog = new Dialog(BaseActivity.this);
            phoneErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater mInflater = LayoutInflater.from(BaseActivity.this);

            View mView = mInflater.inflate(R.layout.phone_error_dialog, null);

            phoneErrorDialog.setContentView(mView);
            phoneErrorDialog.setCanceledOnTouchOutside(true);
            Display display = getWindowManager().getDefaultDisplay();

            Window dialogWindow = phoneErrorDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog is 90 percent of the display width, truncated to int; a 1080-pixel-wide
            // display gives 972.
            lp.width = (int) (display.getWidth() * 0.9); // 设置宽度
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);
            phoneErrorDialog.show();

            // The confirm area only closes this dialog; it is looked up on the inflated view, so
            // it is found whether or not show has run.
            RelativeLayout sureRel = (RelativeLayout) mView.findViewById(R.id.sure_rel);
            sureRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dissmissDialog(phoneErrorDialog);


                }
            });
        } catch (Exception e) {

        }
    }

    protected void showPassLengthErrorDialog() {
        try {

            // The field keeps only the latest dialog, and that is the one onDestroy closes; layout
            // and width follow showPhoneErrorDialog.
            passwordLengthErrorDialog = new Dialog(BaseActivity.this);
            passwordLengthErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater mInflater = LayoutInflater.from(BaseActivity.this);

            View mView = mInflater.inflate(R.layout.pass_length_error_dialog, null);

            passwordLengthErrorDialog.setContentView(mView);
            passwordLengthErrorDialog.setCanceledOnTouchOutside(true);
            Display display = getWindowManager().getDefaultDisplay();

            Window dialogWindow = passwordLengthErrorDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (display.getWidth() * 0.9); // 设置宽度
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);
            passwordLengthErrorDialog.show();

            RelativeLayout sureRel = (RelativeLayout) mView.findViewById(R.id.pass_length_sure_rel);
            sureRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dissmissDialog(passwordLengthErrorDialog);


                }
            });
        } catch (Exception e) {

        }
    }


    /**
     * Does nothing when dialog is null or not showing. It also runs while the activity finishes or
     * is destroyed, so onDestroy can close the windows it still shows.
     */
    protected void dissmissDialog(Dialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Does nothing when no HUD was ever created or when it is already closed.
     */
    protected void dismissKProgressHUD() {
        if (mPb != null) {
            if (mPb.isShowing()) {
                mPb.dismiss();
            }
        }
    }

    /**
     * True while the activity is neither finishing nor destroyed; showKProgressHUDDialog,
     * showPhoneErrorDialog and toLoginAction check it before acting.
     */
    protected boolean activityIsAlive() {
        return !(isDestroyed() || isFinishing());
    }

    /**
     * Rebuilds the preference storage when ps is still null, for example when an overriding
     * initView skipped super; toLoginAction calls it before touching ps.
     */
    protected void checkPsNull() {
        if (ps == null) {
            ps = new PreferenceStorage(this);
        }
    }


    /**
     * Example: error 1 on the first arrival goes straight to login with no lookup. Error 1 after a
     * redirect has already happened falls through to the lookup and is shown as a toast. Other
     * codes are mapped by ErrorCodeUtil, and only a mapped text of "100001" redirects, once per
     * instance.
     */
    private void showErrorToast(int error){

        //如果错误码是1，不比较，直接跳转
        if (error == 1 && !hadArrivedLoginActivity) {
            hadArrivedLoginActivity = true;
            toLoginAction();
            return;
        }

        String errorString = ErrorCodeUtil.ErrorString(this,error);

        //  错误信息为100001时跳转到登录界面
        if ("100001".equals(errorString)) {

            //只能执行跳转到LoginActivity一次
            if (!hadArrivedLoginActivity){
                hadArrivedLoginActivity = true;

                toLoginAction();
            }
        } else {
            Toast.makeText(BaseActivity.this, errorString, Toast.LENGTH_SHORT).show();
        }

    }



    /**
     * Logs out in this order: stop push delivery if it is running, reset the application's bind
     * and login flags, clear the stored password (and the username only when getOtherLogin is
     * true), then open LoginActivity with the close extra set to false.
     */
    protected void toLoginAction(){
        if(!JPushInterface.isPushStopped(getApplicationContext()))
            JPushInterface.stopPush(getApplicationContext());
        PuremateApplication.getInstance().setFirstBind(true);
        PuremateApplication.getInstance().setAlreadyLogin(false);
        checkPsNull();
        if (ps.getOtherLogin()) {
            ps.setUsername(null);
        }
        ps.setPassword(null);
        Intent intent = new Intent(mApplication, LoginActivity.class);
        intent.putExtra("com.pelralia.iotree.activity.LoginActivity.CLOSE_ACTIVITY", false);
        startActivity(intent);

        // Calls removeAllCommonActivity only while this activity is still alive; when it is
        // already finishing or destroyed the call is skipped.
        if (activityIsAlive()) {
            PuremateApplication.getInstance().removeAllCommonActivity();
        }

    }





}
