/*
 * Relays a push notification tap: on each resume or new intent, it reads the pushTag and msgId
 * extras, forwards them to NewsCenterActivity or LoginActivity, and finishes itself. The target is
 * chosen from the application's live activity count and its isLogin flag.
 */
package com.pelralia.iotree.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelralia.iotree.application.PuremateApplication;

/**
 * 推送消息的跳转中转页
 *
 */
public class MessageReciverActivity extends Activity {

	private PuremateApplication instance;
	/**
	 * 主/被动,是来自推送消息
	 */
	private boolean pushTag;

	/**
	 * 消息id
	 */
	private String msgId;

	private static final String TAG = "MessageReciverActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		setIntentFromPush();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so setIntentFromPush reads the new notification's extras
		// rather than the ones it was launched with.
		setIntent(intent);

		setIntentFromPush();
	}

	/**
	 * 根据消息设定跳转
	 */
	private void setIntentFromPush() {
		Intent intent = getIntent();
		if (intent != null) {
			pushTag = intent.getBooleanExtra("pushTag", false);
			msgId = intent.getStringExtra("msgId");
		}
		instance = PuremateApplication.getInstance();
		Intent newIntent = new Intent();
		// Example: 3 live activities and isLogin false open NewsCenterActivity; a count of 1, or
		// isLogin true, opens LoginActivity instead.
		if (instance.getExistActivityCount() > 1 && !instance.isLogin()) {
			// 已经启动过此APP,且未启动Login，则跳转消息中心
			newIntent.setClass(MessageReciverActivity.this, NewsCenterActivity.class);
			newIntent.putExtra("pushTag", pushTag);
			newIntent.putExtra("msgId", msgId);
		} else {
			// 未登录或者未启动此APP,则跳转login
			newIntent.setClass(MessageReciverActivity.this, LoginActivity.class);
			// CLOSE_ACTIVITY is passed as false on the login route.
			newIntent.putExtra(LoginActivity.CLOSE_ACTIVITY, false);
			newIntent.putExtra("pushTag", pushTag);
			newIntent.putExtra("msgId", msgId);
		}
		startActivity(newIntent);
		finish();
	}

}
