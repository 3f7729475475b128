package com.pelralia.iotree.utils;

import java.util.Locale;

public class LanguageUtil {

    /**
     * The phone's language code, e.g. "zh" or "en", sent to the server as "language".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
