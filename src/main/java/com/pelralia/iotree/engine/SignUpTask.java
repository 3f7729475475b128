/*
 * Registers an account by email and reports the outcome to the caller's Handler. run posts the
 * username, the password encoded by StringUtil.encodeMD5 and the fixed appName JM01 to
 * EMAIL_REGISTER_URL, without a token. The callback sends 4370 on success after saving the
 * credentials, 4371 on an empty, rejected or unparseable reply, and 4375 when the request fails.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.CommonHttpResponseResult;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.StringUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/*
 * 发送注册到服务器
 */
public class SignUpTask implements Runnable {

	private static final String TAG = SignUpTask.class.getSimpleName();

	private Handler handler;

	private String userString;

	private String passString;

	private String verificationCodeString;

	private Context context;

	private PreferenceStorage ps;

	public SignUpTask(String userString, String passString, Handler handler,
			Context context) {
		this.userString = userString;
		this.passString = passString;
		this.handler = handler;
		this.context = context;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", userString);
		map.put("password", StringUtil.encodeMD5(passString));
		map.put("appName", "JM01");
		XutilsHttp.getInstance().post(HttpConstants.EMAIL_REGISTER_URL, map,
				new XutilsHttp.XCallBack() {

					@Override
					public void onResponse(String result) {
						if (TextUtils.isEmpty(result)) {
							handler.sendEmptyMessage(4371);
						} else {
							try {
								CommonHttpResponseResult comRepResult = new Gson()
										.fromJson(result,
												CommonHttpResponseResult.class);
								if (comRepResult.success) {
									if (ps == null) {
										ps = new PreferenceStorage(context);
									}
									// On success the username and the password as passed in are
									// stored and otherLogin is cleared before 4370 is sent, so
									// receivers can read them back from PreferenceStorage.
									ps.setUsername(userString);
									ps.setPassword(passString);
									ps.setOtherLogin(false);
									handler.sendEmptyMessage(4370);
								} else {
									// Unlike the other tasks there is no errorCode 1 login
									// redirect here; obj is the code as text, so 2 becomes "2",
									// because errorCode + "" is never empty.
									handler.sendMessage(handler
											.obtainMessage(
													4371,
													!TextUtils
															.isEmpty(comRepResult.errorCode
																	+ "") ? comRepResult.errorCode
															+ ""
															: ""));
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4371);
							}
						}
					}

					@Override
					public void onFail(String msg) {
						handler.sendEmptyMessage(4375);
					}
				});
	}
}
