/*
 * Process-wide singleton that init installs as the default uncaught-exception handler. It keeps
 * whatever handler was installed before it. For each crash it logs the stack trace with the thread
 * name and app version, then passes the exception on to that earlier handler. Without an earlier
 * handler it only logs.
 */
package com.pelralia.iotree.application;

import android.content.Context;
import android.util.Log;

import com.pelralia.iotree.utils.AppUtils;

/**
 * Logs every uncaught exception and then hands it to the handler that was set before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static CrashHandler instance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        // Replaced on every init, even a repeated one. It is read only when a crash is logged, to
        // look up the version name.
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler its own successor.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName() + ", app version "
                + AppUtils.getVersionName(mContext), ex);
        if (mDefaultHandler != null) {
            // Passing the exception on keeps the earlier handler's behaviour after the log. With
            // none, nothing further happens here.
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
