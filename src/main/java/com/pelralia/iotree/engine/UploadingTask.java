/*
 * Uploads one file with the stored token through XutilsHttp's upLoadFile when run. The reply is
 * parsed into CommonHttpResponseResult, but nothing is stored or broadcast from it, and failures
 * are ignored.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.text.TextUtils;

import com.pelralia.iotree.domain.CommonHttpResponseResult;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Upload a photo
 */
public class UploadingTask implements Runnable {

    private static final String TAG = UploadingTask.class.getSimpleName();
    private File file;
    private Context context;
    private PreferenceStorage ps;


    public UploadingTask(File file, Context context) {
        this.file = file;
        this.context = context;
        ps = new PreferenceStorage(this.context);
    }

    @Override
    public void run() {
        // The single file is put under the key "file", which is passed to upLoadFile together with
        // the file.
        Map<String, File> files = new HashMap<>();
        files.put("file", file);

        Map<String, String> params = new HashMap<>();
        // A null or empty token is sent as an empty string.
        params.put("token", !TextUtils.isEmpty(ps.getToken()) ? ps.getToken(): "");


        XutilsHttp.getInstance().upLoadFile(HttpConstants.UPLOADING_URL, params, files, new XutilsHttp.XCallBack() {
            @Override
            public void onResponse(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        // Any exception from parsing, including malformed JSON, is caught and only
                        // printed.
                        CommonHttpResponseResult commonHttpResponseResult = new Gson().fromJson(result, CommonHttpResponseResult.class);
                        boolean success = commonHttpResponseResult.success;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            // Failures are dropped, and nothing is retried here.
            @Override
            public void onFail(String msg) {

            }
        });
    }
}
