/*
 * Reports a score share to the server and relays the outcome to the caller's Handler. run posts
 * only the stored token to SCORE_SHARE_URL. The callback sends 17476 on success and 26214 when the
 * request fails. It sends 21845 on an empty, rejected or unparseable reply, with errorMsg as obj
 * when the server rejects. errorCode 1 instead sends the login broadcast with no Handler message.
 * The tag only gates notification: 1 and 2 behave the same, and any other value sends the request
 * silently.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.CommonHttpResponseResult;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ShareScoreTask implements Runnable {

	private static final String TAG = ShareScoreTask.class.getSimpleName();

	private PreferenceStorage ps;

	private Handler handler;

	/**
	 * Only 1 and 2 lead to Handler messages; the tag does not change the request.
	 */
	private int tag;

	private Context context;

	public ShareScoreTask(Context context, Handler handler, int tag) {
		this.context = context;
		this.handler = handler;
		this.tag = tag;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		Map<String, String> map = new HashMap<String, String>();
		// An absent token is posted as an empty string.
		map.put("token", !TextUtils.isEmpty(ps.getToken()) ? ps.getToken()
				: "");
		XutilsHttp.getInstance().post(HttpConstants.SCORE_SHARE_URL, map,
				new XutilsHttp.XCallBack() {

					@Override
					public void onResponse(String result) {
						if (TextUtils.isEmpty(result)) {
							switch (tag) {
							case 1:
								handler.sendEmptyMessage(21845);
								break;
							case 2:
								handler.sendEmptyMessage(21845);
								break;
							default:
								break;
							}
						} else {
							try {
								CommonHttpResponseResult comRepResult = new Gson()
										.fromJson(result,
												CommonHttpResponseResult.class);
								if (comRepResult.success) {
									switch (tag) {
									case 1:
										handler.sendEmptyMessage(17476);
										break;
									case 2:
										handler.sendEmptyMessage(17476);
										break;
									default:
										break;
									}
								} else {
									// 调到登录界面重新登录，1
									if (comRepResult.errorCode == 1) {
										BroadcastUtil
												.sendToLoginBroadcast(comRepResult.errorCode);
										return;
									}
									switch (tag) {
									case 1:
										// obj is errorMsg or an empty string, never null.
										handler.sendMessage(handler
												.obtainMessage(
														21845,
														!TextUtils
																.isEmpty(comRepResult.errorMsg) ? comRepResult.errorMsg
																: ""));
										break;
									case 2:
										handler.sendMessage(handler
												.obtainMessage(
														21845,
														!TextUtils
																.isEmpty(comRepResult.errorMsg) ? comRepResult.errorMsg
																: ""));
										break;

									default:
										break;
									}
								}
							} catch (Exception e) {
								// Exceptions from parsing or field access become 21845 with no
								// obj, the same as an empty reply.
								e.printStackTrace();
								switch (tag) {
								case 1:
									handler.sendEmptyMessage(21845);
									break;
								case 2:
									handler.sendEmptyMessage(21845);
									break;
								default:
									break;
								}
							}
						}
					}

					@Override
					public void onFail(String msg) {
						// A transport failure uses its own code, 26214, so receivers can tell it
						// apart from a server rejection.
						switch (tag) {
						case 1:
							handler.sendEmptyMessage(26214);
							break;
						case 2:
							handler.sendEmptyMessage(26214);
							break;
						default:
							break;
						}
					}
				});
	}
}
