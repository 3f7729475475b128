/*
 * Asks the server to cancel one service by id, sending only the stored token and the serviceId,
 * and reports back through the caller's Handler. Its codes sit one higher than those of the share
 * tasks: success sends 4374, an empty, malformed or rejected reply sends 4375, and a transport
 * failure sends 4376. The same number therefore means different outcomes across these tasks and
 * must be read per task.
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
 * 取消服务任务
 */
public class CancelServiceTask implements Runnable {

    private static final String TAG = "CancelServiceTask";

    private Context context;
    private Handler handler;
    private PreferenceStorage ps;

    private String serviceId;//服务id

    /**
     * The serviceId is put into the map exactly as given, with no check here for null or empty.
     */
    public CancelServiceTask(Context context, Handler handler, String serviceId) {

        this.serviceId = serviceId;

        this.context = context;
        this.handler = handler;

        ps = new PreferenceStorage(context);
    }

    @Override
    public void run() {
        Map<String, String> map = new HashMap<String, String>();

        // A missing token is sent as an empty string rather than omitted.
        map.put("token", (!TextUtils.isEmpty(ps.getToken()) ? ps.getToken() : ""));
        map.put("serviceId", serviceId);

        XutilsHttp.getInstance().post(HttpConstants.SERVICE_CANCEL, map, new XutilsHttp.XCallBack() {
            @Override
            public void onResponse(String result) {
                if (TextUtils.isEmpty(result)) {
                    handler.sendEmptyMessage(4375);
                } else {
                    try {
                        // Any parse error, or a null result from a literal null body, lands in the
                        // catch and sends 4375.
                        CommonHttpResponseResult crr = new Gson().fromJson(result, CommonHttpResponseResult.class);
                        if (crr.success) {
                            handler.sendEmptyMessage(4374);
                        } else {
                            // Not-logged-in replies go to the login broadcast and produce no
                            // handler message.
                            if (crr.errorCode == 1) {
                                //未登录
                                BroadcastUtil.sendToLoginBroadcast(crr.errorCode);
                            } else {
                                handler.sendMessage(handler.obtainMessage(4375, !TextUtils.isEmpty(crr.errorMsg) ? crr.errorMsg : ""));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4375);
                    }
                }
            }

            @Override
            public void onFail(String error) {
                handler.sendEmptyMessage(4376);
            }
        });
    }
}
