/*
 * Asks the server to start password recovery by email for a username, in the app's current
 * language. On success it stores the username and clears the saved password. A rejection, an empty
 * reply or an unparsable reply all become message 4373. A failed request becomes 4374.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.CommonHttpResponseResult;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.LanguageUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ForgetPassWordTask implements Runnable {

	private static final String TAG = ForgetPassWordTask.class.getSimpleName();
	private Context context;
	private String userString, passString, verificationCodeString;
	private Handler handler;
	private PreferenceStorage ps;

	public ForgetPassWordTask(String userString, Handler handler, Context context) {
		this.userString = userString;
		this.handler = handler;
		this.context = context;
		ps = new PreferenceStorage(context);
	}

	public void run() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("username", userString);
		values.put("language", LanguageUtil.getLanguage());
		XutilsHttp.getInstance().post(HttpConstants.EMAIL_FIND_PASSWORD_URL, values, new XutilsHttp.XCallBack() {

			public void onResponse(String result) {
				if (TextUtils.isEmpty(result)) {
					handler.sendEmptyMessage(4373);
				} else {
					try {
						CommonHttpResponseResult r = new Gson().fromJson(result, CommonHttpResponseResult.class);
						if (r.success) {
							// ps is already created in the constructor. This check only rebuilds
							// it if it was set to null in the meantime.
							if (ps == null)
								ps = new PreferenceStorage(context);
							ps.setUsername(userString);
							// The stored password is blanked so a stale one is not reused after
							// the reset.
							ps.setPassword("");
							handler.sendEmptyMessage(4372);
						} else {
							// The concatenation r.errorCode + "" is never empty, so obj is always
							// the error code as text; for example, code 2 gives "2". errorMsg is
							// not passed on.
							handler.sendMessage(handler.obtainMessage(4373, !TextUtils
									.isEmpty(r.errorCode + "") ? r.errorCode + "" : ""));
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(4373);
					}
				}
			}

			// The error text is printed to standard output and not passed to the handler.
			public void onFail(String error) {
				System.out.println("================="+error);
				handler.sendEmptyMessage(4374);
			}
		});
	}
}
