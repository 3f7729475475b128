/*
 * Posts a phone value and a fixed appName to HttpConstants.SEND_VERITY_CODE_MESSAGE_URL and
 * reports the result through a Handler, choosing what-codes from tag. Tag 1 uses 4372 for success,
 * 4373 for an empty, unparsable or refused reply and 4374 for a transport failure. Tags 2 to 5 all
 * share 4370, 4371 and 4375, and any other tag sends nothing. No stored token is read, so the task
 * does not touch PreferenceStorage. Error code 1 still goes to the login broadcast, before any tag
 * switch is reached.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.CommonHttpResponseResult;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class SendVerifyCodeMessageTask implements Runnable {

    private static final String TAG = SendVerifyCodeMessageTask.class.getSimpleName();
    /**
     * userString is sent unchanged as the phone parameter; no empty or null check is made here.
     */
    private String userString;
    private Handler handler;
    /**
     * tag picks the set of what-codes, and each of the four switches below repeats the same
     * mapping. A new tag value needs a case in all four switches, or that caller receives no
     * message on some path.
     */
    private int tag;

    public SendVerifyCodeMessageTask(String userString, Handler handler, int tag) {
        this.userString = userString;
        this.handler = handler;
        this.tag = tag;
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<>();
        params.put("phone", userString);
        // appName is a fixed literal that is the same for every tag.
        params.put("appName", "JM01");
        XutilsHttp.getInstance().post(HttpConstants.SEND_VERITY_CODE_MESSAGE_URL, params, new XutilsHttp.XCallBack() {

            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    // For an empty body, tag 1 gets 4373 and tags 2 to 5 get 4371. These are the
                    // same codes used for refusals and parse failures, so a handler can tell the
                    // paths apart only by whether msg.obj is set.
                    switch (tag) {
                        case 1:
                            handler.sendEmptyMessage(4373);
                            break;
                        case 2:
                            handler.sendEmptyMessage(4371);
                            break;
                        case 3:
                            handler.sendEmptyMessage(4371);
                            break;
                        case 4:
                            handler.sendEmptyMessage(4371);
                            break;
                        case 5:
                            handler.sendEmptyMessage(4371);
                            break;
                        default:
                            break;
                    }
                } else {
                    try {
                        CommonHttpResponseResult result = new Gson().fromJson(response, CommonHttpResponseResult.class);
                        if (result.success) {
                            // Success mapping: for example, tag 4 with the success flag set sends
                            // 4370, while tag 1 sends 4372.
                            switch (tag) {
                                case 1:
                                    handler.sendEmptyMessage(4372);
                                    break;
                                case 2:
                                    handler.sendEmptyMessage(4370);
                                    break;
                                case 3:
                                    handler.sendEmptyMessage(4370);
                                    break;
                                case 4:
                                    handler.sendEmptyMessage(4370);
                                    break;
                                case 5:
                                    handler.sendEmptyMessage(4370);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Error code 1 returns before the refusal switch, so no tag gets a
                            // Handler message for it, even though this request sends no token.
                            if (result.errorCode == 1) {
                                BroadcastUtil.sendToLoginBroadcast(result.errorCode);
                                return;
                            }
                            // A refusal attaches errorMsg, or "" when that is null or empty, as
                            // msg.obj. For example, tag 2 with errorMsg "busy" sends 4371 carrying
                            // "busy".
                            switch (tag) {
                                case 1:
                                    handler.sendMessage(handler.obtainMessage(4373, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                                    break;
                                case 2:
                                    handler.sendMessage(handler.obtainMessage(4371, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                                    break;
                                case 3:
                                    handler.sendMessage(handler.obtainMessage(4371, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                                    break;
                                case 4:
                                    handler.sendMessage(handler.obtainMessage(4371, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                                    break;
                                case 5:
                                    handler.sendMessage(handler.obtainMessage(4371, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from Gson or from reading the result uses the empty-body
                        // codes, and these messages carry no obj.
                        switch (tag) {
                            case 1:
                                handler.sendEmptyMessage(4373);
                                break;
                            case 2:
                                handler.sendEmptyMessage(4371);
                                break;
                            case 3:
                                handler.sendEmptyMessage(4371);
                                break;
                            case 4:
                                handler.sendEmptyMessage(4371);
                                break;
                            case 5:
                                handler.sendEmptyMessage(4371);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFail(String error) {
                // On a transport failure, tag 1 gets 4374 and tags 2 to 5 get 4375. The error text
                // given to onFail is not passed on.
                switch (tag) {
                    case 1:
                        handler.sendEmptyMessage(4374);
                        break;
                    case 2:
                        handler.sendEmptyMessage(4375);
                        break;
                    case 3:
                        handler.sendEmptyMessage(4375);
                        break;
                    case 4:
                        handler.sendEmptyMessage(4375);
                        break;
                    case 5:
                        handler.sendEmptyMessage(4375);
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
