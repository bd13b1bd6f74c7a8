/*
 * Runs a login overlay from one shared instance, offering SMS-code phone login and a quick login
 * through an external app. login stores the activity and callbacks. initListeners then removes the
 * view left by any earlier call, rebinds or inflates the layout, wires all handlers and adds the
 * view to the window. registerLifecycle hooks activity pause and resume. A successful login on
 * either path removes the overlay, drops the lifecycle hook and calls loginSuccessListener;
 * failures go to the stored LoginCallback.
 */
package com.meta.android.mpg.mix.loginui;

import static android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meta.android.mpg.account.internal.feature.login.LoginSuccessListener;
import com.meta.android.mpg.account.internal.feature.login.MetaAppLoginInvoker;
import com.meta.android.mpg.foundation.internal.ResourceHelper;
import com.meta.android.mpg.foundation.internal.WindowViewManager;
import com.meta.android.mpg.mix.callback.ResultCallback;
import com.meta.android.mpg.mix.lifecycle.ActivityLifecycleCallbacks;
import com.meta.android.mpg.mix.lifecycle.ActivityLifecycleManager;
import com.meta.android.mpg.mix.login.LoginCallback;
import com.meta.android.mpg.mix.login.MetaAppLoginCallback;
import com.meta.android.mpg.mix.metaapp.MetaAppManager;
import com.meta.android.mpg.mix.model.LoginResult;
import com.meta.android.mpg.mix.phonelogin.PhoneLoginService;
import com.meta.android.mpg.mix.report.LoginReport;
import com.meta.android.mpg.mix.util.Logger;
import com.meta.android.mpg.mix.util.ToastUtil;

/**
 * Singleton that owns one inflated login overlay and reuses it across login calls from one
 * activity; it keeps the last activity and view, so every method assumes login has run at least
 * once before being called.
 */
final class LoginImpl {
    private static final String TAG = "LoginImpl";

    private TextView switchTv;
    private ImageView closeIcon;
    private LinearLayout loginLayout;
    private LinearLayout promptLayout;
    private LinearLayout phoneLayout;
    private LinearLayout codeLayout;
    private Button enterButton;
    private Button downloadButton;

    /**
     * Package-visible because GetCodeCallback toggles its clickability and the countdown rewrites
     * its text.
     */
    TextView getCodeButton;
    EditText phoneInput;
    private EditText codeInput;

    private Activity activity;

    private ActivityLifecycleCallbacks lifecycleCallback;
    private View view;
    /**
     * Picks the path enterButton takes: false runs loginByPhone and true runs startMetaAppLogin;
     * initListeners resets it to false.
     */
    private boolean quickLoginMode;
    /**
     * Gates setViewFlags and clearViewFlags. It starts false, becomes true only when switchTv
     * returns from quick mode to phone mode, and becomes false again when the download prompt is
     * shown. For example, when the app is installed, the first tap shows quick login with the flag
     * still false, and the second tap sets it true.
     */
    private boolean flagsAdded;
    /**
     * Both listeners persist across login calls, because setCallbacks ignores null arguments.
     */
    private LoginSuccessListener loginSuccessListener;
    private LoginCallback callback;

    private LoginImpl() {
    }

    /**
     * 静态内部类单例模式
     * <p>第一次加载这个类的时候，不会初始化实例，而是等到第一次调用 getInstance 方法时才加载这个类
     * 从而实现了懒加载。Java 的类加载机制保证了静态内部类只会被加载一次，因此可以确保线程安全
     *
     * @return 返回本类的实例
     */
    public static LoginImpl getInstance() {
        return LoginInstanceHolder.instance;
    }

