/*
 * Sends the two phone-login requests, asking for an SMS code and logging in with it, as form posts
 * to the address in mpg_account_server. Each post runs on a new thread that sends the form and
 * parses the JSON reply into a Reply. It then passes that Reply to the main thread, where one of
 * onSuccess or onFail runs. A successful login also stores the phone in private preferences, which
 * getSavedPhone reads back. init must run first, since every method uses the stored application
 * context.
 */
package com.meta.android.mpg.mix.phonelogin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.meta.android.mpg.foundation.internal.ResourceHelper;
import com.meta.android.mpg.mix.callback.ResultCallback;
import com.meta.android.mpg.mix.model.LoginResult;
import com.meta.android.mpg.mix.util.ThreadUtil;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the account server (setting mpg_account_server) off the main thread and answers on the
 * main thread; keeps the phone of the last successful login.
 */
public final class PhoneLoginService {
    private Context context;

    private PhoneLoginService() {
    }

    /**
     * 返回静态内部类持有的单例
     */
    public static PhoneLoginService getInstance() {
        return PhoneLoginServiceHolder.instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getSavedPhone() {
        // Gives "" until a loginByPhone reply with code 0 has stored a phone.
        return prefs().getString("phone", "");
    }

    /**
     * 请求发送短信验证码，回调得到服务器的是否答复
     */
    public void getSmsCode(String phone, ResultCallback<Boolean> callback) {
        post("/sms/code", "phone=" + Uri.encode(phone), callback, new Reply<Boolean>() {
            @Override
            Boolean read(JSONObject reply) {
                // optBoolean gives false for a missing "sent", and that false still arrives
                // through onSuccess because the reply code is 0.
                return reply.optBoolean("sent");
            }
        });
    }

    /**
     * 手机号验证码登录，成功后保存手机号
     */
    public void loginByPhone(final String phone, String code, ResultCallback<LoginResult> callback) {
        post("/login/phone", "phone=" + Uri.encode(phone) + "&code=" + Uri.encode(code), callback,
                new Reply<LoginResult>() {
                    @Override
                    LoginResult read(JSONObject reply) {
                        // Runs on the worker thread and only for code 0, so a refused login never
                        // overwrites the saved phone; apply writes to disk in the background.
                        prefs().edit().putString("phone", phone).apply();
                        // optString gives "" for a missing uid or token, so such a reply still
                        // succeeds.
                        return new LoginResult(reply.optString("uid"), reply.optString("token"));
                    }
                });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("mpg_phone_login", Context.MODE_PRIVATE);
    }

    /**
     * 在后台线程提交表单；答复的 code 为 0 时由 reply 读出结果，否则或传输失败时回调 onFail
     */
    private <T> void post(final String path, final String form, final ResultCallback<T> callback,
                          final Reply<T> reply) {
        // Read on the calling thread before the worker starts. The path is appended directly, so
        // the setting holds scheme, host and port.
        final String server = ResourceHelper.getString(context, "mpg_account_server");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(form.getBytes("UTF-8"));
                    // The \\A delimiter makes Scanner return the whole body as one token. An empty
                    // body makes next throw, which the catch turns into a failure.
                    JSONObject json = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8")
                            .useDelimiter("\\A").next());
                    // A missing "code" counts as -1, so only an explicit 0 succeeds. For example,
                    // {"code":1001,"message":"wrong phone or code"} leaves result null and ends in
                    // onFail(1001, "wrong phone or code").
                    reply.code = json.optInt("code", -1);
                    reply.message = json.optString("message");
                    reply.result = reply.code == 0 ? reply.read(json) : null;
                } catch (Exception e) {
                    // Network errors, bodies that are not JSON, and HTTP error statuses (for which
                    // getInputStream throws) all end here as code -1 with the exception's text.
                    reply.code = -1;
                    reply.message = e.toString();
                }
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reply.code == 0) {
                            callback.onSuccess(reply.result);
                        } else {
                            callback.onFail(reply.code, reply.message);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each request gets its own instance, which carries code, message and result from the worker
     * to the main thread, so requests running at the same time share no fields.
     */
    private abstract static class Reply<T> {
        int code;
        String message;
        T result;

        abstract T read(JSONObject reply);
    }

    /**
     * 静态内部类持有单例
     */
    private static class PhoneLoginServiceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final PhoneLoginService instance = new PhoneLoginService();
    }
}
