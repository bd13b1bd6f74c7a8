package com.meta.android.mpg.mix.callback;

/**
 * Result of an asynchronous request, delivered on the main thread.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    /**
     * From PhoneLoginService code is never 0 here; -1 means no usable reply arrived.
     */
    void onFail(int code, String message);
}
