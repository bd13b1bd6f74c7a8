package com.meta.android.mpg.mix.model;

/**
 * What the account server returns for a phone login.
 */
public class LoginResult {
    public final String uid;
    public final String token;

    public LoginResult(String uid, String token) {
        // Built with optString, so a missing uid or token is an empty string, not null.
        this.uid = uid;
        this.token = token;
    }

    @Override
    public String toString() {
        return "LoginResult{uid=" + uid + ", token=" + token + "}";
    }
}
