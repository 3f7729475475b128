/*
 * Tells the server to end the session for the stored token and reports to a Handler; unlike the
 * tasks built as (handler, context), this constructor takes the Context first. Success sends 4371
 * with the raw body. An empty body, a parse error or a server error sends 4370, with errorMsg or
 * an empty string when the server answered. A network failure sends 4369, and errorCode 1 sends a
 * login broadcast instead.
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

public class LogOutTask implements Runnable {
	
	private static final String TAG = "LogOutTask";
	
	private Context context;
	private Handler handler;
	
	private PreferenceStorage ps;
	
	public LogOutTask(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		Map<String, String> params = new HashMap<String, String>();
		// The token is read when run executes, not in the constructor.
		params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
		XutilsHttp.getInstance().get(HttpConstants.LOGOUT_URL, params, new XutilsHttp.XCallBack(){

			@Override
			public void onResponse(String result) {
				if (TextUtils.isEmpty(result)){
					handler.sendEmptyMessage(4370);
				}else{
					try {
						CommonHttpResponseResult response = new Gson().fromJson(result, CommonHttpResponseResult.class);
						if (response.success){
							handler.sendMessage(handler.obtainMessage(4371, result));
						}else{
							if (response.errorCode == 1){	//需要重新登录
						    	BroadcastUtil.sendToLoginBroadcast(response.errorCode);
						    	return;
							}else{
								handler.sendMessage(handler.obtainMessage(4370, !TextUtils.isEmpty(response.errorMsg) ? response.errorMsg : ""));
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
				handler.sendEmptyMessage(4369);
			}
			
		});
	}

}
