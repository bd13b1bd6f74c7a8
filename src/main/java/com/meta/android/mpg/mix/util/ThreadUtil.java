/*
 * Hands work to the main thread. Called from the main thread, the work runs before the call
 * returns; called from any other thread, it is posted and runs later.
 */
package com.meta.android.mpg.mix.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    /**
     * 在主线程执行，已在主线程时立即执行
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
