/*
 * Posts a phone-rebind request to HttpConstants.USER_REBIND_PHONE_URL with the stored token, the
 * sms value, the password passed through StringUtil.encodeMD5 and the new phone. It then reports
 * the outcome to the caller's Handler as what-codes. A reply whose success flag is set first
 * stores the phone through PreferenceStorage.setLinkedPhone and then sends 4372. An empty body, a
 * body Gson cannot parse, or a server refusal sends 4373, and a refusal attaches errorMsg as the
 * message object. A transport failure sends 4374, and error code 1 goes to
 * BroadcastUtil.sendToLoginBroadcast instead of the Handler.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.CommonHttpResponseResult;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.pelralia.iotree.utils.StringUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ReBandPhoneTask implements Runnable {

    private static final String TAG = ReBandPhoneTask.class.getSimpleName();
    private Context context;
    private PreferenceStorage ps;
    private Handler handler;
    private String sms;
    private String password;
    private String phone;

    /**
     * The PreferenceStorage is built here from the context, but the token is read from it only
     * when run executes, so a token saved in between is picked up.
     */
    public ReBandPhoneTask(Context context, Handler handler, String sms, String password, String phone) {
        this.context = context;
        this.handler = handler;
        this.sms = sms;
        this.password = password;
        this.phone = phone;
        ps = new PreferenceStorage(context);
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<>();
        // A null or empty stored token is sent as an empty string, so the token key is always
        // present in the request.
        params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
        params.put("sms", sms);
        // Only the value returned by StringUtil.encodeMD5 is put in the request; the password
        // field itself keeps the caller's text.
        params.put("password", StringUtil.encodeMD5(password));
        params.put("phone", phone);
        XutilsHttp.getInstance().post(HttpConstants.USER_REBIND_PHONE_URL, params, new XutilsHttp.XCallBack() {

            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    handler.sendEmptyMessage(4373);
                } else {
                    try {
                        CommonHttpResponseResult result = new Gson().fromJson(response, CommonHttpResponseResult.class);
                        if (result.success) {
                            // The phone is saved before the Handler is told, so code reacting to
                            // 4372 already finds the new number in PreferenceStorage.
                            ps.setLinkedPhone(phone);
                            handler.sendEmptyMessage(4372);
                        } else {
                            // Error code 1 returns early after the login broadcast, so a screen
                            // waiting on this task gets neither 4372 nor 4373 in that case.
                            if (result.errorCode == 1) {
                                BroadcastUtil.sendToLoginBroadcast(result.errorCode);
                                return;
                            }
                            handler.sendMessage(handler.obtainMessage(4373, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4373);
                    }
                }
            }

            @Override
            public void onFail(String error) {
                handler.sendEmptyMessage(4374);
            }
        });
    }
}
