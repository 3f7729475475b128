/*
 * Uploads profile fields with the stored token to HttpConstants.SAVE_USER_INFO_URL: sex as decimal
 * text, address, file, provincecity and birthday. Only when the server reports success are the
 * same values copied into PreferenceStorage. The tag set at construction decides whether the
 * caller hears anything. With tag 0, success sends 4371, an empty, unparsable or refused reply
 * sends 4372, and a transport failure sends 4373. Any other tag sends no Handler message, so only
 * the stored preferences change. Error code 1 triggers the login broadcast whatever the tag.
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

public class SaveUserInfoTask implements Runnable {

    private static final String TAG = SaveUserInfoTask.class.getSimpleName();
    private Context context;
    private PreferenceStorage ps;
    private Handler handler;
    private int sex;
    private String address;
    private String file;
    private String provincecity;
    private String birthday;
    /**
     * tag is compared only with 0; every non-zero value behaves the same and silences all Handler
     * messages.
     */
    private int tag;

    public SaveUserInfoTask(Context context, Handler handler, int sex, String address, String file, String provincecity, String birthday, int tag) {
        this.context = context;
        this.handler = handler;
        this.sex = sex;
        this.address = address;
        this.file = file;
        this.provincecity = provincecity;
        this.birthday = birthday;
        this.tag = tag;
        ps = new PreferenceStorage(context);
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<>();
        params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
        // The params map holds strings only, so sex is turned into text here, e.g. 1 becomes "1".
        params.put("sex", sex + "");
        params.put("address", address);
        params.put("file", file);
        params.put("provincecity", provincecity);
        params.put("birthday", birthday);
        XutilsHttp.getInstance().post(HttpConstants.SAVE_USER_INFO_URL, params, new XutilsHttp.XCallBack() {

            @Override
            public void onResponse(String response) {
                // only tag 0 reports the result to the handler
                if (TextUtils.isEmpty(response)) {
                    if (tag == 0) {
                        handler.sendEmptyMessage(4372);
                    }
                } else {
                    try {
                        CommonHttpResponseResult result = new Gson().fromJson(response, CommonHttpResponseResult.class);
                        if (result.success) {
                            if (ps == null) {
                                ps = new PreferenceStorage(context);
                            }
                            // Preferences are written only on this branch, after the server
                            // accepted the data, so a failed or refused save leaves the previously
                            // stored profile untouched; the file value is stored as the user image
                            // name.
                            ps.setUserImageName(file);
                            ps.setUserSex(sex);
                            ps.setUserAddress(address);
                            ps.setProvincecity(provincecity);
                            ps.setBirthday(birthday);
                            // The Handler is told only after all five preference writes, so a
                            // tag-0 caller reading PreferenceStorage on 4371 sees the new values.
                            if (tag == 0) {
                                handler.sendEmptyMessage(4371);
                            }
                        } else {
                            // The login broadcast for error code 1 is sent before any tag check,
                            // so even a silent save can trigger it.
                            if (result.errorCode == 1) {
                                BroadcastUtil.sendToLoginBroadcast(result.errorCode);
                                return;
                            }
                            if (tag == 0) {
                                handler.sendMessage(handler.obtainMessage(4372, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (tag == 0) {
                            handler.sendEmptyMessage(4372);
                        }
                    }
                }
            }

            @Override
            public void onFail(String error) {
                // A transport failure is reported only for tag 0; other callers get no sign that
                // the upload failed.
                if (tag == 0) {
                    handler.sendEmptyMessage(4373);
                }
            }
        });
    }
}
