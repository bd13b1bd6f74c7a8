package com.meta.android.mpg.mix.login;

/**
 * Handed in by the game; told when a login fails.
 */
public interface LoginCallback {
    void loginFail(int code, String message);
}
