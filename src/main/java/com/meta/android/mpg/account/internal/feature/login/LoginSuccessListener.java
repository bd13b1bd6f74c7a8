package com.meta.android.mpg.account.internal.feature.login;

/**
 * Handed in by the game; told when a login succeeds.
 */
public interface LoginSuccessListener {
    /**
     * No account data comes with this call, only the fact of success.
     */
    void onLoginSuccess();
}
