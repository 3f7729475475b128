/*
 * Collects and submits an after-sale fault request. The device chooser is filled from
 * DeviceHolder, and the form gathers checked fault-type tags, contact name, phone, address, remark
 * and pictures from the camera or the album. On submit the fields are checked in a fixed order.
 * Each picture file is then uploaded on its own thread, and a ServiceSubmitTask thread is started
 * with mHandler and the comma-joined temp-dir picture names. mHandler closes the progress dialog
 * and either finishes the screen or shows a toast. photoName links takePhoto to the camera result
 * in onActivityResult and is kept in the saved state between them.
 */
package com.pelralia.iotree.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.engine.ServiceSubmitTask;
import com.pelralia.iotree.engine.UploadingTask;
import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.utils.KeyboardUtils;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.ShowPhotoPopup;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.utils.TakePhoto;
import com.pelralia.iotree.widget.FaultDeviceChooseView;
import com.pelralia.iotree.widget.FaultTypeTagsView;
import com.pelralia.iotree.widget.LimitTextLayout;
import com.pelralia.iotree.widget.PictureWall;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class AddFaultAfterSaleActivity extends BaseActivity {

    private TextView noDeviceToChooseTv; // 当设备列表为空的时候要显示的view
    private LimitTextLayout addressEt;
    private LimitTextLayout markEt;
    private EditText linkedPeopleEt; // 联系人
    private EditText linkedTelEt; // 联系电话
    private Button submitBt;

    private FaultDeviceChooseView chooseFaultDevice;
    private FaultTypeTagsView tvFaultType;
    private PictureWall pictureWall;// 上传的图片
    private ShowPhotoPopup showPhotoPopup;
    private String photoName;

    private List<Device> deviceList;

    /**
     * Stays 0 unless setDefault finds an empty device list and sets it to 1. onClick then blocks
     * submission and only shows the no-device toast.
     */
    private int noDeviceTag; // 设备列表是否为空的标记

    /**
     * Message codes for mHandler. They are public so code holding the handler can post them:
     * success finishes the screen, failure may carry a String message in obj, and error shows the
     * generic network text.
     */
    public static final int ADD_SERVICE_SUCCESS = 0x1112;
    public static final int ADD_SERVICE_FAILED = 0x1113;
    public static final int ADD_SERVICE_ERROR = 0x1114;

    private static final String TAG = "AddFaultAfterSaleActivity";
    /**
     * Created as a field on the UI thread with no explicit Looper, so it binds to the main looper.
     * Worker threads can post results here and the UI is then touched on the main thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ADD_SERVICE_SUCCESS:
                    // Each of the three handled codes dismisses the progress dialog opened after
                    // the submit thread starts. Any other code leaves it showing.
                    dismissKProgressHUD();
                    finish();
                    break;
                case ADD_SERVICE_FAILED:
                    dismissKProgressHUD();
                    // A null or empty failure message produces no toast, only the dialog
                    // dismissal.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        T.showShort(AddFaultAfterSaleActivity.this,(String) msg.obj);
                    }
                    break;
                case ADD_SERVICE_ERROR:
                    dismissKProgressHUD();
                    T.showShort(AddFaultAfterSaleActivity.this,
                            getResources().getString(R.string.net_error));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so views can be found during base-class setup.
        // setDefault reads the view fields, so it has to run after they are bound.
        setContentView(R.layout.activity_add_after_sale);
        super.onCreate(savedInstanceState);
        // Restores the capture name if the activity was recreated while the camera app was open.
        // Without it, the REQUEST_CAMERA branch would build a path ending in "null".
        if (savedInstanceState != null) {
            photoName = savedInstanceState.getString("photoName");
        }
        setDefault();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity; the name comes back with the new one.
        outState.putString("photoName", photoName);
    }

    @Override
    protected void initView() {
        super.initView();
        noDeviceToChooseTv = (TextView) findViewById(R.id.no_device_to_choose_tv);
        addressEt = (LimitTextLayout) findViewById(R.id.address_et);
        markEt = (LimitTextLayout) findViewById(R.id.mark_et);
        linkedPeopleEt = (EditText) findViewById(R.id.linked_people_et);
        linkedTelEt = (EditText) findViewById(R.id.linked_tel_et);
        submitBt = (Button) findViewById(R.id.submit_bt);
        chooseFaultDevice = (FaultDeviceChooseView) findViewById(R.id.fault_device_choose);
        tvFaultType = (FaultTypeTagsView) findViewById(R.id.tv_fault_type);
        pictureWall = (PictureWall) findViewById(R.id.picture_wall);
    }

	/**
	 * 检查相机权限
	 */
	private void initCameraPermission() {
		// Every route ends in takePhoto when the camera may be used: no runtime check needed,
		// permission already granted, or granted on request. Only a refused request shows the
		// toast instead.
		if (PermissionsUtils.shouldRequestPermissions()) {
			if (PermissionsUtils.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
				RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext())
						.request(Manifest.permission.CAMERA)
						.subscribe(new Action1<Boolean>() {
							@Override
							public void call(Boolean aBoolean) {
								if (!aBoolean) {
									T.showLong(AddFaultAfterSaleActivity.this, getResources().getString(R.string.allow_camera_permission));
								} else {
									takePhoto();
								}
							}
						});
			} else {
				takePhoto();
			}
		} else {
			takePhoto();
		}
	}
	/**
	 *	拍照
	 */
	private void takePhoto() {
		// Makes a fresh name for each capture. It is kept in a field, and in the saved state, so
		// onActivityResult can find the file in the temp dir.
		photoName = TakePhoto.genPhotoName();
		// The camera is told to write into the temp dir under photoName. The REQUEST_CAMERA branch
		// rebuilds the same path from these two parts.
		TakePhoto.takeFromCamera(AddFaultAfterSaleActivity.this,
				new FileStorage().getTempDir().getAbsolutePath(), photoName);
	}

    private void setDefault() {
        topTitle.setText(getResources().getString(R.string.add_after_sale));
        // 将设备列表放入下拉控件中
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }

        // Clear plus addAll replaces the list with the holder's current devices rather than
        // appending to the previous contents.
        deviceList.clear();
        deviceList.addAll(DeviceHolder.getInstance().getDeviceList());
        // 当设备列表为空
        if (deviceList.size() == 0) {
            chooseFaultDevice.setVisibility(View.GONE);
            noDeviceToChooseTv.setVisibility(View.VISIBLE);
            // The hint view routes clicks to onClick, where the no_device_to_choose_tv case shows
            // the same toast as the submit button.
            noDeviceToChooseTv.setOnClickListener(this);
            noDeviceTag = 1; // 列表为空标记为：1

        } else { // 设备列表不为空
            noDeviceToChooseTv.setVisibility(View.GONE);
            chooseFaultDevice.setVisibility(View.VISIBLE);
            chooseFaultDevice.setData(deviceList);
        }
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        submitBt.setOnClickListener(this);

        // Both popup choices reach onActivityResult. The camera goes through the permission check
        // first, and the album is opened directly.
        showPhotoPopup = new ShowPhotoPopup(this, new ShowPhotoPopup.OnPhotoListener() {
            @Override
            public void onTakePhoto() {
                initCameraPermission();
            }

            @Override
            public void onPickAlbum() {
                TakePhoto.takeFromAlbum(AddFaultAfterSaleActivity.this);
            }
        });
        pictureWall.setOnActionListener(new PictureWall.OnActionListener() {
            @Override
            public void onLookUp(int position, List<PictureWall.Source> data) {
                // Opens the viewer in editable mode. The LOOK_UP case of onActivityResult replaces
                // the wall's content with any returned "sourceList".
                LookUpPictureActivity.toLookUp(AddFaultAfterSaleActivity.this, true, position, data);
            }

            @Override
            public void onAddPicture() {
                KeyboardUtils.checkKeyboardState(pictureWall, AddFaultAfterSaleActivity.this);
                showPhotoPopup.show(pictureWall);
            }
        });
    }

    public void goBack(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_bt:
                // The empty-device case is checked before any field is read, so nothing is
                // validated or uploaded when there is no device.
                if (noDeviceTag == 1) {
                    T.showShort(AddFaultAfterSaleActivity.this,
                            getResources().getString(R.string.no_device_to_choose));
                } else {
                    /***提交售后信息*/
                    FaultDeviceChooseView.Item device = chooseFaultDevice.getCurrentItem(); // 选中的设备（父类）
                    List<String> faultTypeList = tvFaultType.getCheckedTags(); // 选中的故障类型（子类）
                    String linkedPeople = linkedPeopleEt.getText().toString().trim(); // 联系人
                    String linkedTel = linkedTelEt.getText().toString().trim(); // 联系电话
                    String address = addressEt.getText().toString().trim(); // 联系地址
                    String mark = markEt.getText().toString().trim(); // 备注信息

                    List<PictureWall.Source> sourceData = pictureWall.getContent(); // 图片地址
                    // The checks run in this order and stop at the first failure: a device with a MAC,
                    // at least one fault type, contact, phone, address. The remark may be empty.
                    if (device == null || TextUtils.isEmpty(device.getMac())) {
                        T.showShort(AddFaultAfterSaleActivity.this,
                                getResources().getString(R.string.please_choose_fault_device));
                    } else if (faultTypeList == null || faultTypeList.size() == 0) {
                        T.showShort(AddFaultAfterSaleActivity.this,
                                getResources().getString(R.string.please_choose_fault_type));
                    } else if (TextUtils.isEmpty(linkedPeople)) {
                        T.showShort(AddFaultAfterSaleActivity.this,
                                getResources().getString(R.string.please_entry_linked_people));
                    } else if (TextUtils.isEmpty(linkedTel)) {
                        T.showShort(AddFaultAfterSaleActivity.this,
                                getResources().getString(R.string.please_entry_linkded_tel));
                    } else if (TextUtils.isEmpty(address)) {
                        T.showShort(AddFaultAfterSaleActivity.this,
                                getResources().getString(R.string.pease_entry_address));
                    } else {
                        // Builds the comma list of picture names relative to the temp dir.
                        // Example: with temp dir "/t/" and paths "/t/a.jpg" and "/t/b.jpg", the
                        // builder holds "a.jpg,b.jpg," before the trailing comma is cut.
                        StringBuilder imageName = new StringBuilder();
                        String tempDir = new FileStorage().getTempDir().getAbsolutePath() + File.separator;
                        if (sourceData != null && sourceData.size() > 0) {
                            for (int i = 0; i < sourceData.size(); i++) {
                                // Entries with an empty path are skipped. A path whose file no
                                // longer exists is neither uploaded nor named.
                                if (TextUtils.isEmpty(sourceData.get(i).getPath())) continue;
                                File file = new File(sourceData.get(i).getPath());
                                if (file.exists()) {
                                    // Files outside the temp dir are still uploaded but add no
                                    // name. Only camera and album results, which compressAndSave
                                    // writes into the temp dir, end up in picName.
                                    if (sourceData.get(i).getPath().contains(tempDir)) {
                                        imageName.append(sourceData.get(i).getPath().split(tempDir)[1]);
                                        imageName.append(",");
                                    }

                                    // Each upload gets its own thread, and the submit thread below
                                    // is started without waiting for any of them.
                                    UploadingTask task = new UploadingTask(file, AddFaultAfterSaleActivity.this);
                                    Thread thread = new Thread(task);
                                    thread.start();
                                }
                            }
                        }

                        String picName = imageName.toString();
                        // Removes the final comma. With no named pictures the builder is empty and
                        // picName stays "".
                        if (picName.length() > 0) {
                            picName = picName.substring(0, picName.length() - 1);
                        } else {
                            picName = "";
                        }

                        // The task receives mHandler and reports back through it. The progress
                        // dialog shown next stays up until one of the three handled codes arrives.
                        ServiceSubmitTask task = new ServiceSubmitTask(AddFaultAfterSaleActivity.this, mHandler,
                                device.getMac(), faultTypeList, linkedPeople, linkedTel, address, mark,
                                picName);
                        Thread thread = new Thread(task);
                        thread.start();
                        showKProgressHUDDialog();
                    }
                }
                break;
            case R.id.no_device_to_choose_tv:
                // Only reachable while the hint view is shown, which setDefault pairs with
                // noDeviceTag set to 1.
                if (noDeviceTag == 1) {
                        T.showShort(AddFaultAfterSaleActivity.this,
                                getResources().getString(R.string.no_device_to_choose));

                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 系统相机
            case TakePhoto.REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The path is rebuilt from the temp dir and photoName, the same two parts
                    // takePhoto passed to the camera.
                    String cameraImagePath = new FileStorage().getTempDir().getAbsolutePath()
                            + File.separator + photoName;
                    String imagePath = TakePhoto.compressAndSave(cameraImagePath,
                            new FileStorage().getTempDir().getAbsolutePath(), 200, 200);
                    // The full-size capture is deleted once compression has run, whether or not
                    // compressAndSave returned a path. A failed compression therefore leaves no
                    // picture at all.
                    File file = new File(cameraImagePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (TextUtils.isEmpty(imagePath)) {
                        return;
                    }
                    // The result can arrive after the activity is finishing. In that case the wall
                    // is not touched.
                    if (!activityIsAlive()) {
                        return;
                    }
                    pictureWall.addPicture(new PictureWall.Source(PictureWall.Source.FILE, imagePath));
                }
                break;
            // 系统相册
            case TakePhoto.REQUEST_ALBUM:
                if (resultCode == RESULT_OK) {
                    // The album image is located from the returned Uri and a compressed copy is
                    // written to the temp dir. Unlike the camera branch, the source file is left
                    // in place.
                    String galleryImagePath = TakePhoto.getImagePath(this, data.getData());
                    String imagePath = TakePhoto.compressAndSave(galleryImagePath,
                            new FileStorage().getTempDir().getAbsolutePath(), 200, 200);
                    if (TextUtils.isEmpty(imagePath)) {
                        return;
                    }
                    if (!activityIsAlive()) {
                        return;
                    }
                    pictureWall.addPicture(new PictureWall.Source(PictureWall.Source.FILE, imagePath));
                }
                break;
            // 大图
            case LookUpPictureActivity.LOOK_UP:
                if (resultCode == RESULT_OK) {
                    // Replaces the whole wall with the list handed back by the picture viewer, so
                    // deletions made there take effect here.
                    pictureWall.setContent(data.getParcelableArrayListExtra("sourceList"), 0);
                }
                break;
        }
    }
}
