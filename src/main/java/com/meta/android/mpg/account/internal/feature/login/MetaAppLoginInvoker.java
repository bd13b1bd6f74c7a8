/*
 * Performs a MetaApp login with one provider call on the caller's thread. The "authorize" method
 * gets this game's package name. The reply's "success" flag decides whether the callback gets the
 * account fields or the failure code and message, so the callback has already run when login
 * returns.
 */
package com.meta.android.mpg.account.internal.feature.login;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.meta.android.mpg.foundation.internal.ResourceHelper;
import com.meta.android.mpg.mix.login.MetaAppLoginCallback;

/**
 * Asks MetaApp's provider (setting mpg_metaapp_authority) to authorize this game's login.
 */
public final class MetaAppLoginInvoker {
    private MetaAppLoginInvoker() {
    }

    public static void login(Activity activity, MetaAppLoginCallback callback) {
        Bundle reply = activity.getContentResolver().call(
                Uri.parse("content://" + ResourceHelper.getString(activity, "mpg_metaapp_authority")),
                "authorize", activity.getPackageName(), null);
        if (reply.getBoolean("success")) {
            callback.onLoginSuccess(reply.getBoolean("isNewAccount"), reply.getString("openId"),
                    reply.getString("uid"), reply.getString("userName"), reply.getString("token"));
        } else {
            callback.onLoginFail(reply.getInt("code"), reply.getString("message"));
        }
    }
}
