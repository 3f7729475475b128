/*
 * Logs in through an external account by posting the uid and type given to the constructor,
 * together with the stored password, fixed app identifiers and the installed version name.
 * Response handling matches LoginTask: org.json reads the body, and a success stores data.phone as
 * the linked phone before handing data.token to the Handler as message 4370.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherLoginTask implements Runnable {
	
	private static final String TAG = "OtherLoginTask";
	
	private String userId;
	private String type;
	private Handler handler;
	private Context context;
	
	private PreferenceStorage ps;
	
	public OtherLoginTask(Context context, Handler handler, String userId, String type){
		this.handler = handler;
		this.context = context;
		this.userId = userId;
		this.type = type;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		Map<String, String> params = new HashMap<String, String>();
		// uid and type are added exactly as passed, without the empty-string fallback used for the
		// password, so a null argument is stored as null.
		params.put("uid", userId);
		params.put("type", type);
		params.put("password", TextUtils.isEmpty(ps.getPassword()) ? "" : ps.getPassword());
		params.put("appType", "1");
		params.put("appVersion", AppUtils.getVersionName(context));
		params.put("appName","JM01");
		XutilsHttp.getInstance().post(HttpConstants.OTHER_LOGIN_URL, params, new XutilsHttp.XCallBack(){

			@Override
			public void onResponse(String result) {
				if (TextUtils.isEmpty(result)){
					handler.sendEmptyMessage(4371);
				}else{
					try {
						JSONObject object = new JSONObject(result);
						// A body that lacks success counts as a failure, because optBoolean
						// returns false for a missing key.
						if (object.optBoolean("success")){
							// If data is missing, getJSONObject throws and the catch below sends
							// 4371 before anything is saved.
							JSONObject dataObject = object.getJSONObject("data");
							ps.setLinkedPhone(TextUtils.isEmpty(dataObject.optString("phone")) ? "" : dataObject.optString("phone"));
							handler.sendMessage(handler.obtainMessage(4370, 
									TextUtils.isEmpty(dataObject.optString("token")) ? "" : dataObject.optString("token")));
						}else{
							// As in LoginTask, the failure carries errorCode as text. An
							// empty or unreadable response gives 4371 with no obj, and a network
							// failure gives 4374.
							handler.sendMessage(handler.obtainMessage(4371, 
									TextUtils.isEmpty(object.optString("errorCode")) ? "" : object.optString("errorCode")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4371);
					}
				}
			}

			@Override
			public void onFail(String exception) {
				handler.sendEmptyMessage(4374);
			}
			
		});
	}

}
