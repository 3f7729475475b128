/*
 * Shows and edits the user's profile: avatar, sex, birthday, address and linked phone number.
 * Values are read from ps into working fields plus "Old" copies, then changed through popups, a
 * date picker and child activities. On leaving the screen, the working fields are compared with
 * the copies to decide between finishing at once and starting a background save. Image download,
 * user fetch and save run on their own threads and report back through mHandler, which touches the
 * UI only after checking activityIsAlive. Avatar photos are compressed into the temp dir, shown
 * locally and uploaded on a separate thread.
 */
package com.pelralia.iotree.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.engine.DownLoadImageTask;
import com.pelralia.iotree.engine.GetUserInfoTask;
import com.pelralia.iotree.engine.SaveUserInfoTask;
import com.pelralia.iotree.engine.UploadingTask;
import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.utils.ChooseSexPopup;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.ShowPhotoPopup;
import com.pelralia.iotree.utils.T;
import com.pelralia.iotree.utils.TakePhoto;
import com.bumptech.glide.Glide;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import rx.functions.Action1;

public class PersonalInfoActivity extends BaseActivity {

    private static final String TAG = PersonalInfoActivity.class.getSimpleName();

    /**
     * TO_CHANGE_ADDRESS is a startActivityForResult request code; the next five are message what
     * values handled by mHandler.
     */
    public static final int TO_CHANGE_ADDRESS = 0x1111;//修改地址返回
    public static final int DOWN_LOAD_SUCCESS = 0x1112;//下载图片
    public static final int MSG_SAVE_INFO_SUCCESS = 0x1113;//保存个人信息成功
    public static final int MSG_SAVE_INFO_FAILED = 0x1114;//保存个人信息失败
    public static final int MSG_SAVE_INFO_NET_ERROR = 0x1115;//保存数据网络异常
    public static final int MSG_GET_USER_SUCCESS = 0x1116;//获取用户信息成功

    /**
     * Request codes for the three phone-binding screens; onActivityResult handles all three the
     * same way by rereading the linked phone from ps.
     */
    public static final int TO_DELETE_PHONE = 0x1117;
    public static final int TO_LINK_PHONE = 0x1118;
    public static final int TO_RELINK_PHONE = 0x1119;

    private RelativeLayout headPictureRel;
    private RelativeLayout linkPhoneRel;
    private RelativeLayout linkRel;
    private RelativeLayout addressRel;
    private RelativeLayout birthdayRel;
    private RelativeLayout sexRel;

    private ImageView personalHeadIv;
    private TextView linkPhoneTv;
    private TextView addressTv;
    private TextView usenameTv;
    private TextView sexTv;
    private TextView birthdayTv;

    /**
     * Each working value has an Old twin captured in setDefault; submitPersonalInfo compares the
     * pairs to tell whether anything needs saving.
     */
    private String imageName,imageNameOld;//图片名称
    private String provincecity, provincecityOld;//省市
    private String address,addressOld;//地址
    /**
     * For the label, 2 shows female and any other value shows male, while setDefaultImage picks
     * the boy head only for 1.
     */
    private int sex,sexOld;//1-男，2-女
    private String birthday,birthdayOld;//生日
    /**
     * The linked phone is tracked but not part of the change check in submitPersonalInfo; phone
     * changes are made by the separate phone screens.
     */
    private String linkedPhone, linkedPhoneOld;//绑定的手机号

    /**
     * File name the camera writes into the temp dir; the camera result needs it to find and delete the
     * raw photo.
     */
    private String photoName;
    private ShowPhotoPopup showPhotoPopup;
    private ChooseSexPopup chooseSexPopup;

    private TimePickerView mTimePickerView;

