/*
 * Posts a sign-in score request with the stored token to SCORE_SIGN_URL and reports back through
 * the Handler. It sends 4375 on success, 4376 on an empty, rejected or unparseable reply, and 4377
 * when the request fails; errorCode 1 sends a login broadcast with no message.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.SignScore;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class SignScoreTask implements Runnable {

	private static final String TAG = SignScoreTask.class.getSimpleName();

	private Handler handler;

	private Context context;

	private PreferenceStorage ps;

	public SignScoreTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", !TextUtils.isEmpty(ps.getToken()) ? ps.getToken()
				: "");
		XutilsHttp.getInstance().post(HttpConstants.SCORE_SIGN_URL, map,
				new XutilsHttp.XCallBack() {

					@Override
					public void onResponse(String result) {
						if (TextUtils.isEmpty(result)) {
							handler.sendEmptyMessage(4376);
						} else {
							try {
								SignScore sign = new Gson().fromJson(result,
										SignScore.class);
								if (sign.success) {
									// result is already known to be non-empty here, so obj is
									// always the full raw JSON reply and the receiver reads the
									// sign details from it itself.
									handler.sendMessage(handler
											.obtainMessage(
													4375,
													!TextUtils.isEmpty(result) ? result
															: ""));
								} else {
									// 调到登录界面重新登录，1
									if (sign.errorCode == 1) {
										BroadcastUtil
												.sendToLoginBroadcast(sign.errorCode);
										return;
									}
									// On rejection obj is errorMsg or an empty string.
									handler.sendMessage(handler
											.obtainMessage(
													4376,
													!TextUtils
															.isEmpty(sign.errorMsg) ? sign.errorMsg
															: ""));
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4376);
							}
						}
					}

					@Override
					public void onFail(String msg) {
						// A transport failure has its own code, distinct from the 4376 used for
						// bad replies.
						handler.sendEmptyMessage(4377);
					}
				});
	}
}
