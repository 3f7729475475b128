/*
 * Sends a password change to the server and reports the outcome through the caller's Handler. run
 * posts the stored token and both passwords, each encoded by StringUtil.encodeMD5, to
 * SET_PASSWORD_URL. The callback turns the reply into one Handler message: 4369 on success, 4370
 * on an empty, rejected or unparseable reply, and 4371 when the request itself fails. On success
 * the stored token and password are updated before 4369 is sent.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.PasswordResponseResult;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.pelralia.iotree.utils.StringUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class SetPassWordTask implements Runnable {

	private static final String TAG = SetPassWordTask.class.getSimpleName();

	private Handler handler;

	private String oldPwd;

	private String newPwd;

	private Context context;

	private PreferenceStorage ps;

	public SetPassWordTask(Context context, Handler handler, String oldPwd,
			String newPwd) {
		this.oldPwd = oldPwd;
		this.newPwd = newPwd;
		this.context = context;
		this.handler = handler;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		Map<String, String> map = new HashMap<String, String>();
		// A missing token is sent as an empty string rather than leaving the key out.
		map.put("token", !TextUtils.isEmpty(ps.getToken()) ? ps.getToken()
				: "");
		map.put("oldPwd", StringUtil.encodeMD5(oldPwd));
		map.put("newPwd", StringUtil.encodeMD5(newPwd));
		XutilsHttp.getInstance().post(HttpConstants.SET_PASSWORD_URL, map,
				new XutilsHttp.XCallBack() {

					@Override
					public void onResponse(String result) {
						if (TextUtils.isEmpty(result)) {
							handler.sendEmptyMessage(4370);
						} else {
							try {
								PasswordResponseResult comRepResult = new Gson()
										.fromJson(result,
												PasswordResponseResult.class);
								if (comRepResult.success) {
									if (ps == null) {
										ps = new PreferenceStorage(context);
									}
									// A success reply without a data object throws here, lands in
									// the catch and becomes 4370; an empty token keeps the one
									// already stored.
									if (!TextUtils
											.isEmpty(comRepResult.data.token)) {
										ps.setToken(comRepResult.data.token);
									}
									// The value stored is newPwd as passed in, not its encoded
									// form.
									ps.setPassword(newPwd);
									handler.sendEmptyMessage(4369);
								} else {
									// 调到登录界面重新登录，1
									if (comRepResult.errorCode == 1) {
										// errorCode 1 sends the login broadcast and returns, so
										// the caller's Handler gets no message in that case.
										BroadcastUtil
												.sendToLoginBroadcast(comRepResult.errorCode);
										return;
									}
									// errorCode + "" is never empty, so obj is always the code as
									// text; for example, errorCode 3 gives "3".
									handler.sendMessage(handler
											.obtainMessage(
													4370,
													!TextUtils
															.isEmpty(comRepResult.errorCode + "") ? comRepResult.errorCode
															+ ""
															: ""));
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4370);
							}
						}
					}

					@Override
					public void onFail(String msg) {
						handler.sendEmptyMessage(4371);
					}
				});
	}
}
