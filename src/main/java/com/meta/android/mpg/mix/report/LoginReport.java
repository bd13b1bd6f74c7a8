package com.meta.android.mpg.mix.report;

import com.meta.android.mpg.mix.util.Logger;

/**
 * Stands for the analytics upload, which is not rebuilt here: each event is recorded with its
 * values through Logger. Types: "3" phone login, "2" MetaApp login.
 */
public final class LoginReport {
    private LoginReport() {
    }

    public static void reportLoginStart(String type, String phone, String code) {
        // Arguments are joined as given, so a null phone or code is logged as the text null.
        Logger.log("report loginStart", type, phone, code);
    }

    public static void reportLoginSuccess(String type) {
        Logger.log("report loginSuccess", type);
    }
}
