/*
 * Shows a message as a short toast; call it on a thread with a Looper, normally the main thread.
 */
package com.meta.android.mpg.mix.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
