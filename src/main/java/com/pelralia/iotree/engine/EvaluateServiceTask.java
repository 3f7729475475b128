/*
 * Posts a user's evaluation of a service to the server and turns the outcome into handler
 * messages. Message 4386 means the evaluation was accepted. 4387 covers an empty reply, a rejected
 * request or an unparsable reply. 4388 means the request itself failed. A rejection with error
 * code 1 sends a login broadcast instead of any handler message.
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

public class EvaluateServiceTask implements Runnable {
	private static final String TAG = EvaluateServiceTask.class.getSimpleName();
	private Context context;
	private Handler handler;
	private String serviceId;
	private PreferenceStorage ps;
	private int score;
	private String content;

	public EvaluateServiceTask(Context context, Handler handler, String serviceId, String content, int score) {
		this.serviceId = serviceId;
		this.context = context;
		this.content = content;
		this.score = score;
		this.handler = handler;
		ps = new PreferenceStorage(context);
	}

	public void run() {
		Map<String, String> values = new HashMap<String, String>();
		// A missing token is sent as an empty string rather than being left out of the form.
		values.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
		values.put("serviceId", serviceId);
		values.put("content", content);
		// The int score is sent as its decimal text, for example 5 becomes "5".
		values.put("score", score + "");
		XutilsHttp.getInstance().post(HttpConstants.SERVICE_EVALUATE, values, new XutilsHttp.XCallBack() {

			public void onResponse(String result) {
				// An empty reply body is reported as 4387 with no obj, the same code used for a
				// rejected request.
				if(TextUtils.isEmpty(result)){
					handler.sendEmptyMessage(4387);
				}else{
					try {
						CommonHttpResponseResult r = new Gson().fromJson(result, CommonHttpResponseResult.class);
						if (r.success) {
							handler.sendEmptyMessage(4386);
						} else {
							// Error code 1 triggers the login broadcast and returns early, so the
							// handler gets nothing for that case.
							if (r.errorCode == 1) {
								BroadcastUtil.sendToLoginBroadcast(r.errorCode);
								return;
							}
							// Any other rejection sends 4387 with errorMsg as obj, or "" when
							// errorMsg is null or empty.
							handler.sendMessage(handler.obtainMessage(4387, !TextUtils.isEmpty(r.errorMsg) ? r.errorMsg : ""));
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4387);
					}
				}
			}

			// Transport failure uses its own code, 4388, so callers can tell it apart from a
			// server rejection.
			public void onFail(String error) {
				handler.sendEmptyMessage(4388);
			}
		});
	}

}
