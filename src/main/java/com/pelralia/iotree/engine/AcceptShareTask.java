/*
 * Posts an accept-share request for one device and message, then reports the outcome to the
 * caller's Handler as a message code. The constructor captures the request values and opens a
 * PreferenceStorage from the context. run() builds the form map from those values plus the stored
 * token and the current language, and hands it to XutilsHttp. The callback then translates the
 * reply: success sends 4372, and an empty, unparsable or rejected reply sends 4373, carrying the
 * server's error text as obj when rejected. A transport failure sends 4374.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.CommonHttpResponseResult;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.pelralia.iotree.utils.LanguageUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 接受共享任务
 */
public class AcceptShareTask implements Runnable {

    private static final String TAG = "AcceptShareTask";

    private Context context;
    private Handler handler;
    private PreferenceStorage ps;

    private String sourceUsername;//源用户名
    private String macAddress;//设备mac地址
    private String messageId;

    /**
     * Only stores its arguments; nothing is sent until run() is called, and the token is read at
     * that point, not here.
     */
    public AcceptShareTask(Context context, Handler handler, String macAddress, String sourceUsername, String messageId) {

        this.sourceUsername = sourceUsername;
        this.macAddress = macAddress;
        this.messageId = messageId;

        this.context = context;
        this.handler = handler;

        ps = new PreferenceStorage(context);
    }

    @Override
    public void run() {
        // A missing token falls back to an empty string, so the token key is always present in the
        // form.
        Map<String, String> map = new HashMap<String, String>();
        //设置token
        map.put("token", (!TextUtils.isEmpty(ps.getToken()) ? ps.getToken() : ""));
        //设置macAddress
        map.put("macAddress", macAddress);
        //设置sourceUsername
        map.put("sourceUsername", sourceUsername);
        //设置messageId
        map.put("messageId", messageId);
        //设置语言
        map.put("language", LanguageUtil.getLanguage());
        //开始请求
        XutilsHttp.getInstance().post(HttpConstants.ACCEPT_SHARE, map, new XutilsHttp.XCallBack() {
            @Override
            public void onResponse(String result) {
                // An empty body is handled like a server-side failure and gets the same 4373 code,
                // with no obj.
                if (TextUtils.isEmpty(result)) {
                    handler.sendEmptyMessage(4373);
                } else {
                    try {
                        // Gson returns null for a body that is the JSON literal null, which makes
                        // the next field read throw. That case and any malformed JSON end in the
                        // catch below, so every non-empty reply produces exactly one outcome.
                        CommonHttpResponseResult crr = new Gson().fromJson(result, CommonHttpResponseResult.class);
                        if (crr.success) {
                            handler.sendEmptyMessage(4372);
                        } else {
                            // errorCode 1 goes to the login broadcast instead of the handler, so
                            // in that case the caller receives no message at all.
                            if (crr.errorCode == 1) {
                                //未登录
                                BroadcastUtil.sendToLoginBroadcast(crr.errorCode);
                            } else {
                                // obj carries the server's errorMsg, or an empty string when it is
                                // absent, so a receiver never sees a null obj for this code.
                                handler.sendMessage(handler.obtainMessage(4373, !TextUtils.isEmpty(crr.errorMsg) ? crr.errorMsg : ""));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4373);
                    }
                }
            }

            @Override
            public void onFail(String error) {
                // The error text passed in is discarded; the handler learns only that the request
                // failed.
                handler.sendEmptyMessage(4374);
            }
        });
    }
}
