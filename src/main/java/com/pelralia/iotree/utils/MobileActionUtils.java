package com.pelralia.iotree.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Checks of what the user typed as an account name or a phone number.
 */
public class MobileActionUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isEmail(String str) {
        return !TextUtils.isEmpty(str) && EMAIL.matcher(str).matches();
    }

    /**
     * An 11-digit mobile number starting with 1.
     */
    public static boolean isMobileNumber(String str) {
        return !TextUtils.isEmpty(str) && MOBILE.matcher(str).matches();
    }
}
