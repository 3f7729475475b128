/*
 * Fetches the progress records of one service, identified by the serviceId given to the
 * constructor, and reports back to a Handler with small message codes. The body is parsed into
 * ServiceProgressArray only to read success and errorCode, and on success the raw JSON goes out
 * unchanged as message 1 for the receiver to parse again. Message 2 covers an empty body, a parse
 * error or a server error, the last with errorMsg or an empty string as obj. Message 3 signals a
 * network failure, and errorCode 1 sends a login broadcast and no message.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.ServiceProgressArray;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetServiceProgressTask implements Runnable {
	
	private static final String TAG = "GetServiceProgressTask";
	private Context context;
	private Handler handler;
	private String serviceId;
	
	private PreferenceStorage ps;
	
	public GetServiceProgressTask(Handler handler, Context context, String serviceId){
		this.handler = handler;
		this.context = context;
		this.serviceId = serviceId;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getServiceProgressTask();
	}
	
	private void getServiceProgressTask(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
		// serviceId is passed through exactly as received from the constructor, null included.
		params.put("serviceId", serviceId);
		XutilsHttp.getInstance().get(HttpConstants.SERVICE_PROGRESS, params, new XutilsHttp.XCallBack(){

			@Override
			public void onResponse(String result) {
				if (TextUtils.isEmpty(result)){
					handler.sendEmptyMessage(2);
				}else{
					try {
						ServiceProgressArray array = new Gson().fromJson(result, ServiceProgressArray.class);
						if (array.success){
							handler.sendMessage(handler.obtainMessage(1, result));
						}else{
							if (array.errorCode == 1){	//需要重新登录
						    	BroadcastUtil.sendToLoginBroadcast(array.errorCode);
						    	return;
							}else{
								handler.sendMessage(handler.obtainMessage(2, !TextUtils.isEmpty(array.errorMsg) ? array.errorMsg : ""));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(2);
					}
				}
			}

			@Override
			public void onFail(String exception) {
				handler.sendEmptyMessage(3);
			}
			
		});
	}

}
