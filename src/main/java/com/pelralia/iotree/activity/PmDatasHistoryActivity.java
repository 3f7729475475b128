/*
 * Shows PM history on three swipeable pages (hours, days, months) in a ViewPager, with three tab
 * areas kept in step with the pager. Tab clicks and page swipes both go through the select
 * methods, which move the pager and restyle the tab labels. While the activity is resumed, a
 * receiver listens for a return-to-login broadcast. An errorCode of 1 logs the user out: it stops
 * push, resets the application's login flags, clears stored credentials, opens LoginActivity and
 * closes every registered common activity. The activity adds itself to the application's common
 * activity list on create and removes itself on destroy.
 */
package com.pelralia.iotree.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.pelralia.iotree.R;
import com.pelralia.iotree.adapter.MyFragmentPagerAdapter;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.fragment.PMDaysFragment;
import com.pelralia.iotree.fragment.PMHoursFragment;
import com.pelralia.iotree.fragment.PMMonthsFragment;
import com.pelralia.iotree.storage.PreferenceStorage;

import java.util.ArrayList;

public class PmDatasHistoryActivity extends FragmentActivity implements View.OnClickListener{

	private static final String TAG = PmDatasHistoryActivity.class.getSimpleName();
	private TextView topTitle,hourTv,dayTv,monthTv;
	private RelativeLayout hourRel,dayRel,monthRel;
    public Device device;
	
