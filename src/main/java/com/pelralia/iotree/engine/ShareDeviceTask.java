/*
 * Posts a device share to the server and reports the result to the caller's Handler. The
 * constructor captures the device mac, the target user, an optional message id and a tag. run
 * sends the stored token, mac, target username and current language to SHARE_DEVICE, and adds
 * messageId only when tag is 2. The callback sends 4369 on success, 4370 with the server's
 * errorMsg on rejection, 4370 on an empty or unparseable reply, and 4371 when the request fails.
 * Tags 1 and 2 get the same messages; any other tag still sends the request but never messages the
 * Handler.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.CommonHttpResponseResult;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.pelralia.iotree.utils.LanguageUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 发送分享到服务器
 */
public class ShareDeviceTask implements Runnable {

	private static final String TAG = ShareDeviceTask.class.getSimpleName();

	private PreferenceStorage ps;

	private Handler handler;

	/**
	 * Selects the request shape and whether the Handler is notified; only 1 and 2 are acted on.
	 */
	private int tag;

	private String macAddress;

	private String targetUsername;

	private String messageId;

	private Context context;

	public ShareDeviceTask(Context context, Handler handler, String macAddress,
			String targetUsername, String messageId, int tag) {
		this.targetUsername = targetUsername;
		this.macAddress = macAddress;
		this.messageId = messageId;
		this.tag = tag;
		this.context = context;
		this.handler = handler;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", !TextUtils.isEmpty(ps.getToken()) ? ps.getToken()
				: "");
		map.put("macAddress", macAddress);
		map.put("targetUsername", targetUsername);
		map.put("language", LanguageUtil.getLanguage());
		// With tag 1 no messageId key is sent at all, so the server sees it as absent rather than
		// empty.
		switch (tag) {
		case 1:
			break;
		case 2:
			map.put("messageId", messageId);
			break;

		default:
			break;
		}
		XutilsHttp.getInstance().post(HttpConstants.SHARE_DEVICE, map,
				new XutilsHttp.XCallBack() {

					@Override
					public void onResponse(String result) {
						if (TextUtils.isEmpty(result)) {
							switch (tag) {
							case 1:
								handler.sendEmptyMessage(4370);
								break;
							case 2:
								handler.sendEmptyMessage(4370);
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
										handler.sendEmptyMessage(4369);
										break;
									case 2:
										handler.sendEmptyMessage(4369);
										break;
									default:
										break;
									}
								} else {
									// 调到登录界面重新登录，1
									if (comRepResult.errorCode == 1) {
										// errorCode 1 sends the login broadcast and returns with
										// no Handler message.
										BroadcastUtil
												.sendToLoginBroadcast(comRepResult.errorCode);
										return;
									}
									switch (tag) {
									case 1:
										// obj carries errorMsg, or an empty string when the server
										// sent none, so it is never null.
										handler.sendMessage(handler
												.obtainMessage(
														4370,
														!TextUtils
																.isEmpty(comRepResult.errorMsg) ? comRepResult.errorMsg
																: ""));
										break;
									case 2:
										handler.sendMessage(handler
												.obtainMessage(
														4370,
														!TextUtils
																.isEmpty(comRepResult.errorMsg) ? comRepResult.errorMsg
																: ""));
										break;

									default:
										break;
									}
								}
							} catch (Exception e) {
								// Any parse or field-access failure is reported like an empty
								// reply, with no obj.
								e.printStackTrace();
								switch (tag) {
								case 1:
									handler.sendEmptyMessage(4370);
									break;
								case 2:
									handler.sendEmptyMessage(4370);
									break;
								default:
									break;
								}
							}
						}
					}

					@Override
					public void onFail(String msg) {
						switch (tag) {
						case 1:
							handler.sendEmptyMessage(4371);
							break;
						case 2:
							handler.sendEmptyMessage(4371);
							break;
						default:
							break;
						}
					}
				});
	}
}
