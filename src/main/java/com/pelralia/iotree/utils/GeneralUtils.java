package com.pelralia.iotree.utils;

public class GeneralUtils {

    /**
     * The stored password must equal what the tasks send, so this is StringUtil's hash.
     */
    public static String encodeMD5(String str) {
        return StringUtil.encodeMD5(str);
    }
}
