/*
 * Shows one after-sale record passed in the "faultRepair" extra as a FaultRepair. updateUI fills
 * the text fields, turns the numeric state into a status label and repair-contact visibility,
 * joins the fault types, and puts image files already in the temp dir on a read-only picture wall.
 * A DownLoadImageTask thread is started for each missing image with mHandler. On
 * DOWN_LOAD_SUCCESS, updateImage rebuilds the wall from whatever files now exist. Tapping a
 * picture opens LookUpPictureActivity without editing.
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.FaultRepair;
import com.pelralia.iotree.engine.DownLoadImageTask;
import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.widget.PictureWall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AfterSaleDetailActivity extends BaseActivity {

    private TextView serviceIdTv; // 服务编号
    private TextView applicationTimeTv; // 申请时间
    private TextView stateTv;
    private TextView theFaultDeviceTv; // 设备名称
    private TextView theFaultTypeTv; // 故障类型
    private TextView theLinkedPeopleTv; // 联系人
    private TextView theLinkedTelTv; // 联系电话
    private TextView theLinkedAddressTv; // 联系人地址
    private TextView theMarkTv; // 备注
    private View repairView; // 分割线
    private LinearLayout repairLinout; // 维修人员
    private TextView repairPeopleTv;
    private TextView linkTelTv;

    private PictureWall pictureWall; // 展示图片

    private FaultRepair mFaultRepair;

    /**
     * Working buffers for updateUI. mStringBuilder is recreated on each call, so no text carries
     * over between calls.
     */
    private StringBuilder mStringBuilder;
    private String faultTypesString;
    private List<String> imageName;

    private static final String TAG = "AfterSaleDetailActivity";
    /**
     * Posted to mHandler when an image has been downloaded. It is public so code given the handler
     * can use it.
     */
    public static final int DOWN_LOAD_SUCCESS = 0x1111;
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 下载图片成功
                case DOWN_LOAD_SUCCESS:
                    // A download can finish after the screen has closed. In that case the wall is
                    // left alone.
                    if (!activityIsAlive()) {
                        return;
                    }
                    /**
                     * 更新图片
                     */
                    updateImage();

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_after_sale_detail);
        super.onCreate(savedInstanceState);
        setDefault();
    }

    @Override
    protected void initView() {
        super.initView();
        repairView = findViewById(R.id.repair_view);
        repairLinout = (LinearLayout) findViewById(R.id.repair_linout);
        repairPeopleTv = (TextView) findViewById(R.id.repair_people_tv);
        linkTelTv = (TextView) findViewById(R.id.link_tel_tv);

        serviceIdTv = (TextView) findViewById(R.id.service_id_tv);
        applicationTimeTv = (TextView) findViewById(R.id.application_time_tv);
        stateTv = (TextView) findViewById(R.id.state_tv);
        theFaultDeviceTv = (TextView) findViewById(R.id.the_fault_device_tv);
        theFaultTypeTv = (TextView) findViewById(R.id.the_fault_type_tv);
        theLinkedPeopleTv = (TextView) findViewById(R.id.the_linked_people_tv);
        theLinkedTelTv = (TextView) findViewById(R.id.the_linked_tel_tv);
        theLinkedAddressTv = (TextView) findViewById(R.id.the_linked_address_tv);
        theMarkTv = (TextView) findViewById(R.id.the_mark_tv);
        pictureWall = (PictureWall) findViewById(R.id.picture_wall);
    }

    private void setDefault() {
        topTitle.setText(getResources().getString(R.string.after_sale_detail));
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, mFaultRepair stays null, updateUI is skipped and the views
            // keep their layout defaults.
            mFaultRepair = (FaultRepair) intent.getSerializableExtra("faultRepair");
            if (mFaultRepair != null) {
                updateUI();
            }
        }
    }

    /**
     * 更新UI
     */
    private void updateUI() {
        // Each text field falls back to "" when the record's value is null or empty.
        serviceIdTv.setText(!TextUtils.isEmpty(mFaultRepair.serviceId) ?
                mFaultRepair.serviceId : "");

        applicationTimeTv.setText(!TextUtils.isEmpty(mFaultRepair.createTime) ?
               mFaultRepair.createTime : "");

        theFaultDeviceTv.setText(!TextUtils.isEmpty(mFaultRepair.deviceName) ?
                mFaultRepair.deviceName : "");

        theLinkedPeopleTv.setText(!TextUtils.isEmpty(mFaultRepair.name) ?
                mFaultRepair.name : "");

        theLinkedTelTv.setText(!TextUtils.isEmpty(mFaultRepair.phone) ?
                mFaultRepair.phone : "");

        // Address and remark always get their label plus a space, so an empty address shows as the
        // label followed by " ".
        theLinkedAddressTv.setText(getResources().getString(R.string.the_linked_address) + " " +
            (!TextUtils.isEmpty(mFaultRepair.address) ? mFaultRepair.address : ""));

        theMarkTv.setText(getResources().getString(R.string.the_mark) + " " +
                (!TextUtils.isEmpty(mFaultRepair.remark) ? mFaultRepair.remark : ""));

        // States 1, 2 and 7 hide the repair divider and block. States 3 to 6 show them and fill
        // the repairman's name and phone. Any other value clears the status text and leaves the
        // block's visibility as it already was.
        switch (mFaultRepair.state) {
            case 1: // 已经处理，等待受理
                stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.handed));
                repairView.setVisibility(View.GONE);
                repairLinout.setVisibility(View.GONE);
                break;
            case 2: // 已受理，等待维修
                stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.accepted));
                repairView.setVisibility(View.GONE);
                repairLinout.setVisibility(View.GONE);
                break;
            case 3: // 已维修，等待维修完成
                repairView.setVisibility(View.VISIBLE);
                repairLinout.setVisibility(View.VISIBLE);
                stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.repair));
                repairPeopleTv.setText(!TextUtils.isEmpty(mFaultRepair.repairmanName) ?
                        mFaultRepair.repairmanName : "");
                linkTelTv.setText(!TextUtils.isEmpty(mFaultRepair.repairmanPhone) ?
                        mFaultRepair.repairmanPhone : "");
                break;
            case 4: // 维修完成，待评价
                repairView.setVisibility(View.VISIBLE);
                repairLinout.setVisibility(View.VISIBLE);
                stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.repair_finish));
                repairPeopleTv.setText(!TextUtils.isEmpty(mFaultRepair.repairmanName) ?
                        mFaultRepair.repairmanName : "");
                linkTelTv.setText(!TextUtils.isEmpty(mFaultRepair.repairmanPhone) ?
                        mFaultRepair.repairmanPhone : "");
                break;
            case 5: // 待评价
                repairView.setVisibility(View.VISIBLE);
                repairLinout.setVisibility(View.VISIBLE);
                stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.before_evaluate));
                repairPeopleTv.setText(!TextUtils.isEmpty(mFaultRepair.repairmanName) ?
                        mFaultRepair.repairmanName : "");
                linkTelTv.setText(!TextUtils.isEmpty(mFaultRepair.repairmanPhone) ?
                        mFaultRepair.repairmanPhone : "");
                break;
            case 6: // 已完成
                repairView.setVisibility(View.VISIBLE);
                repairLinout.setVisibility(View.VISIBLE);
                stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.finished));
                repairPeopleTv.setText(!TextUtils.isEmpty(mFaultRepair.repairmanName) ?
                        mFaultRepair.repairmanName : "");
                linkTelTv.setText(!TextUtils.isEmpty(mFaultRepair.repairmanPhone) ?
                        mFaultRepair.repairmanPhone : "");
                break;
            case 7: // 已撤销
                repairView.setVisibility(View.GONE);
                repairLinout.setVisibility(View.GONE);
                stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.revoked));
                break;
            // Unknown states show no status label.
            default:
                stateTv.setText("");
                break;
        }

        // 故障类型
        if (mFaultRepair.faultTypes != null && mFaultRepair.faultTypes.size() > 0) {
            // Joins the types with commas and then drops the last one. Example: ["Leak", "Noise"]
            // becomes "Leak,Noise," and then "Leak,Noise". Because a comma follows every item, the
            // length check is always true here.
            mStringBuilder = new StringBuilder();
            for (String item : mFaultRepair.faultTypes) {
                mStringBuilder.append(item);
                mStringBuilder.append(",");
            }

            faultTypesString = mStringBuilder.toString();
            if(faultTypesString.length() >= 1) {
                faultTypesString = faultTypesString.substring(0, faultTypesString.length() - 1);
            } else {
                faultTypesString = "";
            }
            theFaultTypeTv.setText(faultTypesString);
        } else {
            theFaultTypeTv.setText("");
        }

        imageName = mFaultRepair.imageName;
        // INVISIBLE rather than GONE, so the wall keeps its space in the layout when there are no
        // images.
        if (imageName == null || imageName.size() == 0 ) {
            pictureWall.setVisibility(View.INVISIBLE);
        } else {
            pictureWall.setVisibility(View.VISIBLE);
            List<PictureWall.Source> sourceData = new ArrayList<>();
            /** 根据图片名找到image */
            if (!activityIsAlive()) {
                return;
            }

            // Images already in the temp dir go on the wall at once. Each missing one starts its
            // own download thread, and the wall first shows only the local files.
            for (String item : imageName) {
                String targetPath = new FileStorage().getTempDir().getAbsolutePath() + File.separator + item;
                File f = new File(targetPath);
                if (f.exists()) {
                    sourceData.add(new PictureWall.Source(PictureWall.Source.FILE, targetPath));

                } else {

                    DownLoadImageTask task = new DownLoadImageTask(item, mHandler, 1);
                    Thread thread = new Thread(task);

                    thread.start();
                }
            }
            // Images still downloading are added later, when updateImage runs on
            // DOWN_LOAD_SUCCESS.
            pictureWall.setContent(sourceData, 1);
        }


    }

    /**
     * Rescans every name on each success, so the wall grows as files arrive. Names whose files are
     * still missing are skipped and no new download is started.
     */
    private void updateImage() {
        imageName = mFaultRepair.imageName;
        if (imageName == null || imageName.size() == 0 ) {
            pictureWall.setVisibility(View.INVISIBLE);
        } else {
            pictureWall.setVisibility(View.VISIBLE);
            List<PictureWall.Source> sourceData = new ArrayList<>();
            /** 根据图片名找到image */
            for (String item : imageName) {
                String targetPath = new FileStorage().getTempDir().getAbsolutePath() + File.separator + item;
                File f = new File(targetPath);
                if (f.exists()) {
                    sourceData.add(new PictureWall.Source(PictureWall.Source.FILE, targetPath));

                }
            }
            pictureWall.setContent(sourceData, 1);
        }
    }

    public void goBack(View v) {
        finish();
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        pictureWall.setOnActionListener(new PictureWall.OnActionListener() {
            @Override
            public void onLookUp(int initPos, List<PictureWall.Source> curData) {
                Intent intent = new Intent(AfterSaleDetailActivity.this,
                        LookUpPictureActivity.class);
                intent.putExtra("initPos", initPos);
                intent.putExtra("editable", false);
                // The cast needs the wall to hand over an ArrayList; any other List type throws
                // ClassCastException here. The viewer is started without a request code, so this
                // screen receives nothing back from it.
                intent.putParcelableArrayListExtra("sourceList", (ArrayList<PictureWall.Source>) curData);
                startActivity(intent);
            }

            @Override
            public void onAddPicture() {

            }
        });
    }
}