    private Dialog deleteChangeLinkPhoneDialog;
    private Dialog linkPhoneDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so background tasks holding mHandler can hand results back for UI work. Each
     * case checks activityIsAlive first because a task may finish after the screen has closed.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DOWN_LOAD_SUCCESS:
                    if (!activityIsAlive()) {
                        return;
                    }
                    setLocalFileImage();
                    break;
                case MSG_SAVE_INFO_SUCCESS:
                    if (!activityIsAlive()) {
                        return;
                    }
                    dismissKProgressHUD();
                    // When there were changes, a successful save is where the screen closes;
                    // submitPersonalInfo calls finish directly only when nothing changed.
                    finish();
                    break;
                case MSG_SAVE_INFO_FAILED:
                    if (!activityIsAlive()) {
                        return;
                    }
                    dismissKProgressHUD();
                    // The failure text is optional; with no text the HUD is just dismissed and the
                    // user stays on the screen and can try again.
                    if(!TextUtils.isEmpty((String)msg.obj)){
                        T.showShort(PersonalInfoActivity.this, (String)msg.obj);
                    }
                    break;
                case MSG_SAVE_INFO_NET_ERROR:
                    if (!activityIsAlive()) {
                        return;
                    }
                    dismissKProgressHUD();
                    T.showShort(PersonalInfoActivity.this, getResources().getString(R.string.net_error));
                    break;
                case MSG_GET_USER_SUCCESS:
                    if (!activityIsAlive()) {
                        return;
                    }
                    // Refreshing reloads both working and Old values from ps, so an edit made
                    // before this message arrives is replaced and no longer counts as a change.
                    setDefault();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout is already in place if the
        // base class looks up views during its own onCreate.
        setContentView(R.layout.activity_personal_info);
        super.onCreate(savedInstanceState);
        // If the activity was recreated while the camera app was open, the saved photo name is
        // restored so the camera result can still find the raw photo.
        if (savedInstanceState != null) {
            photoName = savedInstanceState.getString("photoName");
        }
        // The screen is filled from cached values first, then fresh user info is requested; its
        // reply calls setDefault again.
        setDefault();
        getUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity; the name comes back with the new one.
        outState.putString("photoName", photoName);
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        personalHeadIv.setOnClickListener(this);
        headPictureRel.setOnClickListener(this);
        addressRel.setOnClickListener(this);
        sexRel.setOnClickListener(this);
        linkPhoneRel.setOnClickListener(this);
        birthdayRel.setOnClickListener(this);
        // The camera path goes through a runtime permission check, while the album path starts
        // directly.
        showPhotoPopup = new ShowPhotoPopup(this, new ShowPhotoPopup.OnPhotoListener() {
            @Override
            public void onPickAlbum() {
                TakePhoto.takeFromAlbum(PersonalInfoActivity.this);
            }

            @Override
            public void onTakePhoto() {
                initCameraPermission();
            }
        });
        // Choosing a sex updates the field and the label only; the placeholder avatar is not
        // redrawn here.
        chooseSexPopup=new ChooseSexPopup(this, new ChooseSexPopup.OnChooseListener() {
            @Override
            public void onChooseMale() {
                sex=1;
                sexTv.setText(getResources().getString(R.string.male));
            }

            @Override
            public void onChooseFeMale() {
                sex=2;
                sexTv.setText(getResources().getString(R.string.female));
            }

            @Override
            public void onChooseCancel() {

            }
        });

    }

    @Override
    protected void initView() {
        super.initView();
        linkPhoneTv = (TextView) findViewById(R.id.link_phone_tv);
        addressTv = (TextView) findViewById(R.id.address_tv);
        birthdayTv= (TextView) findViewById(R.id.birthday_tv);
        sexTv= (TextView) findViewById(R.id.sex_tv);
        usenameTv= (TextView) findViewById(R.id.usename_tv);
        personalHeadIv = (ImageView) findViewById(R.id.personal_head_iv);
        headPictureRel = (RelativeLayout) findViewById(R.id.head_picture_rel);
        linkPhoneRel = (RelativeLayout) findViewById(R.id.link_phone_rel);
        linkRel = (RelativeLayout) findViewById(R.id.link_rel);
        addressRel = (RelativeLayout) findViewById(R.id.address_rel);
        sexRel= (RelativeLayout) findViewById(R.id.sex_rel);
        birthdayRel= (RelativeLayout) findViewById(R.id.birthday_rel);
    }

    /**
     * Copies each profile value from ps into its working field and its Old twin, so right after
     * this call submitPersonalInfo sees no change.
     */
    private void setDefault(){
        topTitle.setText(getResources().getString(R.string.personal_info));
        imageName=ps.getUserImageName();
        sex=ps.getUserSex();
        birthday=ps.getBirthday();
        provincecity=ps.getProvincecity();
        address=ps.getUserAddress();
        linkedPhone= ps.getLinkedPhone();
        imageNameOld=imageName;
        sexOld=sex;
        birthdayOld=birthday;
        provincecityOld=provincecity;
        addressOld=address ;
        linkedPhoneOld=linkedPhone ;

        // Avatar lookup order: use the named file in the temp dir if it exists. Otherwise show the
        // placeholder and run DownLoadImageTask for that name on a new thread; the
        // DOWN_LOAD_SUCCESS case then reloads it through setLocalFileImage. With no image name,
        // only the placeholder is used.
        if (!TextUtils.isEmpty(imageName)) {
            String path = new FileStorage().getTempDir().getAbsolutePath() + File.separator +imageName;
            File file = new File(path);
            if (file.exists()) {
                if (!activityIsAlive()) {
                    return;
                }
               // Every avatar source in this class is loaded the same way: circle-cropped, with a
               // 1000 ms cross-fade.
               Glide.with(this).load(file).bitmapTransform(new CropCircleTransformation(this)).crossFade(1000).into(personalHeadIv);
            } else {
                setDefaultImage();
                DownLoadImageTask task = new DownLoadImageTask(imageName, mHandler, 3);
                new Thread(task).start();
            }
        } else {
            setDefaultImage();
        }

        usenameTv.setText(!TextUtils.isEmpty(ps.getUsername())?ps.getUsername():"");
        sexTv.setText(sex == 2 ? getResources().getString(R.string.female) : getResources().getString(R.string.male));
        birthdayTv.setText(!TextUtils.isEmpty(birthday)?birthday:"");
        // Province/city and street address are joined with no separator, and each is treated as
        // empty when it is null or empty.
        addressTv.setText((!TextUtils.isEmpty(provincecity)?provincecity:"") + (!TextUtils.isEmpty(address)?address:""));

        // The link row is hidden here and again after any phone screen returns.
        linkRel.setVisibility(View.GONE);

    }

    /**
     * The placeholder depends on sex: 1 gives the boy head, and any other value, including 0,
     * gives the girl head.
     */
    private void setDefaultImage() {
        if (!activityIsAlive()) {
            return;
        }
        if (sex == 1) {
            Glide.with(this).load(R.drawable.boy_head).bitmapTransform(new CropCircleTransformation(this)).crossFade(1000).into(personalHeadIv);
        } else {
            Glide.with(this).load(R.drawable.girl_head).bitmapTransform(new CropCircleTransformation(this)).crossFade(1000).into(personalHeadIv);
        }
    }

    /**
     * Runs when the download message arrives; if the file is still not in the temp dir, the
     * placeholder is drawn again.
     */
    private void setLocalFileImage() {
        String path = new FileStorage().getTempDir().getAbsolutePath() + File.separator + imageName;
        File file = new File(path);
        if (file.exists()) {
            if (!activityIsAlive()) {
                return;
            }
            Glide.with(this).load(file).bitmapTransform(new CropCircleTransformation(this)).crossFade(1000).into(personalHeadIv);
        } else {
            setDefaultImage();
        }
    }

    /**
     * Runs the same save-or-finish path as the back key, for a click on a view that passes itself
     * in.
     */
    public void goBack(View view) {
        submitPersonalInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either dialog field may still be null here if that dialog was never opened.
        dissmissDialog(linkPhoneDialog);
        dissmissDialog(deleteChangeLinkPhoneDialog);
    }

    @Override
    public void onClick(View view) {
        // The avatar image and its row both open the photo popup, anchored to the row.
        switch (view.getId()) {
            case R.id.personal_head_iv:
            case R.id.head_picture_rel:
                showPhotoPopup.show(headPictureRel);
                break;
            case R.id.sex_rel:
                chooseSexPopup.show(sexRel);
                break;
            case R.id.address_rel:
                Intent toChangeAddress = new Intent(this, ChangeAddressActivity.class);
                // The chosen area and address come back under TO_CHANGE_ADDRESS in
                // onActivityResult.
                startActivityForResult(toChangeAddress, TO_CHANGE_ADDRESS);
                break;
            case R.id.birthday_rel:
                initCustomTimePicker();
                mTimePickerView.show();
                break;
            case R.id.link_phone_rel:
                // With no linked phone, the user is offered linking. With one, the delete/change
                // dialog appears only when the username contains "wx" or "qq". Any other username
                // with a linked phone gets no dialog, and an empty username returns early.
                checkPsNull();
                if(TextUtils.isEmpty(ps.getLinkedPhone())){
                    showLinkPhoneDialog();
                }else {
                    if(TextUtils.isEmpty(ps.getUsername())){
                        return;
                    }
                    if(ps.getUsername().contains("wx")||ps.getUsername().contains("qq")){
                        showDeleteChangeLinkPhoneDialog();
                    }
                }

                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TakePhoto.REQUEST_CAMERA://拍照
                if (resultCode == RESULT_OK) {
                    // photoName must be the name given to the camera in takePhoto, restored from
                    // the saved state if the activity was recreated in between.
                    String photoPath = new FileStorage().getTempDir().getAbsolutePath() + File.separator + photoName;
                    String newPath= new FileStorage().getTempDir().getAbsolutePath();
                    // The photo is compressed with the 200 and 200 arguments into the temp dir;
                    // the raw camera file is deleted whether or not compression returned a path.
                    String filePath = TakePhoto.compressAndSave(photoPath, newPath, 200, 200);
                    File file=new File(photoPath);
                    if(file.exists()){
                        file.delete();
                    }
                    if(TextUtils.isEmpty(filePath)){
                        return;
                    }
                    File compressedFile=new File(filePath);

                    if(compressedFile.exists()){
                        // The stored image name is the path relative to the temp dir. Example:
                        // with temp dir /a/tmp and filePath /a/tmp/p1.jpg, splitting on /a/tmp/
                        // gives an empty string and p1.jpg, so imageName becomes p1.jpg, which
                        // setDefault later rebuilds into the full path.
                        if(filePath.contains(newPath+File.separator)){
                            String[] name=filePath.split(newPath+File.separator);
                            imageName = name[1];
                            checkPsNull();
                            ps.setUserImageName(imageName);
                            if (!activityIsAlive()) {
                                return;
                            }
                            Glide.with(this).load(compressedFile).bitmapTransform(new CropCircleTransformation(this)).crossFade(1000).into(personalHeadIv);
                        }
                        // The upload starts whenever the compressed file exists, whether or not
                        // the temp-dir path check above matched.
                        UploadingTask task = new UploadingTask(compressedFile, this);
                        new Thread(task).start();
                    }

                }
                break;
            case TakePhoto.REQUEST_ALBUM://相册
                if (resultCode == RESULT_OK) {
                    // The gallery URI is turned into a file path first. After that the flow
                    // matches the camera case, except that the picked original is not deleted.
                    Uri uri = data.getData();
                    String photoPath = TakePhoto.getImagePath(this,uri);
                    String newPath= new FileStorage().getTempDir().getAbsolutePath();
                    String filePath = TakePhoto.compressAndSave(photoPath, newPath, 200, 200);
                    if(TextUtils.isEmpty(filePath)){
                        return;
                    }
                    File file=new File(filePath);
                    if(file.exists()){
                        if(filePath.contains(newPath+File.separator)){
                            String[] name=filePath.split(newPath + File.separator);
                            imageName = name[1];
                            checkPsNull();
                            ps.setUserImageName(imageName);
                            if (!activityIsAlive()) {
                                return;
                            }
                            Glide.with(this).load(file).bitmapTransform(new CropCircleTransformation(this)).crossFade(1000).into(personalHeadIv);
                        }
                        UploadingTask task = new UploadingTask(file, this);
                        new Thread(task).start();
                    }

                }
                break;
            case TO_CHANGE_ADDRESS:
                // A null intent means the address screen returned no values. Otherwise its
                // areaValue and addressValue extras replace the working address, whatever the
                // result code.
                if (null == data) {
                    return;
                }
                provincecity = data.getExtras().getString("areaValue");
                address = data.getExtras().getString("addressValue");
                addressTv.setText((!TextUtils.isEmpty(provincecity)?provincecity:"") + (!TextUtils.isEmpty(address)?address:""));
                break;
            case TO_DELETE_PHONE:
            case TO_LINK_PHONE:
            case TO_RELINK_PHONE:
                // This runs for any result code, since the child screen may have changed the
                // linked phone in ps; the local copy is simply reread.
                checkPsNull();
                linkedPhone= ps.getLinkedPhone();
                linkRel.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key runs the same save-or-finish logic as the title back button, which
                // closes the screen itself.
                submitPersonalInfo();
                // Returning true consumes the key, so the framework's default back handling does
                // not also close the screen.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void submitPersonalInfo(){
        // Only image name, sex, birthday, province/city and address count as changes. Example:
        // changing only the birthday from 1990-05-20 to 1991-05-20 fails the birthday equals
        // check, so a SaveUserInfoTask starts and the screen closes on MSG_SAVE_INFO_SUCCESS
        // instead of here.
        if(imageNameOld.equals(imageName)&&sexOld==sex&&birthdayOld.equals(birthday)
                &&provincecityOld.equals(provincecity)&&addressOld.equals(address)){
            finish();
            return;
        }
        // The task runs on its own thread and reports back through mHandler; the progress HUD
        // stays up until the success, failure or network-error case dismisses it.
        SaveUserInfoTask task = new SaveUserInfoTask(this,mHandler,sex,address,imageName,provincecity,birthday,0);
        new Thread(task).start();
        showKProgressHUDDialog();
    }

    private void getUserInfo(){
        // The reply is handled in the MSG_GET_USER_SUCCESS case, which reruns setDefault to show
        // fresh values from ps.
        GetUserInfoTask task = new GetUserInfoTask(mHandler,this,2);
        new Thread(task).start();
    }

    private void initCameraPermission(){
        // Three routes end at takePhoto: no runtime check needed, permission already held, or
        // permission granted after the request. A refusal shows a hint and the camera is not
        // opened.
        if(PermissionsUtils.shouldRequestPermissions()){
            if(PermissionsUtils.checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_DENIED){
                // The permission request is made with the application context rather than this
                // activity.
                RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext()).request(Manifest.permission.CAMERA).subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isGranted) {
                        if(!isGranted){
                            T.showLong(PersonalInfoActivity.this, getResources().getString(R.string.allow_camera_permission));
                            return;
                        }
                        takePhoto();
                    }
                });
            }else{
                takePhoto();
            }
        }else{
            takePhoto();
        }
    }

    /**
     * photoName is kept in a field, and in the saved state, because the camera result arrives
     * later through onActivityResult.
     */
    private void takePhoto(){
        FileStorage fs=new FileStorage();
        // A name is generated for each capture and stored before the camera launches, because
        // onActivityResult rebuilds the raw photo path from it.
        photoName= TakePhoto.genPhotoName();
        TakePhoto.takeFromCamera(PersonalInfoActivity.this,fs.getTempDir().getAbsolutePath(),photoName);
    }

    private void initCustomTimePicker() {

        // The picker starts from whatever the birthday label shows. Example: 1990-05-20 splits
        // into three parts that pass the checks, so the selection becomes year 1990, month index 4
        // (Calendar months are zero-based), day 20; any other text leaves the selection at today.
        String time=birthdayTv.getText().toString().trim();

        String[] birthdayDate=time.split("-");

        Calendar selectedDate = Calendar.getInstance();//选中的日期

        if(birthdayDate.length==3){
            String year=birthdayDate[0];
            String month=birthdayDate[1];
            String day=birthdayDate[2];

            if(!TextUtils.isEmpty(year)&&year.length()==4
                    &&!TextUtils.isEmpty(month)&&month.length()<=2&&Integer.parseInt(month)>=1&&Integer.parseInt(month)<=12
                    &&!TextUtils.isEmpty(day)&&day.length()<=2&&Integer.parseInt(day)>=1&&Integer.parseInt(day)<=31){
                selectedDate.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
            }

        }

        // The selectable range runs from 1 January 1930 up to the current moment, both ends
        // included.
        Calendar startDate = Calendar.getInstance();
        startDate.set(1930, 0, 1);//选择范围起始日期

        Calendar endDate = Calendar.getInstance();//截止日期为当前时间

        // The picker is rebuilt on every tap, so its preset date follows the current label text.
        mTimePickerView = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The birthday is stored and shown as the same yyyy-MM-dd string that the parsing
                // above reads back next time.
                birthday=getTime(date);
                birthdayTv.setText(getTime(date));
            }
        })
                .setContentSize(16)
                .setLabel(getString(R.string.year), getString(R.string.month), getString(R.string.day),"","","")
                .setLineSpacingMultiplier(2f)
                .isDialog(true)//是否显示为对话框样式
                .setOutSideCancelable(true)
                .isCyclic(true) //是否循环滚动
                .gravity(Gravity.CENTER)
                .setDate(selectedDate)// 如果不设置的话，默认是系统时间
                .setRangDate(startDate, endDate)//起始终止年月日设定-都包括
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        // The custom layout supplies its own buttons. Confirm calls returnData
                        // before dismissing, so the chosen date reaches onTimeSelect; cancel only
                        // dismisses.
                        RelativeLayout confirmRel=(RelativeLayout) v.findViewById(R.id.confirm_rel);
                        RelativeLayout cancelRel =(RelativeLayout) v.findViewById(R.id.cancel_rel);
                        confirmRel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTimePickerView.returnData();
                                mTimePickerView.dismiss();
                            }
                        });
                        cancelRel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTimePickerView.dismiss();
                            }
                        });
                    }
                })
                .setType(new boolean[]{true, true, true, false, false, false})// 只显示年月日
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setDividerColor(Color.GRAY)
                .build();
    }

    private String getTime(Date date) {
        // A new formatter is made on each call; its pattern matches the one initCustomTimePicker
        // splits on '-'.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    private void showLinkPhoneDialog() {

        try {
            // A new dialog is built on each call, and the field keeps the latest one for the
            // buttons and onDestroy to dismiss.
            linkPhoneDialog = new Dialog(this);
            linkPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(R.layout.to_link_phone_dialog, null);
            linkPhoneDialog.setContentView(view);
            linkPhoneDialog.setCanceledOnTouchOutside(true);

            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            Window dialogWindow = linkPhoneDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();


            // The width is 90% of the display width, truncated to int; for example, 1080 pixels
            // gives 972.
            lp.width = (int) (defaultDisplay.getWidth() * 0.9); // 宽度

            dialogWindow.setAttributes(lp);

            dialogWindow.setGravity(Gravity.CENTER);
            linkPhoneDialog.show();

            RelativeLayout cancelRel = (RelativeLayout) view.findViewById(R.id.cancel_link_rel);
            RelativeLayout confirmRel = (RelativeLayout) view.findViewById(R.id.confirm_link_rel);

            cancelRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dissmissDialog(linkPhoneDialog);
                }
            });

            confirmRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dissmissDialog(linkPhoneDialog);
                    Intent  toLinkPhone=new Intent(PersonalInfoActivity.this,LinkPhoneActivity.class);
                    // The tag extra with value 3 goes to LinkPhoneActivity, and its result comes
                    // back under TO_LINK_PHONE, which rereads the linked phone.
                    toLinkPhone.putExtra("tag", 3);
                    startActivityForResult(toLinkPhone, TO_LINK_PHONE);
                }
            });

        } catch (Exception e) {

        }
    }

    private void showDeleteChangeLinkPhoneDialog() {

        try {
            // Built the same way as the link dialog, but with three actions. Each dismisses first;
            // delete and change then open their screen, whose result rereads the linked phone.
            deleteChangeLinkPhoneDialog = new Dialog(this);
            deleteChangeLinkPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(this).inflate(R.layout.delete_change_link_phone_dialog, null);
            deleteChangeLinkPhoneDialog.setContentView(view);
            deleteChangeLinkPhoneDialog.setCanceledOnTouchOutside(true);

            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            Window dialogWindow = deleteChangeLinkPhoneDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();


            lp.width = (int) (defaultDisplay.getWidth() * 0.9); // 宽度

            dialogWindow.setAttributes(lp);

            dialogWindow.setGravity(Gravity.CENTER);
            deleteChangeLinkPhoneDialog.show();

            RelativeLayout cancelRel = (RelativeLayout) view.findViewById(R.id.cancel_link_rel);
            RelativeLayout deleteRel = (RelativeLayout) view.findViewById(R.id.delete_link_rel);

            RelativeLayout changeRel = (RelativeLayout) view.findViewById(R.id.change_link_rel);

            cancelRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dissmissDialog(deleteChangeLinkPhoneDialog);
                }
            });

            deleteRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dissmissDialog(deleteChangeLinkPhoneDialog);

                    Intent deleteLinkPhone=new Intent(PersonalInfoActivity.this,DeleteLinkPhoneActivity.class);
                    startActivityForResult(deleteLinkPhone, TO_DELETE_PHONE);
                }
            });

            changeRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dissmissDialog(deleteChangeLinkPhoneDialog);
                    Intent  toChangeLinkPhone=new Intent(PersonalInfoActivity.this,ChangeLinkPhoneActivity.class);
                    startActivityForResult(toChangeLinkPhone, TO_RELINK_PHONE);
                }
            });

        } catch (Exception e) {

        }
    }
}
