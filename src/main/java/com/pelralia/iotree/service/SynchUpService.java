/*
 * Started, unbound service. A main-thread handler runs one runnable that starts a
 * SynchUpDeviceTask thread and then re-posts itself after SYNCH_UP_INTERVAL. onDestroy removes the
 * pending run, which ends the loop.
 */
package com.pelralia.iotree.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.pelralia.iotree.engine.SynchUpDeviceTask;

/**
 * Uploads the devices added, edited or deleted on the phone (SynchUpDeviceTask): once when started
 * and then every half minute while the app runs.
 */
public class SynchUpService extends Service {

    private static final String TAG = SynchUpService.class.getSimpleName();

    /**
     * 30,000 ms, counted from when a task is started, not from when it finishes, so a slow task
     * can overlap the next one.
     */
    private static final long SYNCH_UP_INTERVAL = 30 * 1000;

    private final Handler mHandler = new Handler();

    private final Runnable mSynchUpRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new SynchUpDeviceTask(getApplicationContext())).start();
            mHandler.postDelayed(this, SYNCH_UP_INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending run before posting keeps a single loop when startService is called
        // repeatedly, and each start syncs at once.
        mHandler.removeCallbacks(mSynchUpRunnable);
        mHandler.post(mSynchUpRunnable);
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again with a null intent, which is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mSynchUpRunnable);
        super.onDestroy();
    }
}
