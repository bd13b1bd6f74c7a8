/*
 * Starts the login as soon as the activity is created. MixSdk.init runs first because the
 * singletons it feeds hold no context until then. LoginImpl.login then gets two handlers: a
 * failure callback that shows the message as a notice over this activity, and a success listener
 * that shows a short toast.
 */
package com.meta.android.mpg.mix.loginui;

import android.app.Activity;
import android.os.Bundle;

import com.meta.android.mpg.account.internal.feature.login.LoginSuccessListener;
import com.meta.android.mpg.mix.MixSdk;
import com.meta.android.mpg.mix.login.LoginCallback;
import com.meta.android.mpg.mix.util.ToastUtil;

/**
 * The game's part: init the library and open the login overlay over its activity.
 */
public class LoginExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MixSdk.init(getApplication());
        LoginImpl.getInstance().login(this, new LoginCallback() {
            @Override
            public void loginFail(int code, String message) {
                LoadingImpl.getInstance().show(LoginExampleActivity.this, message, null);
            }
        }, new LoginSuccessListener() {
            @Override
            public void onLoginSuccess() {
                ToastUtil.show(LoginExampleActivity.this, "Logged in");
            }
        });
    }
}
