package com.meta.android.mpg.mix.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Writes its arguments, joined by spaces, to android.util.Log.
 */
public final class Logger {
    private static final String TAG = "MpgLogin";

    private Logger() {
    }

    public static void log(Object... args) {
        // Debug level. A null argument is written as the text null.
        Log.d(TAG, TextUtils.join(" ", args));
    }
}
