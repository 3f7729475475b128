/*
 * Asks HttpConstants.REFUSE_SHARE to refuse a share, sending language, stored token, username and
 * messageId. The request shape and the reply handling match RefuseAcceptTask; only the endpoint
 * and the codes differ. A successful reply sends 4375. An empty reply, a parse error or a refusal
 * sends 4376, and only the refusal carries errorMsg as msg.obj. A transport failure sends 4377.
 * Error code 1 triggers BroadcastUtil.sendToLoginBroadcast and suppresses any Handler message.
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

public class RefuseShareTask implements Runnable {

    private static final String TAG = RefuseShareTask.class.getSimpleName();
    private Context context;
    private PreferenceStorage ps;
    private Handler handler;
    private String messageId;
    private String username;

    public RefuseShareTask(Context context, Handler handler, String messageId, String username) {
        this.username = username;
        this.messageId = messageId;
        this.context = context;
        this.handler = handler;
        ps = new PreferenceStorage(context);
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<>();
        params.put("language", LanguageUtil.getLanguage());
        // An empty or null token becomes "", so the server always receives the token key even when
        // no session is stored.
        params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
        params.put("username", username);
        params.put("messageId", messageId);
        XutilsHttp.getInstance().post(HttpConstants.REFUSE_SHARE, params, new XutilsHttp.XCallBack() {

            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    handler.sendEmptyMessage(4376);
                } else {
                    try {
                        CommonHttpResponseResult result = new Gson().fromJson(response, CommonHttpResponseResult.class);
                        if (result.success) {
                            handler.sendEmptyMessage(4375);
                        } else {
                            // Returning here means the Handler never hears about this request, and
                            // the login broadcast is the only signal.
                            if (result.errorCode == 1) {
                                BroadcastUtil.sendToLoginBroadcast(result.errorCode);
                                return;
                            }
                            // A refusal whose errorMsg is null or empty still sends 4376 with obj
                            // set to "", so a handler can cast msg.obj to String on this path.
                            handler.sendMessage(handler.obtainMessage(4376, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                        }
                    } catch (Exception e) {
                        // Any exception thrown while parsing or reading the result ends here, and
                        // the caller gets the same 4376 as for an empty body.
                        e.printStackTrace();
                        handler.sendEmptyMessage(4376);
                    }
                }
            }

            @Override
            public void onFail(String error) {
                handler.sendEmptyMessage(4377);
            }
        });
    }
}
