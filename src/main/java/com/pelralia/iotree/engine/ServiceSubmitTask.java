/*
 * Builds a service submission from a device macAddress, a list of fault types, contact details, a
 * remark and an images string, and posts it with the stored token to
 * HttpConstants.ADD_SERVICE_SUBMIT. run first joins faultTypeList into one comma-separated string.
 * It then fills the params map, replacing null or empty text fields with "", except images, which
 * is passed as given. Success sends 4370 to the Handler. An empty, unparsable or refused reply
 * sends 4371, and a refusal carries errorMsg as the object. A transport failure sends 4372, and
 * error code 1 sends only the login broadcast.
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
import java.util.List;
import java.util.Map;

public class ServiceSubmitTask implements Runnable {

    private static final String TAG = ServiceSubmitTask.class.getSimpleName();
    private Context context;
    private PreferenceStorage ps;
    private Handler handler;
    private List<String> faultTypeList;
    /**
     * faultTypes is derived state rewritten at the start of every run; nothing outside run sets
     * it.
     */
    private String faultTypes;
    private String name;
    private String phone;
    private String address;
    private String remark;
    private String images;
    private String macAddress;

    public ServiceSubmitTask(Context context, Handler handler, String macAddress, List<String> faultTypeList, String name, String phone, String address, String remark, String images) {
        this.context = context;
        this.handler = handler;
        this.macAddress = macAddress;
        this.faultTypeList = faultTypeList;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.remark = remark;
        this.images = images;
        ps = new PreferenceStorage(context);
    }

    @Override
    public void run() {
        StringBuilder sb = new StringBuilder();
        // faultTypeList must be non-null because the loop dereferences it. Each entry gets a
        // trailing comma, e.g. ["power","noise"] builds "power,noise,".
        for (String faultType : faultTypeList) {
            sb.append(faultType).append(",");
        }
        faultTypes = sb.toString();
        // drop the trailing comma
        if (faultTypes.length() > 0) {
            // Trimming the last character turns "power,noise," into "power,noise". For an empty
            // list the string is "" and the length guard skips this line, since substring(0, -1)
            // would throw StringIndexOutOfBoundsException, so faultTypes is sent as "".
            faultTypes = faultTypes.substring(0, faultTypes.length()-1);
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
        // Each optional text field is normalised to "" so its key is always sent with a non-null
        // value.
        params.put("macAddress", TextUtils.isEmpty(macAddress) ? "" : macAddress);
        params.put("faultTypes", faultTypes);
        params.put("name", TextUtils.isEmpty(name) ? "" : name);
        params.put("phone", TextUtils.isEmpty(phone) ? "" : phone);
        params.put("address", TextUtils.isEmpty(address) ? "" : address);
        params.put("remark", TextUtils.isEmpty(remark) ? "" : remark);
        // images goes into the map without the empty-string substitution applied to the fields
        // above.
        params.put("images", images);
        XutilsHttp.getInstance().post(HttpConstants.ADD_SERVICE_SUBMIT, params, new XutilsHttp.XCallBack() {

            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    handler.sendEmptyMessage(4371);
                } else {
                    try {
                        CommonHttpResponseResult result = new Gson().fromJson(response, CommonHttpResponseResult.class);
                        if (result.success) {
                            handler.sendEmptyMessage(4370);
                        } else {
                            // Error code 1 returns after the login broadcast, so the Handler gets
                            // neither 4370 nor 4371 for it.
                            if (result.errorCode == 1) {
                                BroadcastUtil.sendToLoginBroadcast(result.errorCode);
                                return;
                            }
                            // A refusal with a null or empty errorMsg still sends 4371 with obj
                            // set to "", so msg.obj is a String on this path.
                            handler.sendMessage(handler.obtainMessage(4371, TextUtils.isEmpty(result.errorMsg) ? "" : result.errorMsg));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4371);
                    }
                }
            }

            @Override
            public void onFail(String error) {
                // A transport failure gets its own code, 4372, distinct from the 4371 used for
                // replies that arrived but could not be accepted.
                handler.sendEmptyMessage(4372);
            }
        });
    }
}
