/*
 * Logs in through a POST request with the username and password held in PreferenceStorage, fixed
 * app identifiers and the installed version name. The response is read with org.json rather than
 * Gson. On success the phone from the data object is saved as the linked phone, and then the token
 * is sent to the Handler as message 4370. The task does not write the token to storage; it only
 * passes it on.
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

public class LoginTask implements Runnable {
	
	private static final String TAG = "LoginTask";
	private Handler handler;
	private Context context;
	private PreferenceStorage ps;
	
	public LoginTask(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", TextUtils.isEmpty(ps.getUsername()) ? "" : ps.getUsername());
		params.put("password", TextUtils.isEmpty(ps.getPassword()) ? "" : ps.getPassword());
		params.put("appType", "1");
		params.put("appVersion", AppUtils.getVersionName(context));
		params.put("appName","JM01");
		XutilsHttp.getInstance().post(HttpConstants.LOGIN_URL, params, new XutilsHttp.XCallBack(){

			@Override
			public void onResponse(String result) {
				if (TextUtils.isEmpty(result)){
					handler.sendEmptyMessage(4371);
				}else{
					try {
						JSONObject object = new JSONObject(result);
						// optBoolean yields false when success is missing, so such a body is
						// treated as a failed login.
						if (object.optBoolean("success")){
							// getJSONObject throws JSONException when data is absent, so nothing
							// is saved for such a body.
							JSONObject dataObject = object.getJSONObject("data");
							// optString returns an empty string for a missing key, so phone and
							// token fall back to "" rather than null.
							ps.setLinkedPhone(TextUtils.isEmpty(dataObject.optString("phone")) ? "" : dataObject.optString("phone"));
							handler.sendMessage(handler.obtainMessage(4370, 
									TextUtils.isEmpty(dataObject.optString("token")) ? "" : dataObject.optString("token")));
						}else{
							// As in OtherLoginTask, the failure carries errorCode as text. An
							// empty or unreadable response sends 4371 with no obj, and a network
							// failure sends 4374.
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
