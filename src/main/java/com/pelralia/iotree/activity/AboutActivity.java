/*
 * Shows the installed version name and, on open, fetches the latest published version on a
 * background task whose results arrive as messages on mHandler. parserVersion compares that
 * version to the installed version code. It then either starts a forced download at once, offers
 * an update prompt, or marks the app as current. Accepting the prompt downloads the APK under a
 * horizontal progress dialog, while declining leaves a tappable label that reopens the prompt. A
 * downloaded APK goes to the system installer only if its package name and signatures match the
 * running app; otherwise it is deleted.
 */
package com.pelralia.iotree.activity;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.engine.GetVersionTask;
import com.pelralia.iotree.engine.XutilsHttp;
import com.pelralia.iotree.utils.AppUtils;
import com.pelralia.iotree.utils.T;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
    private static final String TAG = "AboutActivity";
    private TextView nowVersionTv;
    private TextView isNewestVersionTv;
    private ImageView aboutLogoIv;
    /**
     * Version string last offered in the update prompt; only showIfUpdateDialog sets it, and it is
     * reused when the label is tapped after declining.
     */
    private String lastAppVersion;
    private Dialog ifUpdateAppVersionDialog;  //是否更新app
    private RelativeLayout confirmUpdateRel;
    private RelativeLayout cancelUpdateRel;
    private TextView newAppVersionTv;
    private ProgressDialog mDownLoadDialog;
    /**
     * Message codes that the version task posts to mHandler; each case below first dismisses the
     * progress HUD shown by checkVersion.
     */
    public static final int MSG_GET_VERSION_CODE_SUCCESS = 0x1111;
    public static final int MSG_GET_VERSION_CODE_FAILED = 0x1112;
    public static final int MSG_GET_VERSION_CODE_NET_ERROR = 0x1113;

    /**
     * Set when the user declines the prompt, which makes the version label reopen it on tap.
     */
    private boolean haveNewVersion;

    /**
     * Created on the main thread along with the activity, so results from the background version
     * task are handled where views may be touched.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_VERSION_CODE_SUCCESS: //获取版本code成功
                    dismissKProgressHUD();
                    // A null or empty payload is skipped, because TextUtils.isEmpty treats both as
                    // empty.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        parserVersion((String) msg.obj);
                    }
                    break;
                case MSG_GET_VERSION_CODE_FAILED:
                    dismissKProgressHUD();
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(AboutActivity.this, (String) msg.obj);
                    }
                    break;
                case MSG_GET_VERSION_CODE_NET_ERROR:
                    dismissKProgressHUD();
                    T.showShort(AboutActivity.this,getResources().getString(R.string.net_error));
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and setDefault reads topTitle and nowVersionTv,
        // so the view lookups in initView must already have run by the time it is called.
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);
        setDefault();
        checkVersion();

    }

    private void checkVersion() {
        // The task runs on its own thread and reports through mHandler; the HUD shown right after
        // is dismissed by whichever result message arrives first.
        GetVersionTask task = new GetVersionTask(mHandler, this, 2);
        new Thread(task).start();
        showKProgressHUDDialog();
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        isNewestVersionTv.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        nowVersionTv = (TextView) findViewById(R.id.now_version_tv);
        isNewestVersionTv = (TextView) findViewById(R.id.is_newest_version_tv);
        aboutLogoIv = (ImageView) findViewById(R.id.about_logo_iv);
    }

    private void setDefault() {
        topTitle.setText(getResources().getString(R.string.about));
        nowVersionTv.setText(getResources().getString(R.string.now_version) + " V" + AppUtils.getVersionName(this));
    }

    public void goBack(View view) {
        this.finishAction();
    }

    /**
     * 返回结果到调用页面
     */
    private void finishAction() {
        // Returns RESULT_OK with an empty Intent, so the caller can tell the page was left through
        // the back action.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * 解析最新的version
     *
     * @param result
     */
    private void parserVersion(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A missing key reads as 0, so only an explicit 1 forces the update.
            int ifForceUpdate = jsonObject.optInt("ifForceUpdate"); //1代表强制更新
            // This local shadows the field; the field is only assigned once the prompt is shown.
            String lastAppVersion = jsonObject.optString("lastAppVersion");
            if (ifForceUpdate==1) {
                // Versions compare by stripping the dots and reading the digits as one integer,
                // e.g. "1.0.5" becomes 105, which beats an installed version code of 104. A
                // missing or non-numeric version throws NumberFormatException, which is only
                // logged.
                if (Integer.parseInt(lastAppVersion.replace(".","")) > AppUtils.getVersionCode(this)) {
                    // A forced update skips the prompt and starts downloading at once; if the
                    // server version is not newer, nothing on screen changes.
                    showUpdateProgressDialog();
                }
            } else {
                if (Integer.parseInt(lastAppVersion.replace(".", "")) > AppUtils.getVersionCode(this)) {
                    showIfUpdateDialog(jsonObject.optString("lastAppVersion"));
                } else {
                    // Only the non-forced branch marks the label as the newest version.
                    isNewestVersionTv.setTextColor(getResources().getColor(R.color.gray_text));
                    isNewestVersionTv.setText(getResources().getString(R.string.newest_version));
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

    }

    //弹出是否更新app对话框
    private void showIfUpdateDialog(String lastVersion) {
        try {
            // Kept so that a tap on the version label after declining can rebuild the same prompt.
            lastAppVersion = lastVersion;
            ifUpdateAppVersionDialog = new Dialog(this);
            ifUpdateAppVersionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = LayoutInflater.from(this).inflate(R.layout.if_update_app_dialog, null);
            ifUpdateAppVersionDialog.setContentView(v);
            ifUpdateAppVersionDialog.setCanceledOnTouchOutside(true);

            Display display = getWindowManager().getDefaultDisplay();
            Window window = ifUpdateAppVersionDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // The dialog takes 90% of the display width, e.g. 972 pixels on a 1080-pixel-wide
            // screen.
            lp.width = (int) (display.getWidth() * 0.9);
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
            ifUpdateAppVersionDialog.show();

            // Views are looked up in the inflated layout after show(); any exception while
            // building the dialog is caught and ignored.
            newAppVersionTv = (TextView) v.findViewById(R.id.new_app_version_tv);
            newAppVersionTv.setText(getResources().getString(R.string.have_new_version) + lastVersion + getResources().getString(R.string.please_update));
            confirmUpdateRel = (RelativeLayout) v.findViewById(R.id.confirm_update_app_version_rel);
            cancelUpdateRel = (RelativeLayout) v.findViewById(R.id.cancel_update_app_version_rel);
            confirmUpdateRel.setOnClickListener(this);
            cancelUpdateRel.setOnClickListener(this);

        } catch (Exception e) {
        }
    }

    private void showUpdateProgressDialog() {
        mDownLoadDialog = new ProgressDialog(this);
        mDownLoadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog is not cancelable, so it stays until a download callback dismisses it. It
        // must exist before downLoadNewApk runs, because the loading, success and failure
        // callbacks all use it.
        mDownLoadDialog.setCancelable(false);
        mDownLoadDialog.show();
        downLoadNewApk();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_update_app_version_rel:
                dissmissDialog(ifUpdateAppVersionDialog);
                showUpdateProgressDialog();
                break;
            case R.id.cancel_update_app_version_rel:
                dissmissDialog(ifUpdateAppVersionDialog);
                // Remembers the declined update, so the label below becomes a way back to the
                // prompt.
                haveNewVersion = true;
                isNewestVersionTv.setTextColor(getResources().getColor(R.color.deep_blue));
                isNewestVersionTv.setText(getResources().getString(R.string.have_new_version));
                break;
            case R.id.is_newest_version_tv:
                // Taps on the label do nothing while the app is current or before the prompt has
                // been declined.
                if (haveNewVersion) {
                    showIfUpdateDialog(lastAppVersion);
                }
                break;
        }
    }

    private void downLoadNewApk() {
        // The file is named by the current time in milliseconds, so each download gets a fresh
        // file in the Puremate folder on external storage.
        File file = new File(Environment.getExternalStorageDirectory() + "/Puremate",
                System.currentTimeMillis()+ ".apk");
        String path = file.getAbsolutePath();
        Map<String,String> params = new HashMap<>();
        params.put("appName", "JM01");
        XutilsHttp.getInstance().downFile(HttpConstants.APK_LOAD_URL, params, path, new XutilsHttp.XDownLoadCallBack() {
            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Sizes arrive as longs and are narrowed to int for the dialog.
                mDownLoadDialog.setMax((int) total);
                mDownLoadDialog.setProgress((int) current);

            }

            @Override
            public void onSuccess(File result) {
                mDownLoadDialog.dismiss();
                if (result == null || TextUtils.isEmpty(result.getPath())) {
                    return;
                }
                // Only an APK with this app's package name and identical signatures reaches the
                // installer; anything else is deleted and reported as a failed load.
                if (!isSignedLikeThisApp(result)) {
                    result.delete();
                    T.showShort(AboutActivity.this,getResources().getString(R.string.load_failed));
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Lets the installer read the content URI handed out by the FileProvider.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //Android 7.0安装需要使用provider
                    uri = FileProvider.getUriForFile(PuremateApplication.getInstance(), "com.pelralia.iotree.provider", result);
                } else {
                    uri = Uri.fromFile(result);
                }
                if (uri == null) {
                    return;
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                startActivityForResult(intent,1000);
            }

            @Override
            public void onFail(String errorMessage) {
                mDownLoadDialog.dismiss();
                T.showShort(AboutActivity.this,getResources().getString(R.string.load_failed));
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the package name and signing certificates straight from the archive without
            // installing it; null means the file could not be parsed as a package.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature lists element by element in order, and an
            // archive with no signatures never matches.
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
