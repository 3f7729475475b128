/*
 * Shows one step of the add-device guide, whose next button opens AddDeviceActivity with
 * searchType "C6".
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;

public class FiveKeyboardGuideActivity extends BaseActivity {
	
	private static final String TAG = "FiveKeyboardGuideActivity";
	
	private Button fiveSecondNextBt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_five_keyboard_guide);
		super.onCreate(savedInstanceState);
		// The activity joins PuremateApplication's device-action list here and leaves it in
		// onDestroy, so it stays in that list only while it is alive.
		PuremateApplication.getInstance().addDeviceActionActivity(this);
	}
	
	@Override
	protected void initView() {
		super.initView();
		fiveSecondNextBt = (Button) findViewById(R.id.five_second_next_bt);
		topTitle.setText(getResources().getString(R.string.add_device));
	}
	
	@Override
	protected void setOnClickListener() {
		super.setOnClickListener();
		fiveSecondNextBt.setOnClickListener(this);
	}
	
	public void goBack(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.five_second_next_bt:
			Intent intent = new Intent();
			intent.setClass(FiveKeyboardGuideActivity.this, AddDeviceActivity.class);
			// The search type travels as a plain string extra under the key "searchType".
			intent.putExtra("searchType", "C6");
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PuremateApplication.getInstance().removeDeviceActionActivity(this);
	}
}
