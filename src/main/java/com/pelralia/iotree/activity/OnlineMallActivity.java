/*
 * Hosts the online mall page in a WebView and lets the page's file inputs take a new photo or pick
 * one from the gallery. initView asks for the camera permission where needed and loads the page
 * only once it is granted or not required. On Lollipop and later, onShowFileChooser keeps the
 * page's callback in mFilePathCallback and opens a bottom dialog whose buttons start the camera or
 * gallery with INPUT_FILE_REQUEST_CODE or answer null; onActivityResult then hands the chosen Uri
 * back and clears the callback. The openFileChooser variants keep mUploadMessage instead, which is
 * answered in the older-system branch of onActivityResult.
 */
package com.pelralia.iotree.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import rx.functions.Action1;

public class OnlineMallActivity extends BaseActivity {

    private static final String TAG = OnlineMallActivity.class.getSimpleName();

    private WebView mWebView;

    private String mUrl;

    /**
     * Single-Uri callback from the openFileChooser variants, answered only in the pre-Lollipop
     * branch of onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    public static final int INPUT_FILE_REQUEST_CODE = 1;
    public static final int FILECHOOSER_RESULTCODE = 2;

    /**
     * Pending callback from onShowFileChooser; each path that answers it sets it back to null so
     * the next chooser request starts fresh.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * "file:" URI of the last photo file made for the camera, returned when the camera result
     * carries no data.
     */
    private String mCameraPhotoPath;

    /**
     * 拍照dialog
     */
    private Dialog cameraDialog;
    private Button btnTake, btnAlbum, btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_online_mall);
        super.onCreate(savedInstanceState);
        setDefault();
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initView() {
        super.initView();
        ps = new PreferenceStorage(this);
        checkPsNull();
        mWebView = (WebView) findViewById(R.id.wv);
        mUrl = "https://www.onlinemall.example";
        initCameraPermission();
    }

    /**
     * Set the default value of each variable
     */
    private void setDefault(){
        topTitle.setText(getResources().getString(R.string.online_mall));
    }

    /**
     * 初始化camera权限
     */
    private void initCameraPermission() {
        //先判断当前系统版本
        if(PermissionsUtils.shouldRequestPermissions()) {
            //检查是否照相权限
            if(PermissionsUtils.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                // If the user refuses, only a toast appears and the page is never loaded in this
                // activity.
                RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext()).request(Manifest.permission.CAMERA)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if(!aBoolean) {
                                T.showLong(OnlineMallActivity.this, getResources().getString(R.string.allow_camera_permission));
                            } else {
                                loadWebView();
                            }
                        }
                    });
            } else {
                loadWebView();
            }
        } else {
            loadWebView();
        }
    }

    /**
     * back
     */
    public void goBack(View view){
        // Steps back through the page history first and closes the activity only when there is
        // none, matching onKeyDown.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadWebView() {
        WebSettings webSettings = mWebView.getSettings();
        //Tell the WebView to enable JavaScript execution.
        //设置支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        //将图片调整到适合webview的大小
        webSettings.setUseWideViewPort(true);
        //Sets whether the WebView loads pages in overview mode, that is, zooms out the content to fit on screen by width.
        //缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        //支持缩放
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        // Remote debugging of the page content is turned on only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            mWebView.setWebContentsDebuggingEnabled(true);
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());

        mWebView.setWebChromeClient(new WebChromeClient() {
            // These variants return a single Uri and open a system content chooser limited to
            // images, using FILECHOOSER_RESULTCODE.
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A request still waiting is answered with null first, so the WebView is not left
                // holding an unanswered callback when the new one is stored.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                showChooseImageDialog();
                // Returning true tells the WebView that this activity will answer the callback.
                return true;
            }

        });

        mWebView.loadUrl(mUrl);
    }

    /**
     * 创建照相有图片路径
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is "JPEG_" plus the local time as yyyyMMdd_HHmmss and "_"; createTempFile adds
        // random characters and ".jpg" and creates the empty file in the external storage root.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStorageDirectory();
        File imageFile = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );
        return imageFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上拍照响应
            if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
                Uri[] results = null;
                if (resultCode == RESULT_OK) {
                    // The camera returns no data because it wrote to EXTRA_OUTPUT, so the saved
                    // path is handed back instead.
                    if (intent == null || intent.getData() == null) {
                        //If there is not data, then we may have taken a photo
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
                return;
            }
            // Other request codes, or this code with no pending callback, go to the base class.
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            // Below Lollipop only the openFileChooser path is answered; a cancelled or empty
            // result is reported as null.
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (mUploadMessage == null)
                    return;
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    /**
     * 显示拍照Dialog
     */
    public void showChooseImageDialog() {
        // Dismissing an earlier dialog keeps only one chooser on screen.
        if (cameraDialog != null && cameraDialog.isShowing()) {
            cameraDialog.dismiss();
        }
        cameraDialog = new Dialog(this, R.style.myTakePhoneDialog);
        cameraDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.choose_camero_icon_dailog, null);

        cameraDialog.setContentView(view);

        Display display = getWindowManager().getDefaultDisplay();
        Window dialogWindow = cameraDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // The dialog spans the full display width at the bottom and cannot be cancelled, so one of
        // its three buttons has to answer the pending callback.
        p.width = display.getWidth();
        dialogWindow.setAttributes(p);
        cameraDialog.setCancelable(false);
        cameraDialog.show();

        btnTake = (Button) view.findViewById(R.id.btn_take);
        btnTake.setOnClickListener(new CameroOnClickListener());

        btnAlbum = (Button) view.findViewById(R.id.btn_album);
        btnAlbum.setOnClickListener(new CameroOnClickListener());

        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new CameroOnClickListener());
    }

    /**
     * 点击监听器
     */
    public class CameroOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent takePictureIntent;
            switch (v.getId()) {
                case R.id.btn_take:
                    if (cameraDialog != null && cameraDialog.isShowing()) {
                        cameraDialog.dismiss();
                    }

                    takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        // photoFile stays null
                    }
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The "file:" prefix lets Uri.parse in onActivityResult turn this path
                            // back into a file URI.
                            mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                            // From Android N on, a file URI can't be passed to another app, so the
                            // camera gets a content URI from the FileProvider authority with read
                            // permission granted; older versions take the file URI directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri photoURI = FileProvider.getUriForFile(OnlineMallActivity.this,
                                        "com.pelralia.iotree.provider",
                                        photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            }
                        } else {
                            takePictureIntent = null;
                        }
                    } else {
                        // No camera app: the callback is answered with null below.
                        takePictureIntent = null;
                    }

                    // When no camera app exists or the file could not be created, the page's
                    // callback gets null right away instead of waiting for a result.
                    if (takePictureIntent != null) {
                        startActivityForResult(takePictureIntent, INPUT_FILE_REQUEST_CODE);
                    } else {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                    break;
                case R.id.btn_album:
                    if (cameraDialog != null && cameraDialog.isShowing()) {
                        cameraDialog.dismiss();
                    }

                    // The gallery pick reuses INPUT_FILE_REQUEST_CODE, so onActivityResult takes
                    // its URI from the result's data string.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                    break;
                case R.id.btn_cancel:
                    if (cameraDialog != null && cameraDialog.isShowing()) {
                        cameraDialog.dismiss();
                    }

                    // Answering null releases the page's file input so it can be used again.
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the page history before leaving, the same as goBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
