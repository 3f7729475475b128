/*
 * Fetches one evaluation for the "serviceId" extra and displays it. setDefault starts
 * GetEvaluateResultTask on a new thread with mHandler and shows a progress HUD. The task's
 * messages come back to mHandler, which hides the HUD and then either parses the JSON string into
 * the rating, time and content views or shows a toast.
 */
package com.pelralia.iotree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.domain.EvaluateResult;
import com.pelralia.iotree.engine.GetEvaluateResultTask;
import com.pelralia.iotree.utils.T;
import com.google.gson.Gson;

public class ExamimeEvaluateActivity extends BaseActivity {
	
	private static final String TAG = "ExamimeEvaluateActivity";
	
	private TextView evaluateTv, evaluateTimeTv;
	private RatingBar rbScore;
	
	/**
	 * These are the codes mHandler switches on; for success and failure it reads obj as a String,
	 * and for the network error it ignores obj.
	 */
	public static final int MSG_GET_EVALUATE_SUCCESS = 1;
	public static final int MSG_GET_EVALUATE_FAILED = 2;
	public static final int MSG_GET_EVALUATE_NET_ERROR = 3;
	
	private String serviceId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_examime_evaluate);
		super.onCreate(savedInstanceState);
		setDefault();
	}
	
	@Override
	protected void initView() {
		super.initView();
		evaluateTv = (TextView) findViewById(R.id.evaluate_tv);
		evaluateTimeTv = (TextView) findViewById(R.id.evaluate_time_tv);
		rbScore = (RatingBar) findViewById(R.id.rb_score);
	}
	
	@Override
	protected void setOnClickListener() {
		super.setOnClickListener();
	}
	
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case MSG_GET_EVALUATE_SUCCESS:
				dismissKProgressHUD();
				// obj is cast to String, so it must hold a String or null; an empty result leaves
				// the views untouched.
				if(!TextUtils.isEmpty((String) msg.obj)) {
					updateUI((String) msg.obj);
				}
				break;
			case MSG_GET_EVALUATE_FAILED:
				dismissKProgressHUD();
				if(!TextUtils.isEmpty((String) msg.obj)) {
					T.showShort(ExamimeEvaluateActivity.this, (String) msg.obj);
				}
				break;
			case MSG_GET_EVALUATE_NET_ERROR:
				dismissKProgressHUD();
				T.showShort(ExamimeEvaluateActivity.this, 
						getResources().getString(R.string.net_error));
				break;
			}
		}
	};
	
	private void setDefault() {
		topTitle.setText(getResources().getString(R.string.evaluate_detail));
		Intent intent = getIntent();
		if(intent != null) {
			serviceId = intent.getStringExtra("serviceId");
			// Without a serviceId no request is made and no HUD is shown, so the screen stays
			// blank.
			if(!TextUtils.isEmpty(serviceId)) {
				getEvaluateResult(serviceId);
			}
		}
	}
	
	public void goBack(View view) {
		finish();
	}
	
	private void getEvaluateResult(String serviceId) {
		GetEvaluateResultTask mTask = new GetEvaluateResultTask(
				mHandler, ExamimeEvaluateActivity.this, serviceId);
		new Thread(mTask).start();
		showKProgressHUDDialog();
	}
	
	private void updateUI(String evaluateResult) {
		try {
			// Gson maps the JSON onto EvaluateResult and score becomes the star rating. Malformed
			// JSON or a missing data object throws; the exception is only printed and the views
			// keep their earlier contents.
			EvaluateResult result = new Gson().fromJson(evaluateResult, EvaluateResult.class);
			rbScore.setRating(result.data.score);
			evaluateTimeTv.setText(!TextUtils.isEmpty(result.data.evaluateTime) ? 
					result.data.evaluateTime : "");
			evaluateTv.setText(!TextUtils.isEmpty(result.data.content) ? 
					result.data.content : "");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
