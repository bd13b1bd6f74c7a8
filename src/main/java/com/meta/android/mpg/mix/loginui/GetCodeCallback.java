/*
 * Shows the user the outcome of an SMS code request and updates the login overlay through
 * listener.loginImpl. A true result starts the 60-second countdown and shows a success toast. A
 * false result or a failure makes the get-code button clickable again and shows the failure toast.
 */
package com.meta.android.mpg.mix.loginui;

import android.app.Activity;

import com.meta.android.mpg.foundation.internal.ResourceHelper;
import com.meta.android.mpg.mix.callback.ResultCallback;
import com.meta.android.mpg.mix.util.Logger;
import com.meta.android.mpg.mix.util.ToastUtil;

class GetCodeCallback implements ResultCallback<Boolean> {
    final GetCodeClickListener listener;

    GetCodeCallback(GetCodeClickListener listener) {
        this.listener = listener;
    }

    /**
     * 验证码发送失败
     *
     * @param errorCode 错误码
     * @param message   错误日志
     */
    @Override
    public void onFail(int errorCode, String message) {
        // Restores taps so that another code can be requested.
        listener.loginImpl.getCodeButton.setClickable(true);
        Logger.log("getSmsCode fail", message);
        Activity activity = listener.activity;
        ToastUtil.show(activity, ResourceHelper.getString(activity, "mpg_get_sms_code_fail"));
    }

    /**
     * 验证码发送结果
     *
     * @param codeResult 是否成功
     */
    @Override
    public void onSuccess(Boolean codeResult) {
        if (codeResult) {
            Logger.log("getSmsCode success");
            // Clickability is not restored here; the countdown's onFinish restores it after 60
            // seconds.
            listener.loginImpl.startCountdown(listener.activity);
            Activity activity = listener.activity;
            ToastUtil.show(activity, ResourceHelper.getString(activity, "mpg_get_sms_code_success"));
        } else {
            listener.loginImpl.getCodeButton.setClickable(true);
            Logger.log("getSmsCode fail", codeResult);
            Activity activity = listener.activity;
            ToastUtil.show(activity, ResourceHelper.getString(activity, "mpg_get_sms_code_fail"));
        }
    }
}