    private ViewPager mViewPager;
    private PMDaysFragment mPMDaysFragment;
    private PMHoursFragment mPMHoursFragment;
    private PMMonthsFragment mPMMonthsFragment;
	/**
	 * The order of this list fixes the page indices: 0 is hours, 1 is days and 2 is months.
	 * onPageSelected and the setCurrentItem calls in the select methods both rely on that order.
	 */
	private ArrayList<Fragment> fragmentList;
	/**
	 * Created in onCreate after initView. checkPsNull rebuilds it if it is null before
	 * toLoginAction uses it.
	 */
	private PreferenceStorage ps;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach it only while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mReceiver = new BaseReceiver();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pm_history);
		
		// Must run before setDefault and setOnClickListener, because both use the views and pager
		// that initView looks up.
		initView();
		setDefault();
		setOnClickListener();	
		
		PuremateApplication.getInstance().addCommonActivity(this);
		
		ps = new PreferenceStorage(this);
		
	}

	private void initView() {
		Intent mIntent = getIntent();
		if(mIntent!=null){
			// If the extra is missing or empty, device stays null. It also stays null if
			// DeviceHolder has no device for that mac.
			if(!TextUtils.isEmpty(mIntent.getStringExtra("macString"))){
				String mac = mIntent.getStringExtra("macString");
				device = DeviceHolder.getInstance().getDevice(mac);
			}
		}
		
		topTitle = (TextView)findViewById(R.id.top_title);
		hourTv = (TextView)findViewById(R.id.hour_tv);
		dayTv = (TextView)findViewById(R.id.day_tv);
		monthTv = (TextView)findViewById(R.id.month_tv);
		hourRel = (RelativeLayout)findViewById(R.id.hour_rel);
		dayRel = (RelativeLayout)findViewById(R.id.day_rel);
		monthRel = (RelativeLayout)findViewById(R.id.month_rel);
		
		mViewPager = (ViewPager)findViewById(R.id.pm_history_vp);
		mPMHoursFragment = new PMHoursFragment();
		mPMDaysFragment = new PMDaysFragment();
		mPMMonthsFragment = new PMMonthsFragment();
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(mPMHoursFragment);
		fragmentList.add(mPMDaysFragment);
		fragmentList.add(mPMMonthsFragment);
		
		mViewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentList));
	}

	private void setDefault() {
		topTitle.setText(getResources().getString(R.string.pm_history));
	}

	private void setOnClickListener() {
		hourRel.setOnClickListener(this);
		dayRel.setOnClickListener(this);
		monthRel.setOnClickListener(this);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {

				// Turns the page index into tab styling. The select methods also call
				// setCurrentItem with the index that is already showing.
				switch (position) {
				case 0:
					selectHourArea();
					break;
				case 1:
					selectDayArea();
					break;
				case 2:
					selectMonthArea();
					break;
				default:
					break;
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume, including a return from another screen, resets the pager to the hours
		// page.
		selectHourArea();
		
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);  
        filter.addAction("com.pelralia.iotree.ACTION_NOTICE_UI_RETURN_LOGIN_MESSAGE");
        // The filter takes two actions, but onReceive only acts on the login-return one. A
        // media-mounted broadcast reaches the receiver and is ignored.
        registerReceiver(mReceiver, filter); 
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume. Unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay balanced.
		unregisterReceiver(mReceiver);
	}

	/**
	 * The View parameter gives this the signature a layout onClick attribute needs.
	 */
	public void goBack(View v){
		finish();
	}

	@Override
	public void onClick(View v) {
		
		// No default case, so clicks from any other view do nothing.
		switch (v.getId()) {
		case R.id.hour_rel:
			selectHourArea();
			break;
		case R.id.day_rel:
			selectDayArea();
			break;
		case R.id.month_rel:
			selectMonthArea();
			break;
		}
	}

	/**
	 * Each select method makes one label white on the rounded background and sets the other two to
	 * small_black with no background.
	 */
	private void selectHourArea(){
		mViewPager.setCurrentItem(0);
		hourTv.setTextColor(getResources().getColor(R.color.white));
		dayTv.setTextColor(getResources().getColor(R.color.small_black));
		monthTv.setTextColor(getResources().getColor(R.color.small_black));
		hourTv.setBackgroundResource(R.drawable.selector_btn_cicle_rectangle);
		dayTv.setBackground(null);
		monthTv.setBackground(null);
	}
	
	private void selectDayArea(){
		mViewPager.setCurrentItem(1);
		hourTv.setTextColor(getResources().getColor(R.color.small_black));
		dayTv.setTextColor(getResources().getColor(R.color.white));
		monthTv.setTextColor(getResources().getColor(R.color.small_black));
		hourTv.setBackground(null);
		dayTv.setBackgroundResource(R.drawable.selector_btn_cicle_rectangle);
		monthTv.setBackground(null);
	}
	
	private void selectMonthArea(){
		mViewPager.setCurrentItem(2);
		hourTv.setTextColor(getResources().getColor(R.color.small_black));
		dayTv.setTextColor(getResources().getColor(R.color.small_black));
		monthTv.setTextColor(getResources().getColor(R.color.white));
		hourTv.setBackground(null);
		dayTv.setBackground(null);
		monthTv.setBackgroundResource(R.drawable.selector_btn_cicle_rectangle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PuremateApplication.getInstance().removeCommonActivity(this);
	}

	private void checkPsNull(){
		if(ps==null){
			ps = new PreferenceStorage(this);
		}
	}
	
	private void toLoginAction(){
		// Push is stopped only if it is still running.
		if(!JPushInterface.isPushStopped(getApplicationContext())){
			JPushInterface.stopPush(getApplicationContext());
		}
		
		PuremateApplication.getInstance().setFirstBind(true);
		PuremateApplication.getInstance().setAlreadyLogin(false);
		checkPsNull();
		// The username is cleared only for the other-login case, but the password is always
		// cleared below.
		if(ps.getOtherLogin()){
			ps.setUsername(null);
		}
		ps.setPassword(null);//clear the password
		Intent mIntent = new Intent(this,LoginActivity.class);
		// Passes false for the close-activity extra to the login screen.
		mIntent.putExtra("com.pelralia.iotree.activity.LoginActivity.CLOSE_ACTIVITY", false);
		startActivity(mIntent);
		// Runs after startActivity, so the login screen is already launched before the list, which
		// includes this activity, is closed.
		PuremateApplication.getInstance().removeAllCommonActivity();
	}
	
    private class BaseReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  

        	String action = intent.getAction();
        	// The action always comes from the registered filter, so it is not null here.
        	if(action.equals("com.pelralia.iotree.ACTION_NOTICE_UI_RETURN_LOGIN_MESSAGE")){
        		int errorCode = intent.getIntExtra("errorCode", 0);
        		// Only errorCode 1 logs out. A missing extra defaults to 0 and is ignored.
        		if(errorCode==1){
    				toLoginAction();
        		}
        	}
        	
        }  
    }  
    
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			default:
				break;
			}
		}
	};
	
	
}
