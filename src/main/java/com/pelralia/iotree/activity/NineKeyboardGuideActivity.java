/*
 * Guide step of the add-device flow: while alive it is held in the application's device-action
 * list, added in onCreate and removed in onDestroy, and its next button opens AddDeviceActivity
 * with searchType "C3".
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;

/**
 * Show the guide interface of adding device 
 */
public class NineKeyboardGuideActivity extends BaseActivity{
		
	private static final String TAG = NineKeyboardGuideActivity.class.getSimpleName();

	private Button nineSecondNextBt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_nine_keyboard_guide);
		super.onCreate(savedInstanceState);
        // 将Activity动态添加到全局管理类中
        PuremateApplication.getInstance().addDeviceActionActivity(this);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	protected void initView() {
		super.initView();
		nineSecondNextBt = (Button) this.findViewById(R.id.nine_second_next_bt);
		topTitle.setText(getResources().getString(R.string.add_device));
	}
	
	@Override
	protected void setOnClickListener() {
		super.setOnClickListener();
		nineSecondNextBt.setOnClickListener(this);
	}

	/**
	 * back
	 */
	public void goBack(View view){
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Starting AddDeviceActivity does not finish this screen, so going back from there returns
		// here.
		case R.id.nine_second_next_bt:
			Intent intent = new Intent();
			intent.setClass(NineKeyboardGuideActivity.this, AddDeviceActivity.class);
			intent.putExtra("searchType", "C3");
            startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
   protected void onDestroy() {
		super.onDestroy();
       // activity已在管理器中，销毁时删除
       PuremateApplication.getInstance().removeDeviceActionActivity(this);
    }
}
