/*
 * Keeps the Application given by init and registers or unregisters activity callbacks on it,
 * through one shared instance. init must run before either call, since both use the stored
 * Application directly.
 */
package com.meta.android.mpg.mix.lifecycle;

import android.annotation.SuppressLint;
import android.app.Application;

/**
 * Passes the Application's activity events to the registered callbacks.
 */
public final class ActivityLifecycleManager {
    private Application application;

    private ActivityLifecycleManager() {
    }

    /**
     * 返回静态内部类持有的单例
     */
    public static ActivityLifecycleManager getInstance() {
        return ActivityLifecycleManagerHolder.instance;
    }

    /**
     * 记录发出活动事件的 Application，之后注册的回调都挂在它上面
     */
    public void init(Application application) {
        // A later init replaces the Application, while callbacks already registered stay on the
        // old one.
        this.application = application;
    }

    public void registerCallback(ActivityLifecycleCallbacks callback) {
        // The callback gets the events of every activity of the Application, not only the one
        // showing the overlay.
        application.registerActivityLifecycleCallbacks(callback);
    }

    public void unregisterCallback(ActivityLifecycleCallbacks callback) {
        application.unregisterActivityLifecycleCallbacks(callback);
    }

    /**
     * 静态内部类持有单例
     */
    private static class ActivityLifecycleManagerHolder {
        @SuppressLint("StaticFieldLeak")
        private static final ActivityLifecycleManager instance = new ActivityLifecycleManager();
    }
}
