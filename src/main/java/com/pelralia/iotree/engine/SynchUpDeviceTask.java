/*
 * Pushes locally pending device changes to the server when run: it takes the unsynched list from
 * DeviceDao, sends each created or updated device to the edit endpoint, and sends each deleted one
 * to the delete endpoint. An application-wide flag stops two rounds from overlapping and is
 * cleared in a finally block. Every request carries the stored token. The reply callbacks mark a
 * record finished only on success, send a login broadcast on errorCode 1, and otherwise broadcast
 * the raw reply when it holds an errorMsg.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.db.DeviceDao;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.Operation;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload device
 */
public class SynchUpDeviceTask implements Runnable {

    private static final String TAG = SynchUpDeviceTask.class.getSimpleName();
    private Context ctx;
    /**
     * Token source for both requests; built in the constructor and rebuilt in synchEditDevice if
     * it is ever null.
     */
    private PreferenceStorage ps;

    public SynchUpDeviceTask(Context ctx) {
        this.ctx = ctx;
        ps = new PreferenceStorage(ctx);
    }

    /**
     * Runs the whole upload round on the caller's thread; it returns at once if another round has
     * already set the uploading flag.
     */
    @Override
    public void run() {
        //isUploadingDevice=true说明已经有任务正在去上传设备，那么重复的跳过
        if(PuremateApplication.getInstance().isUploadingDevice()){
            return;
        }
        // Set before any database access, so a second run starting now returns early; the finally
        // block clears it even if getUnsynchList or a send throws.
        PuremateApplication.getInstance().setUploadingDevice(true);
        DeviceDao deviceDao = new DeviceDao();
        try {
            List<Device> deviceUnsynchList = deviceDao.getUnsynchList();
            // Devices are sent one at a time in list order, and each request gets its own
            // callback, so replies are handled per device.
            for (final Device device : deviceUnsynchList) {
                // 1, 2: added or edited; 3: deleted
                switch (device.getOperationType()) {
                    // Create and update share one endpoint, which receives the full device state
                    // either way.
                    case Operation.TYPE_CREATE:
                    case Operation.TYPE_UPDATE:
                        if (device != null) {
                            synchEditDevice(device);
                        }
                        break;
                    // Any other operation type matches no case, so nothing is sent for it and the
                    // record is not finished.
                    case Operation.TYPE_DELETE:
                        if (device != null) {
                            synchDeleteDevice(device);
                        }
                        break;
                }
            }
        }finally {
            //isUploadingDevice=false说明这一轮上传已经跑完
            PuremateApplication.getInstance().setUploadingDevice(false);
        }

    }

    /**
     * Posts every device field to the edit URL. Null or empty values become empty strings, except
     * longitude and latitude, which default to "0.0", so a device with no location is sent as 0.0,
     * 0.0.
     */
    private void synchEditDevice(final Device device) {
        if (ps == null) {
            ps = new PreferenceStorage(ctx);
        }
        Map<String, String> params = new HashMap<String, String>();
        // TextUtils.isEmpty treats null and "" alike, so a missing token is sent as an empty value
        // rather than left out.
        params.put("token", !TextUtils.isEmpty(ps.getToken()) ? ps.getToken(): "");
        params.put("macAddress", !TextUtils.isEmpty(device.getMac()) ? device.getMac() : "");
        params.put("deviceName", !TextUtils.isEmpty(device.getDeviceName()) ? device.getDeviceName() : "");
        params.put("deviceType", !TextUtils.isEmpty(device.getDeviceType()) ? device.getDeviceType() : "");
        params.put("companyCode", !TextUtils.isEmpty(device.getCompanyCode()) ? device.getCompanyCode() : "");
        params.put("authCode", !TextUtils.isEmpty(device.getAuthCode()) ? device.getAuthCode() : "");
        params.put("province", !TextUtils.isEmpty(device.getProvince()) ? device.getProvince() : "");
        params.put("city", !TextUtils.isEmpty(device.getCity()) ? device.getCity() : "");
        params.put("district", !TextUtils.isEmpty(device.getDistrict()) ? device.getDistrict() : "");
        params.put("brand", !TextUtils.isEmpty(device.getBrand()) ? device.getBrand() : "");
        params.put("model", !TextUtils.isEmpty(device.getModel()) ? device.getModel() : "");
        params.put("longitude", !TextUtils.isEmpty(device.getLongitude()) ? device.getLongitude() : "0.0");
        params.put("latitude", !TextUtils.isEmpty(device.getLatitude()) ? device.getLatitude() : "0.0");
        params.put("softVersion", !TextUtils.isEmpty(device.getSoftVersion()) ? device.getSoftVersion() : "");
        params.put("hardVersion", !TextUtils.isEmpty(device.getHardVersion()) ? device.getHardVersion() : "");
        XutilsHttp.getInstance().post(HttpConstants.EDIT_DEVICE_URL, params, new XutilsHttp.XCallBack() {

            @Override
            public void onResponse(String s) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject object = new JSONObject(s);
                        DeviceDao dao = new DeviceDao();
                        // The local record is marked synched only when the server took the
                        // change; a refused one stays for the next run.
                        if (object.optBoolean("success")) {
                            dao.finishSynchUp(device);
                        } else {
                            // optBoolean gives false and optInt gives 0 for absent keys, so a
                            // reply of {} reaches this check, fails it, and broadcasts nothing
                            // because errorMsg is empty. errorCode 1 instead asks the app to show
                            // login.
                            if (object.optInt("errorCode") == 1) {
                                BroadcastUtil.sendToLoginBroadcast(1);
                            } else {
                                if (!TextUtils.isEmpty(object.optString("errorMsg"))) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.pelralia.iotree.ACTION_NOTICE_UI_ERROR_MESSAGE");
                                    // The extra carries the whole JSON reply, not just errorMsg,
                                    // so receivers get the full reply text.
                                    intent.putExtra("errorMessage", s);
                                    PuremateApplication.getInstance().sendBroadcast(intent);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON is only printed, and the record is not
                        // finished.
                        e.printStackTrace();
                    }
                }
            }

            // Transport failures are ignored; finishSynchUp is not called, so the local record is
            // left as it was.
            @Override
            public void onFail(String msg) {

            }
        });
    }


    /**
     * Deletion is keyed by MAC address alone. The reply is handled the same way as in
     * synchEditDevice: the record is finished only when the server accepts the delete.
     */
    private void synchDeleteDevice(final Device device) {
        // Only the token and MAC are sent; an empty or null MAC goes out as an empty string.
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", !TextUtils.isEmpty(ps.getToken()) ? ps.getToken(): "");
        params.put("macAddress", !TextUtils.isEmpty(device.getMac()) ? device.getMac() : "");
        XutilsHttp.getInstance().post(HttpConstants.DELETE_DEVICE_URL, params, new XutilsHttp.XCallBack() {

            @Override
            public void onResponse(String s) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject object = new JSONObject(s);
                        DeviceDao dao = new DeviceDao();
                        if (object.optBoolean("success")) {
                            dao.finishSynchUp(device);
                        } else {
                            if (object.optInt("errorCode") == 1) {
                                BroadcastUtil.sendToLoginBroadcast(1);
                            } else {
                                if (!TextUtils.isEmpty(object.optString("errorMsg"))) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.pelralia.iotree.ACTION_NOTICE_UI_ERROR_MESSAGE");
                                    intent.putExtra("errorMessage", s);
                                    PuremateApplication.getInstance().sendBroadcast(intent);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // As in the edit path, a failed request leaves the local record untouched.
            @Override
            public void onFail(String msg) {

            }
        });
    }
}
