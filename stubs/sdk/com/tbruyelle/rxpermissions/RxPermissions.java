// Stand-in for RxPermissions 0.8 (RxJava 1) com.tbruyelle.rxpermissions.RxPermissions: emits whether
// all the asked permissions are granted. When some are not (API 23 and up), the system is asked first,
// from any context, through an invisible screen of the stand-in (RequestActivity, declared in the
// app's manifest) that hands the answer back to the waiting request; then they are checked again.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

public class RxPermissions {

    private static final Map<Integer, Subscriber<? super Boolean>> sWaiting = new HashMap<Integer, Subscriber<? super Boolean>>();
    private static int sLastCode;

    private final Context mContext;

    RxPermissions(Context context) {
        mContext = context;
    }

    /**
     * Each call gives a new instance holding the given context, whereas the library keeps one
     * instance for the whole process.
     */
    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Below API 23 this emits the real check result, which can be false; in the
                // library every permission counts as granted there. An empty list emits true here,
                // where the library throws IllegalArgumentException.
                if (allGranted(mContext, permissions) || Build.VERSION.SDK_INT < 23) {
                    subscriber.onNext(allGranted(mContext, permissions));
                    subscriber.onCompleted();
                    return;
                }
                int code;
                synchronized (sWaiting) {
                    code = ++sLastCode & 0xffff;
                    sWaiting.put(code, subscriber);
                }
                mContext.startActivity(new Intent(mContext, RequestActivity.class)
                        .putExtra(RequestActivity.PERMISSIONS, permissions)
                        .putExtra(RequestActivity.CODE, code)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The invisible screen that asks the system for one request's permissions and answers it. */
    public static class RequestActivity extends Activity {

        static final String PERMISSIONS = "permissions";
        static final String CODE = "code";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                requestPermissions(getIntent().getStringArrayExtra(PERMISSIONS), getIntent().getIntExtra(CODE, 0));
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Subscriber<? super Boolean> subscriber;
            synchronized (sWaiting) {
                subscriber = sWaiting.remove(requestCode);
            }
            if (subscriber != null && !subscriber.isUnsubscribed()) {
                subscriber.onNext(allGranted(this, getIntent().getStringArrayExtra(PERMISSIONS)));
                subscriber.onCompleted();
            }
            finish();
        }
    }
}
