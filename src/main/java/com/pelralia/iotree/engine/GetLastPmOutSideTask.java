/*
 * Fetches the latest outdoor PM reading for a device by MAC address. It only notifies the handler
 * on success, sending 4369 with the raw JSON when the tag is 1 or 2. Empty replies, rejections,
 * parse errors and transport failures send no handler message. A rejection with error code 1 sends
 * a login broadcast.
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

public class GetLastPmOutSideTask implements Runnable {

	private static final String TAG = GetLastPmOutSideTask.class.getSimpleName();
	private Context context;
	private PreferenceStorage ps;
	private Handler handler;
	private String macAddress;
	/**
	 * Only the values 1 and 2 lead to a handler message. Both send the same message.
	 */
	private int tag;
	
	public GetLastPmOutSideTask(Handler handler, Context context, String macAddress,int tag) {
		this.handler = handler;
		this.context = context;
		this.macAddress = macAddress;
		this.tag = tag;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getLastPmOutside();
	}

	private void getLastPmOutside() {
		Map<String, String> args = new HashMap<String, String>();
		// A missing token is sent as an empty string.
		args.put("token", TextUtils.isEmpty(ps.getToken())?"":ps.getToken());
		args.put("macAddress", macAddress);
		XutilsHttp.getInstance().get(HttpConstants.LAST_PM_OUTSIDE, args, new XutilsHttp.XCallBack() {

			@Override
			public void onResponse(String result) {
				// An empty body is dropped without any callback to the handler, so callers waiting
				// on a reply get nothing.
				if(!TextUtils.isEmpty(result)){
					try {
						CommonHttpResponseResult r = new Gson().fromJson(result, CommonHttpResponseResult.class);
						if (r.success) {
							switch (GetLastPmOutSideTask.this.tag) {
							case 1:
								// result is non-empty inside this branch, so obj is always the raw
								// JSON string.
								handler.sendMessage(handler.obtainMessage(4369,
										TextUtils.isEmpty(result) ? "" : result));
								break;
							case 2:
								handler.sendMessage(handler.obtainMessage(4369,
										TextUtils.isEmpty(result) ? "" : result));
								break;
							default:
								break;
							}
						} else {
							// Apart from error code 1, which sends the login broadcast, a rejected
							// reply is ignored.
							if (r.errorCode == 1) {
								BroadcastUtil.sendToLoginBroadcast(r.errorCode);
								return;
							}
						}
					} catch (Exception e) {
						// A parse failure is only printed and not reported to the handler.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(String error) {
			}
		});
	}

}
