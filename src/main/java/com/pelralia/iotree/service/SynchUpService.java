package com.pelralia.iotree.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelralia.iotree.engine.SynchUpDeviceTask;

/**
 * Uploads the devices added, edited or deleted on the phone (SynchUpDeviceTask) and stops itself
 * once the task has sent them.
 */
public class SynchUpService extends Service {

    private static final String TAG = SynchUpService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SynchUpDeviceTask(getApplicationContext()).run();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
