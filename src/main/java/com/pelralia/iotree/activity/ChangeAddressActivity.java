/*
 * Lets the user edit an area and a detailed address, prefilled from PreferenceStorage, and returns
 * both as RESULT_OK extras on save. Once location permission is available it starts a location
 * client. The listener joins province, city and district into areaString and stops the client
 * after a result. Tapping the address row copies that string into the area field, or restarts
 * location when nothing is known yet.
 */
package com.pelralia.iotree.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.utils.PermissionsUtils;
import com.pelralia.iotree.utils.T;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class ChangeAddressActivity extends BaseActivity {

    private static final String TAG = ChangeAddressActivity.class.getSimpleName();

    private RelativeLayout addressRel;
    private EditText areaEt, detailsAddressEt;
    /**
     * areaString is written by the location listener and read by the click handler; it stays null
     * until the first result arrives.
     */
    private String areaValue, addressValue, areaString;
    private TextView topRightTv;

    private LocationClient mLocationClient = null;
    /**
     * One listener instance is registered on every client that initLocationInfomation creates.
     */
    private BDLocationListener myListener = new MyLocationListener();





    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate because BaseActivity runs initView and setOnClickListener
        // inside its onCreate, and both look up views in this layout.
        setContentView(R.layout.activity_change_address);
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate because it needs ps and topTitle, which BaseActivity.initView
        // sets.
        setDefault();


        initLocationPermission();


    }

    /**
     * The location client starts only when permission needs no runtime request, is already held,
     * or is granted now. On refusal only a toast appears and mLocationClient stays null, which
     * onDestroy checks for.
     */
    private void initLocationPermission() {
        if (PermissionsUtils.shouldRequestPermissions()) {
            if (PermissionsUtils.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                    PermissionsUtils.checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                RxPermissions.getInstance(PuremateApplication.getInstance().getApplicationContext())
                        .request(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (!granted) {
                                    T.showLong(ChangeAddressActivity.this, getResources().getString(R.string.allow_location_permission));
                                } else {
                                    initLocationInfomation();
                                }
                            }
                        });
            } else {
                initLocationInfomation();
            }
        } else {
            initLocationInfomation();
        }
    }

    /**
     * Creates a new client on every call and replaces the previous reference, stopping the
     * previous client first.
     */
    private void initLocationInfomation() {
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(myListener);
        initLocation();
        mLocationClient.start();
    }

    @Override
    protected void initView() {

        super.initView();

        addressRel = (RelativeLayout) findViewById(R.id.address_rel);
        areaEt = (EditText) findViewById(R.id.area_et);
        detailsAddressEt = (EditText) findViewById(R.id.details_address_et);
        topRightTv = (TextView) findViewById(R.id.top_right_tv);

    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();

        // Both views route to this activity's onClick, which dispatches on the view id.
        topRightTv.setOnClickListener(this);
        addressRel.setOnClickListener(this);
    }

    private void setDefault() {

        topRightTv.setVisibility(View.VISIBLE);
        topRightTv.setText(getResources().getString(R.string.save));
        topTitle.setText(getResources().getString(R.string.personal_info));

        // A null or empty stored value becomes an empty field; the cursor is then placed at the
        // end of each text so typing appends.
        areaEt.setText(!TextUtils.isEmpty(ps.getProvincecity()) ? ps.getProvincecity() : "");
        detailsAddressEt.setText(!TextUtils.isEmpty(ps.getUserAddress()) ? ps.getUserAddress() : "");

        areaEt.setSelection(areaEt.getText().length());
        detailsAddressEt.setSelection(detailsAddressEt.getText().length());


    }


    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when location permission was refused; otherwise the client still running is
        // stopped.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }


    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Missing parts count as empty and are skipped, and the rest are joined with no
            // separator; province "A", no city and district "C" give "AC".
            String province = !TextUtils.isEmpty(location.getProvince()) ? location.getProvince() : "";
            String city = !TextUtils.isEmpty(location.getCity()) ? location.getCity() : "";
            String district = !TextUtils.isEmpty(location.getDistrict()) ? location.getDistrict() : "";


            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(province)) {
                builder.append(province);
            }
            if (!TextUtils.isEmpty(city)) {
                builder.append(city);
            }

            if (!TextUtils.isEmpty(district)) {
                builder.append(district);
            }

            // When no part is known this is an empty string, so a later tap on the address row
            // starts location again.
            areaString = builder.toString().trim();

            // Stops the client on the first result of any kind, so the repeat interval set in
            // initLocation does not keep producing updates.
            if (mLocationClient != null) {
                mLocationClient.stop();
            }


        }


        @Override
        public void onConnectHotSpotMessage(String s, int i) {

        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.top_right_tv:// 保存
                // Values are returned exactly as typed, including empty strings; the caller reads
                // them from the areaValue and addressValue extras.
                areaValue = areaEt.getText().toString();
                addressValue = detailsAddressEt.getText().toString();

                Intent intent = new Intent();
                intent.putExtra("areaValue", areaValue);
                intent.putExtra("addressValue", addressValue);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.address_rel:
                // Location arrives asynchronously. When no area is known yet, this restarts
                // location and keeps the field as it is, so a later tap is needed to pick up the
                // result.
                if (TextUtils.isEmpty(areaString)) {
                    initLocationInfomation();
                } else {
                    areaEt.setText(areaString);
                }
                areaEt.setSelection(areaEt.getText().length());
                break;
        }
    }


    /**
     * Must run after mLocationClient is created, since the options are applied to that client;
     * initLocationInfomation calls it between registering the listener and starting the client.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setScanSpan(1000);//设置发起定位请求的间隔(ms)
        option.setIsNeedAddress(true);//设置是否需要地址信息
        option.setOpenGps(true);//设置是否使用gps
        option.setLocationNotify(true);//设置是否当gps有效时按照1S1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到
        option.setIsNeedLocationPoiList(true);//设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(false);//设置stop的时候是否忽略杀死定位SDK进程
        option.SetIgnoreCacheException(false);//设置是否忽略CRASH信息的收集
        option.setEnableSimulateGps(false);//设置是否需要GPS仿真结果
        mLocationClient.setLocOption(option);

    }


}
