/*
 * Asks the server for the latest app version, sending a fixed appType and appName and no token. It
 * reports to a Handler through one of two sets of message codes, picked by tag. With tag 1,
 * success is 4372, an empty body, parse error or server error is 4373, and a network failure is
 * 4369. With tag 2 these are 4369, 4370 and 4371. Success and server-error messages carry the raw
 * JSON or errorMsg as obj, and any other tag sends nothing.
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

/**
 * 从服务器，获取App的版本号
 *
 */
public class GetVersionTask implements Runnable {
	
	private static final String TAG = "GetVersionTask";
	private Context context;
	private Handler handler;
	private int tag; //1、2：选择回传给handler的消息
	
	private PreferenceStorage ps;
	
	public GetVersionTask(Handler handler, Context context, int tag){
		this.handler = handler;
		this.context = context;
		this.tag = tag;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getVersion();
	}
	
	private void getVersion(){
		Map<String, String> params = new HashMap<String, String>();
		// appType and appName are the same fixed values that LoginTask and OtherLoginTask send.
		params.put("appType", "1");
		params.put("appName","JM01");
		XutilsHttp.getInstance().get(HttpConstants.VERSION_UPDATE, params, new XutilsHttp.XCallBack(){

			@Override
			public void onResponse(String result) {
				if (TextUtils.isEmpty(result)){
					switch (tag) {
						case 1:
							handler.sendEmptyMessage(4373);
							break;
						case 2:
							handler.sendEmptyMessage(4370);
							break;
						default:
							break;
					}
				}else{
					try {
						// Only the shared success, errorCode and errorMsg fields are read here;
						// the version data stays in the raw JSON handed on.
						CommonHttpResponseResult response = new Gson().fromJson(result, CommonHttpResponseResult.class);
						if (response.success){
							switch (tag) {
								case 1:
									handler.sendMessage(handler.obtainMessage(4372, TextUtils.isEmpty(result) ? "" : result));
									break;
								case 2:
									handler.sendMessage(handler.obtainMessage(4369, TextUtils.isEmpty(result) ? "" : result));
									break;
								default:
									break;
							}
						}else{
							if (response.errorCode == 1){	//需要重新登录
						    	BroadcastUtil.sendToLoginBroadcast(response.errorCode);
						    	return;
							}else{
								switch (tag) {
									case 1:
										handler.sendMessage(handler.obtainMessage(4373, !TextUtils.isEmpty(response.errorMsg) ? response.errorMsg : ""));
										break;
									case 2:
										handler.sendMessage(handler.obtainMessage(4370, !TextUtils.isEmpty(response.errorMsg) ? response.errorMsg : ""));
										break;
									default:
										break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						switch (tag) {
							case 1:
								handler.sendEmptyMessage(4373);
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
			public void onFail(String exception) {
				switch (tag) {
					case 1:
						// With tag 1 a network failure uses 4369, which under tag 2 means success,
						// so a receiving handler has to know which tag it asked for.
						handler.sendEmptyMessage(4369);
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
