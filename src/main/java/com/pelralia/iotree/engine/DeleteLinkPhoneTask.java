/*
 * Unlinks the phone from the account. run() posts the stored token, the SMS code and the phone; on
 * a successful reply it clears the stored linked phone with setLinkedPhone(null) before sending
 * 4372. It is the inverse of BandPhoneTask, which stores the phone on success, and it shares that
 * task's codes: 4373 for empty, malformed or rejected replies, and 4374 on transport failure. Only
 * the SMS code is sent, with no password.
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
 * 取消手机号码任务
 */
public class DeleteLinkPhoneTask implements Runnable {
    
    private static final String TAG = "DeleteLinkPhoneTask";
    
    private Context context;
    private Handler handler;
    private PreferenceStorage ps;
    
    private String sms;
    private String phone;

    /**
     * sms comes before phone in the parameter list; both are Strings, so swapped arguments compile
     * but send the values under the wrong keys.
     */
    public DeleteLinkPhoneTask(Context context, Handler handler, String sms, String phone) {

        this.context = context;
        this.handler = handler;

        this.sms = sms;
        this.phone = phone;

        ps = new PreferenceStorage(context);
    }
    
    @Override
    public void run() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", (!TextUtils.isEmpty(ps.getToken()) ? ps.getToken() : ""));
        map.put("sms", sms);
        map.put("phone", phone);
        XutilsHttp.getInstance().post(HttpConstants.USER_UNBIND_PHONE_URL, map, new XutilsHttp.XCallBack() {
            @Override
            public void onResponse(String result) {
                if (TextUtils.isEmpty(result)) {
                    handler.sendEmptyMessage(4373);
                } else {
                    try {
                        CommonHttpResponseResult crr = new Gson().fromJson(result, CommonHttpResponseResult.class);
                        if (crr.success) {
                            // The phone is cleared only after the server confirms, so a failed or
                            // rejected request leaves the stored phone in place.
                            ps.setLinkedPhone(null);
                            handler.sendEmptyMessage(4372);
                        } else {
                            // A not-logged-in reply goes to the login broadcast, and the stored
                            // phone is left untouched.
                            if (crr.errorCode == 1) {
                                //需要登录
                                BroadcastUtil.sendToLoginBroadcast(crr.errorCode);
                            } else {
                                handler.sendMessage(handler.obtainMessage(4373, !TextUtils.isEmpty(crr.errorMsg) ? crr.errorMsg : ""));
                            }
                        }
                    } catch (Exception e) {
                        // Parse exceptions end here as 4373 with no obj.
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
