/*
 * Fetches the share list for one device, keyed by the macAddress given to the constructor, and
 * reports back to a Handler. A successful response is forwarded as raw JSON in message 4369 once
 * Gson confirms its success flag. An empty body, a parse error or a server error sends 4370, the
 * last carrying errorMsg or an empty string. A network failure sends 4371, and errorCode 1 sends a
 * login broadcast instead of any message.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.ShareList;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetShareListTask implements Runnable {
	
	private static final String TAG = "GetShareListTask";
	private Context context;
	private Handler handler;
	
	private String macAddress;
	
	private PreferenceStorage ps;
	
	public GetShareListTask(Handler handler, Context context, String macAddress){
		this.handler = handler;
		this.context = context;
		this.macAddress = macAddress;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getShareListTask();
	}
	
	private void getShareListTask(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
		params.put("macAddress", macAddress);
		
		XutilsHttp.getInstance().get(HttpConstants.SHARE_LIST, params, new XutilsHttp.XCallBack(){

			@Override
			public void onResponse(String result) {
				if (TextUtils.isEmpty(result)){
					handler.sendEmptyMessage(4370);
				}else{
					try {
						ShareList shareList = new Gson().fromJson(result, ShareList.class);
						if (shareList.success){
							handler.sendMessage(handler.obtainMessage(4369, result));
						}else{
							if (shareList.errorCode == 1){
						    	BroadcastUtil.sendToLoginBroadcast(shareList.errorCode);
						    	return;
							}else{
								// Only error codes other than 1 reach here; for example errorCode
								// 2 with no errorMsg sends 4370 with obj set to an empty string,
								// never null.
								handler.sendMessage(handler.obtainMessage(4370, !TextUtils.isEmpty(shareList.errorMsg) ? shareList.errorMsg : ""));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4370);
					}
				}
			}

			@Override
			public void onFail(String exception) {
				handler.sendEmptyMessage(4371);
			}
			
		});
	}

}
