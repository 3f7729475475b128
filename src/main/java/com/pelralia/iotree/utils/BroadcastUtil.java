package com.pelralia.iotree.utils;

import android.content.Intent;

import com.pelralia.iotree.application.PuremateApplication;

/**
 * Global broadcasts that the open screens listen for.
 */
public class BroadcastUtil {

    /**
     * Received by BaseActivity and PmDatasHistoryActivity; errorCode 1 means the session has
     * expired and the user must log in again.
     */
    public static final String ACTION_NOTICE_UI_RETURN_LOGIN_MESSAGE = "com.pelralia.iotree.ACTION_NOTICE_UI_RETURN_LOGIN_MESSAGE";

    public static void sendToLoginBroadcast(int errorCode) {
        Intent intent = new Intent(ACTION_NOTICE_UI_RETURN_LOGIN_MESSAGE);
        intent.putExtra("errorCode", errorCode);
        PuremateApplication.getInstance().sendBroadcast(intent);
    }
}
