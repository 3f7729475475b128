// Stand-in for RxPermissions 0.8 (RxJava 1) com.tbruyelle.rxpermissions.RxPermissions: emits whether
// all the asked permissions are granted. When some are not and the context is an Activity, the
// system is asked first (through a headless fragment that gets the answer), then they are checked again.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import rx.Observable;
import rx.Subscriber;

public class RxPermissions {

    private final Context mContext;

    RxPermissions(Context context) {
        mContext = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (allGranted(mContext, permissions) || !(mContext instanceof Activity)
                        || Build.VERSION.SDK_INT < 23) {
                    subscriber.onNext(allGranted(mContext, permissions));
                    subscriber.onCompleted();
                    return;
                }
                RequestFragment fragment = new RequestFragment();
                fragment.mPermissions = permissions;
                fragment.mSubscriber = subscriber;
                ((Activity) mContext).getFragmentManager().beginTransaction()
                        .add(fragment, RequestFragment.class.getName()).commitAllowingStateLoss();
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

    public static class RequestFragment extends Fragment {

        String[] mPermissions;
        Subscriber<? super Boolean> mSubscriber;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mPermissions != null) {
                requestPermissions(mPermissions, 42);
            } else {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (mSubscriber != null && !mSubscriber.isUnsubscribed()) {
                mSubscriber.onNext(allGranted(getActivity(), mPermissions));
                mSubscriber.onCompleted();
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
