/*
 * Fetches the stored evaluation for a service with a GET request carrying the token and service
 * id. It reports to the handler with small codes: 1 carries the raw JSON on success, 2 marks a
 * failed or unusable reply, and 3 marks a transport failure. Error code 1 sends a login broadcast
 * instead of a message.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.EvaluateResult;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetEvaluateResultTask implements Runnable {

	private static final String TAG = GetEvaluateResultTask.class.getSimpleName();

	private Context context;
	private Handler handler;
	private PreferenceStorage ps;
	private String serviceId;

	public GetEvaluateResultTask(Handler handler, Context context, String serviceId) {
		this.handler = handler;
		this.context = context;
		this.serviceId = serviceId;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getEvaluateResultTask();

	}

	private void getEvaluateResultTask() {
		Map<String, String> values = new HashMap<String, String>();
		// A missing token is sent as an empty string.
		values.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
		values.put("serviceId", serviceId);
		XutilsHttp.getInstance().get(HttpConstants.SERVICE_GET_EVALUATE, values, new XutilsHttp.XCallBack() {

			public void onResponse(String result) {
				if(TextUtils.isEmpty(result)){
					// An empty body is treated like a server failure and gets code 2 with no obj.
					handler.sendEmptyMessage(2);
				}else{
					try {
						EvaluateResult r = new Gson().fromJson(result, EvaluateResult.class);
						if (r.success) {
							// The raw JSON string is sent, not the parsed EvaluateResult. The
							// receiver must parse it again; the parse here only checks success and
							// errorCode.
							handler.sendMessage(handler.obtainMessage(1, result));
						} else {
							// The session-expired case, error code 1, returns before any handler
							// message is sent.
							if (r.errorCode == 1) {
								BroadcastUtil.sendToLoginBroadcast(r.errorCode);
								return;
							}
							// Code 2 carries errorMsg, or "" when that is empty.
							handler.sendMessage(handler.obtainMessage(2, !TextUtils.isEmpty(r.errorMsg) ? r.errorMsg : ""));
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(2);
					}
				}
			}

			public void onFail(String error) {
				handler.sendEmptyMessage(3);
			}
		});
	}
}
