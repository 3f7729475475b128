/*
 * Verifies the phone number on the account by posting the stored token, the password passed
 * through StringUtil.encodeMD5, and the phone. Unlike BandPhoneTask, it sends no username and
 * writes no stored state on success; it only reports. Its codes start lower than those of the
 * other tasks: 4369 on success, 4370 for an empty, malformed or rejected reply (with errorMsg as
 * obj when rejected), and 4371 on transport failure. errorCode 1 sends the login broadcast
 * instead.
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

/**
 * 验证旧手机号码任务
 */
public class CheckOldPhoneTask implements Runnable {
    
    private static final String TAG = "CheckOldPhoneTask";
    
    private Context context;
    private Handler handler;
    private PreferenceStorage ps;
    
    private String password;
    private String phone;

    /**
     * Holds password and phone until run(); both are Strings, so passing them in the wrong order
     * still compiles.
     */
    public CheckOldPhoneTask(Context context, Handler handler, String password, String phone) {

        this.context = context;
        this.handler = handler;

        this.password = password;
        this.phone = phone;

        ps = new PreferenceStorage(context);
    }
    
    @Override
    public void run() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", (!TextUtils.isEmpty(ps.getToken()) ? ps.getToken() : ""));
        // Only the encodeMD5 result leaves this task; the raw password stays in the field.
        map.put("password", StringUtil.encodeMD5(password));
        map.put("phone", phone);
        XutilsHttp.getInstance().post(HttpConstants.USER_CHECK_OLD_PHONE_URL, map, new XutilsHttp.XCallBack() {
            @Override
            public void onResponse(String result) {
                if (TextUtils.isEmpty(result)) {
                    // An empty body yields 4370 without an obj, unlike a rejected reply, which
                    // always has one.
                    handler.sendEmptyMessage(4370);
                } else {
                    try {
                        // A null or unparsable result throws before any message is sent and is
                        // caught below as 4370.
                        CommonHttpResponseResult crr = new Gson().fromJson(result, CommonHttpResponseResult.class);
                        if (crr.success) {
                            handler.sendEmptyMessage(4369);
                        } else {
                            if (crr.errorCode == 1) {
                                //需要登录
                                BroadcastUtil.sendToLoginBroadcast(crr.errorCode);
                            } else {
                                // The server's errorMsg becomes obj, defaulting to an empty
                                // string.
                                handler.sendMessage(handler.obtainMessage(4370, !TextUtils.isEmpty(crr.errorMsg) ? crr.errorMsg : ""));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4370);    
                    }
                }
            }

            @Override
            public void onFail(String error) {
                handler.sendEmptyMessage(4371);
            }
        });    
    }
}
