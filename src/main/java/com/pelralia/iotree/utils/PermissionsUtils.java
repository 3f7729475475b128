package com.pelralia.iotree.utils;

import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.pelralia.iotree.application.PuremateApplication;

/**
 * Runtime permission checks against the application context.
 */
public class PermissionsUtils {

    /**
     * Runtime permissions exist from Android 6.0 on.
     */
    public static boolean shouldRequestPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    public static int checkSelfPermission(String permission) {
        return ContextCompat.checkSelfPermission(PuremateApplication.getInstance(), permission);
    }
}
