package com.meta.android.mpg.mix.login;

/**
 * Result of a login authorized by MetaApp.
 */
public interface MetaAppLoginCallback {
    /**
     * Keys missing from MetaApp's reply arrive here as false or null, and a missing code as 0.
     */
    void onLoginSuccess(boolean isNewAccount, String openId, String uid, String userName, String token);

    void onLoginFail(int code, String message);
}
