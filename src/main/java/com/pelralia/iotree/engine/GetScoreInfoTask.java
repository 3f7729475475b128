/*
 * Fetches score information for the stored login token and reports it to a Handler. The callback
 * parses the body with Gson only to check the success flag, then forwards the raw JSON string
 * unchanged as message 4373. An errorCode of 1 sends a login broadcast instead. An empty body, any
 * other error code, a parse error or a network failure sends no message, so the caller hears
 * nothing in those cases.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.ScoreInfo;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetScoreInfoTask implements Runnable {
	
	private static final String TAG = "GetScoreInfoTask";
	private Context context;
	private Handler handler;
	
	private PreferenceStorage ps;
	
	public GetScoreInfoTask(Handler handler, Context context){
		this.handler = handler;
		this.context = context;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getScoreInfoTask();
	}
	
	private void getScoreInfoTask(){
		Map<String, String> params = new HashMap<String, String>();
		// A missing or empty token is sent as an empty string rather than null.
		params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
		XutilsHttp.getInstance().get(HttpConstants.GET_SCORE_INFO_URL, params, new XutilsHttp.XCallBack(){

			@Override
			public void onResponse(String result) {
				if (!TextUtils.isEmpty(result)){
					try {
						ScoreInfo info = new Gson().fromJson(result, ScoreInfo.class);
						if (info.success){
							handler.sendMessage(handler.obtainMessage(4373, result));
						}else{
							if (info.errorCode == 1){	//需要重新登录
						    	BroadcastUtil.sendToLoginBroadcast(info.errorCode);
						    	return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(String exception) {
				
			}
			
		});
	}

}
