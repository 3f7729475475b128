/*
 * Requests the service list for the current language and token, caches any fault types it carries,
 * and reports the result to a Handler. On success it stores a non-empty faultTypeList in the
 * SystemDomain singleton before sending message 4370 with the raw JSON, so a receiver of 4370 can
 * already read the new fault types there. An empty body, a parse error or a server error sends
 * 4371, the last with errorMsg or an empty string as obj. A network failure sends 4372, and an
 * errorCode of 1 sends a login broadcast instead of any message.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.ServiceList;
import com.pelralia.iotree.domain.SystemDomain;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.pelralia.iotree.utils.LanguageUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetServiceListTask implements Runnable {

	private static final String TAG = "GetServiceListTask";
	
	private Handler handler;
	private Context context;

	private PreferenceStorage ps;
	
	public GetServiceListTask(Handler handler, Context context){
		this.handler = handler;
		this.context = context;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getServiceList();
	}
	
	private void getServiceList(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("language", LanguageUtil.getLanguage());
		params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
		
		XutilsHttp.getInstance().get(HttpConstants.GET_SERVICE_LIST, params, new XutilsHttp.XCallBack(){

			@Override
			public void onResponse(String result) {
				if (TextUtils.isEmpty(result)){
					handler.sendEmptyMessage(4371);
				}else{
					try {
						ServiceList serviceList = new Gson().fromJson(result, ServiceList.class);
						if (serviceList.success){
							
							// A null or empty list leaves whatever fault types SystemDomain
							// already holds. A response without data throws here and ends up in
							// the catch as 4371.
							if (serviceList.data.faultTypeList != null && serviceList.data.faultTypeList.size() != 0){
								SystemDomain.getInstance().setFaultTypeList(serviceList.data.faultTypeList);
							}
							
							handler.sendMessage(handler.obtainMessage(4370, TextUtils.isEmpty(result) ? "" : result));
						}else{
							if (serviceList.errorCode == 1){	//需要重新登录
						    	BroadcastUtil.sendToLoginBroadcast(serviceList.errorCode);
						    	return;
							}else{
								handler.sendMessage(handler.obtainMessage(4371, !TextUtils.isEmpty(serviceList.errorMsg) ? serviceList.errorMsg : ""));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4371);
					}
				}
			}

			@Override
			public void onFail(String exception) {
				handler.sendEmptyMessage(4372);
			}
			
		});
	}

}
