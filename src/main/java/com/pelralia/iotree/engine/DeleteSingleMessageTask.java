/*
 * Deletes one share message by id, posting the stored token and the id, and maps the reply onto
 * Handler codes: 4387 on success, 4388 for empty, malformed or rejected replies, and 4389 on
 * transport failure. DeleteAllMessageTask uses 4390 to 4392, so the two deletes never share a code
 * and one handler can serve both.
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
 * 删除某一个消息任务
 */
public class DeleteSingleMessageTask implements Runnable {

    private final static String TAG = "DeleteSingleMessageTask";

    private Context context;
    private Handler handler;
    private PreferenceStorage ps;

    private String id;

    /**
     * The id is kept as given and sent unchanged under the key id when run() executes.
     */
    public DeleteSingleMessageTask(Context context, Handler handler,String id) {
        this.id = id;
        this.context = context;
        this.handler = handler;
        ps = new PreferenceStorage(context);
    }

    @Override
    public void run() {
        // A missing token becomes an empty string, so the map always holds both keys.
        Map<String, String> map = new HashMap<String, String>();
        //设置token
        map.put("token", (!TextUtils.isEmpty(ps.getToken()) ? ps.getToken() : ""));
        //设置id
        map.put("id", id);
        //开始请求
        XutilsHttp.getInstance().post(HttpConstants.DELETE_ONE_SHARE_MESSAGE, map, new XutilsHttp.XCallBack() {
            @Override
            public void onResponse(String result) {

                if (TextUtils.isEmpty(result)) {
                    handler.sendEmptyMessage(4388);
                } else {
                    try {
                        // A null or malformed result throws and is reported as 4388 by the catch.
                        CommonHttpResponseResult crr = new Gson().fromJson(result, CommonHttpResponseResult.class);
                        if (crr.success) {
                            handler.sendEmptyMessage(4387);
                        } else {
                            if (crr.errorCode == 1) {
                                //需要登录
                                BroadcastUtil.sendToLoginBroadcast(crr.errorCode);
                            } else {
                                // The rejection message carries errorMsg as obj, or an empty
                                // string.
                                handler.sendMessage(handler.obtainMessage(4388, !TextUtils.isEmpty(crr.errorMsg) ? crr.errorMsg : ""));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4388);
                    }
                }
            }

            @Override
            public void onFail(String error) {
                // Only the code reaches the handler; the failure text is dropped.
                handler.sendEmptyMessage(4389);
            }
        });

    }
}
