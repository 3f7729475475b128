/*
 * Sends a share request for targetUsername, together with the stored token and the current
 * language, to HttpConstants.REQUEST_SHARE. The reply is mapped to Handler codes. A success flag
 * sends 4369. An empty body, an unparsable body or a refusal sends 4370, with errorMsg attached
 * only on refusal. onFail sends 4371. Error code 1 is handed to BroadcastUtil.sendToLoginBroadcast
 * and nothing reaches the Handler. No local state is changed by a successful share request.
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

public class RequestShareTask implements Runnable {

    private static final String TAG = RequestShareTask.class.getSimpleName();
    private Context context;
    private PreferenceStorage ps;
    private Handler handler;
    private String targetUsername;

    public RequestShareTask(Context context, Handler handler, String targetUsername) {
        this.targetUsername = targetUsername;
        this.context = context;
        this.handler = handler;
        ps = new PreferenceStorage(context);
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<>();
        // A missing token is sent as "", so the request always carries the token key.
        params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
        // targetUsername is passed through as given; no empty check is made before posting.
        params.put("targetUsername", targetUsername);
        params.put("language", LanguageUtil.getLanguage());
        XutilsHttp.getInstance().post(HttpConstants.REQUEST_SHARE, params, new XutilsHttp.XCallBack() {

            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    handler.sendEmptyMessage(4370);
                } else {
                    try {
                        CommonHttpResponseResult result = new Gson().fromJson(response, CommonHttpResponseResult.class);
                        if (result.success) {
                            handler.sendEmptyMessage(4369);
                        } else {
                            // Error code 1 ends the callback after the broadcast, so neither 4369
                            // nor 4370 is sent for it.
                            if (result.errorCode == 1) {
                                BroadcastUtil.sendToLoginBroadcast(result.errorCode);
                                return;
                            }
                            // The refusal text rides as msg.obj, with an empty errorMsg turned
                            // into "", for example a refusal with errorMsg "x" sends 4370 carrying
                            // "x".
                            handler.sendMessage(handler.obtainMessage(4370, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                        }
                    } catch (Exception e) {
                        // Parse failures reuse 4370 but go through sendEmptyMessage, so msg.obj is
                        // null here.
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