    /**
     * 更新视图的标志位，如果标志位已添加，则设置标志位
     */
    public void setViewFlags() {
        // Called on activity pause through the lifecycle hook; adds the dim and not-focusable
        // flags back to the overlay window.
        if (flagsAdded) {
            Logger.log(TAG, "viewAddFlags");
            WindowViewManager.getInstance()
                    .addFlags(activity, view, FLAG_DIM_BEHIND, FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * 清除视图的标志位，如果标志位已添加，则清除标志位
     */
    public void clearViewFlags() {
        // Called on activity resume through the lifecycle hook.
        if (flagsAdded) {
            Logger.log(TAG, "viewAddFlags  Clear");
            WindowViewManager.getInstance()
                    .clearFlags(activity, view, FLAG_DIM_BEHIND, FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * 登录账号
     * <p>初始化活动、回调和成功监听器，初始化监听器，最后注册生命周期回调函数
     *
     * @param activity           登录活动
     * @param callback           登录回调函数
     * @param successListener    登录成功监听器
     */
    public void login(final Activity activity, LoginCallback callback, LoginSuccessListener successListener) {
        Logger.log(TAG, "LoginImpl login", activity, callback);
        // Stored for setViewFlags and clearViewFlags, which take no activity argument.
        this.activity = activity;

        setCallbacks(callback, successListener);
        initListeners(activity);
        registerLifecycle();
    }

    /**
     * 初始化监听器
     *
     * @param activity 登录活动
     */
    private void initListeners(final Activity activity) {
        // Takes down the view left by an earlier login call before the same or a new view is bound
        // and added again at the end of this method.
        WindowViewManager.getInstance().removeView(activity, view);
        bindViews(activity);
        // The saved phone is filled in here, before the text watcher below exists, so that watcher
        // does not see it.
        showPhoneLoginView(activity);//默认是手机号登录页面
        // Matches the phone view that was just shown.
        quickLoginMode = false;

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 根据 phoneEt 输入框的内容长度是否为11位，来启用或禁用 getCodeTv textview
                getCodeButton.setEnabled(!TextUtils.isEmpty(s) && s.length() == 11);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do
            }
        });

        getCodeButton.setOnClickListener(new GetCodeClickListener(this, activity));
        String phone = phoneInput.getText().toString();
        // Sets the initial enabled state, because the watcher only reacts to later edits; with a
        // saved 11-digit phone the button starts enabled.
        getCodeButton.setEnabled(!TextUtils.isEmpty(phone) && phone.length() == 11);

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at tap time, so the path follows the latest switchTv toggle.
                if (quickLoginMode) {
                    startMetaAppLogin(activity);
                } else {
                    loginByPhone(activity);
                }
            }
        });

        switchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换登录模式
                quickLoginMode = !quickLoginMode;
                // Trace from phone mode: the toggle makes the mode true. If the app is installed,
                // the quick view shows. Otherwise the login layout is swapped for the download
                // prompt and the mode is forced back to false, so the next tap tries quick login
                // again.
                if (quickLoginMode) {
                    // 快速登录
                    if (MetaAppManager.getInstance().isInstalled()) {
                        // 显示快速登录界面
                        showQuickLoginView(activity);
                    } else {
                        // 显示下载 MetaApp 的提示框
                        loginLayout.setVisibility(View.GONE);
                        promptLayout.setVisibility(View.VISIBLE);
                        quickLoginMode = false;
                        flagsAdded = false;
                    }
                } else {
                    // Only this branch sets flagsAdded, which turns on the pause and resume flag
                    // handling.
                    flagsAdded = true;
                    // 登录按钮->手机登录
                    showPhoneLoginView(activity);
                }
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode was already reset to phone when the prompt opened, and the phone and
                // code layouts were left untouched, so the phone view returns as it was.
                loginLayout.setVisibility(View.VISIBLE);
                promptLayout.setVisibility(View.GONE);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 去下载 MetaApp
                MetaAppManager.getInstance().downloadMetaApp(activity);
            }
        });

        // One listener serves both fields. While either field has focus, the dim and not-focusable
        // flags are cleared so the window can take keyboard input; losing focus adds them back.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    WindowViewManager.getInstance().clearFlags(activity, view, FLAG_DIM_BEHIND, FLAG_NOT_FOCUSABLE);
                } else {
                    WindowViewManager.getInstance().addFlags(activity, view, FLAG_DIM_BEHIND, FLAG_NOT_FOCUSABLE);
                }
            }
        };

        phoneInput.setOnFocusChangeListener(onFocusChangeListener);
        codeInput.setOnFocusChangeListener(onFocusChangeListener);
        // Added last, after every handler is in place, with only the dim flag.
        WindowViewManager.getInstance().addView(activity, view, FLAG_DIM_BEHIND);
    }

    /**
     * 绑定视图
     * <p>根据activity上下文获取手机号码输入框、验证码输入框、获取验证码按钮、登录按钮、切换按钮等视图控件
     *
     * @param activity 登录活动
     */
    private void bindViews(Activity activity) {
        // The layout is inflated once per activity and reused afterwards; the lookups
        // below still rebind every field against the same view.
        if (view == null || view.getContext() != activity) {
            view = ResourceHelper.inflateLayout(activity, "mpg_account_view_login");
        }
        loginLayout = view.findViewById(ResourceHelper.getViewId(activity, "loginLayout"));
        phoneLayout = view.findViewById(ResourceHelper.getViewId(activity, "phoneLayout"));
        phoneInput = view.findViewById(ResourceHelper.getViewId(activity, "phoneEt"));
        codeLayout = view.findViewById(ResourceHelper.getViewId(activity, "codeLayout"));
        codeInput = view.findViewById(ResourceHelper.getViewId(activity, "codeEt"));
        getCodeButton = view.findViewById(ResourceHelper.getViewId(activity, "getCodeTv"));
        enterButton = view.findViewById(ResourceHelper.getViewId(activity, "enterBtn"));
        switchTv = view.findViewById(ResourceHelper.getViewId(activity, "switchTv"));
        promptLayout = view.findViewById(ResourceHelper.getViewId(activity, "promptLayout"));
        closeIcon = view.findViewById(ResourceHelper.getViewId(activity, "closeIv"));
        downloadButton = view.findViewById(ResourceHelper.getViewId(activity, "downloadBtn"));
    }

    /**
     * 显示手机登录界面
     *
     * @param context 上下文
     */
    private void showPhoneLoginView(Context context) {
        phoneLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.VISIBLE);
        enterButton.setText(ResourceHelper.getString(context, "mpg_enter_game"));
        switchTv.setText(ResourceHelper.getString(context, "mpg_quick_login"));

        //回显手机号
        String storePhone = PhoneLoginService.getInstance().getSavedPhone();
        if (!TextUtils.isEmpty(storePhone)) {
            phoneInput.setText(storePhone);
        }
    }

    /**
     * 显示快速登录界面
     *
     * @param context 上下文
     */
    private void showQuickLoginView(Context context) {
        // Only hides the inputs; their text is kept for switching back.
        phoneLayout.setVisibility(View.GONE);
        codeLayout.setVisibility(View.GONE);
        enterButton.setText(ResourceHelper.getString(context, "mpg_quick_login"));
        switchTv.setText(ResourceHelper.getString(context, "mpg_phone_login"));
    }

    /**
     * 定义一个倒计时器，用60秒作为倒计时时长，每秒更新一次倒计时显示
     *
     * @param context 上下文
     */
    void startCountdown(final Context context) {
        // 60秒倒计时
        new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText(ResourceHelper.getFormattedString(context, "mpg_get_verify_code_countdown",
                        millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Only here does the button become clickable again, and it is enabled again only
                // if the trimmed phone still has 11 characters.
                getCodeButton.setClickable(true);
                getCodeButton.setText(ResourceHelper.getString(context, "mpg_get_verify_code_again"));
                String phone = phoneInput.getText().toString().trim();
                getCodeButton.setEnabled(!TextUtils.isEmpty(phone) && phone.length() == 11);
            }
        }.start();
    }

    /**
     * 使用MetaApp登录
     *
     * @param activity 该方法所在的活动
     */
    private void startMetaAppLogin(final Activity activity) {
        // MetaApp没有安装
        if (!MetaAppManager.getInstance().isInstalled()) {
            Logger.log(TAG, "MetaApp is not installed ");
            notifyLoginFailed(2, "uninstall metaApp");
            return;
        }

        // 已在MetaApp内，直接授权
        if (MetaAppManager.getInstance().isInsideMetaApp()) {
            Logger.log(TAG, "inside");
            loginByMetaApp(activity);
            return;
        }

        // 启动MetaApp
        if (!MetaAppManager.getInstance().startMetaApp(activity)) {
            Logger.log("unable start metaapp");
            notifyLoginFailed(3, "unable to start metaApp");
        }
    }

    /**
     * 手机号验证码登录
     *
     * @param activity 登录活动
     */
    private void loginByPhone(Activity activity) {
        // Only emptiness is checked, phone before code, each with its own toast; length is not
        // rechecked here.
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(activity, ResourceHelper.getString(activity, "mpg_please_input_phone"));
            return;
        }
        String code = codeInput.getText().toString().trim();

        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(activity, ResourceHelper.getString(activity, "mpg_please_input_code"));
            return;
        }

        // The phone path reports with "3", and the app path in loginByMetaApp reports with "2".
        LoginReport.reportLoginStart("3", phone, code);

        PhoneLoginService.getInstance().loginByPhone(phone, code,
                new ResultCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The code field is emptied on both success and failure.
                        clearCodeInput();
                        // An exception from hiding the view or from the success listener is turned
                        // into failure code 12 through onLoginFailed.
                        try {
                            Logger.log("loginByPhone success", loginResult);
                            hideLoginView(activity);
                            if (loginSuccessListener != null) {
                                loginSuccessListener.onLoginSuccess();
                            }
                        } catch (Throwable t) {
                            Logger.log("loginByPhone", t);
                            onLoginFailed(12, "login fail by phone");
                        }
                    }

                    @Override
                    public void onFail(int code, String message) {
                        Logger.log("loginByPhone", message);
                        clearCodeInput();
                        // The service's code and message go to the callback unchanged.
                        onLoginFailed(code, message);
                    }
                });
    }

    private void clearCodeInput() {
        if (codeInput != null) {
            codeInput.setText("");
        }
    }

    private void loginByMetaApp(final Activity activity) {
        LoginReport.reportLoginStart("2", "", "");
        // Success hides the overlay as the phone path does; the returned account values are not
        // used here.
        MetaAppLoginInvoker.login(activity, new MetaAppLoginCallback() {
            @Override
            public void onLoginSuccess(boolean isNewAccount, String openId, String uid, String userName, String token) {
                LoginReport.reportLoginSuccess("2");
                hideLoginView(activity);
                if (loginSuccessListener != null) {
                    loginSuccessListener.onLoginSuccess();
                }
            }

            @Override
            public void onLoginFail(int code, String message) {
                notifyLoginFailed(code, message);
            }
        });
    }

    private void onLoginFailed(int code, String message) {
        notifyLoginFailed(code, message);
    }

    /**
     * Null arguments keep the values from an earlier call, so a later login with a null callback
     * still reports to the previous one.
     */
    private void setCallbacks(LoginCallback loginCallback, LoginSuccessListener successListener) {
        if (loginCallback != null) {
            callback = loginCallback;
        }
        if (successListener != null) {
            loginSuccessListener = successListener;
        }
    }

    private void notifyLoginFailed(int code, String message) {
        // If no callback was ever stored, the failure is dropped.
        if (callback != null) {
            callback.loginFail(code, message);
        }
    }

    /**
     * 隐藏登入视图，并注销生命周期事件监听器
     *
     * @param activity 当前活动
     */
    public void hideLoginView(Activity activity) {
        // The mode and flag fields are left as they are; the next login call resets only the mode.
        WindowViewManager.getInstance().removeView(activity, view);
        unregisterLifecycle();
    }

    /**
     * 注册生命周期事件监听器，在activity的onPause和onResume方法中设置和清除视图的flag
     */
    private void registerLifecycle() {
        // Each login call replaces the previous callback with a new one.
        unregisterLifecycle();
        lifecycleCallback = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                // Pause adds the flags and resume clears them, in both cases only when flagsAdded
                // is true.
                super.onActivityPaused(activity);
                setViewFlags();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);
                clearViewFlags();
            }
        };
        ActivityLifecycleManager.getInstance().registerCallback(lifecycleCallback);
    }

    /**
     * 解除生命周期回调绑定
     */
    private void unregisterLifecycle() {
        ActivityLifecycleManager.getInstance().unregisterCallback(lifecycleCallback);
    }

    /**
     * 静态内部类持有单例
     */
    private static class LoginInstanceHolder {
        /**
         * The instance is created on the first getInstance call through class loading, and it
         * holds views and an activity in a static field.
         */
        @SuppressLint("StaticFieldLeak")
        private static final LoginImpl instance = new LoginImpl();
    }
}
