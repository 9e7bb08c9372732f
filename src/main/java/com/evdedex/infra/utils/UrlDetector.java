package com.evdedex.infra.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Link detection in text.
 */
public final class UrlDetector {

    private UrlDetector() {
    }

    /**
     * Whether the text contains a web URL.
     */
    public static boolean containsUrl(String text) {
        return !TextUtils.isEmpty(text) && Patterns.WEB_URL.matcher(text).find();
    }
}
