/*
 * Reaches MetaApp in three ways: a package lookup for whether it is installed, a provider call for
 * whether this game runs inside it, and intents to launch it or open its download address. Names
 * are read from string resources on each use. init must run first, because the installed check and
 * the provider call use the stored context.
 */
package com.meta.android.mpg.mix.metaapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.meta.android.mpg.foundation.internal.ResourceHelper;

/**
 * Finds, starts and downloads MetaApp, whose package, provider authority and download address are
 * the settings mpg_metaapp_package, mpg_metaapp_authority and mpg_metaapp_download_url.
 */
public final class MetaAppManager {
    private Context context;

    private MetaAppManager() {
    }

    /**
     * 返回静态内部类持有的单例
     */
    public static MetaAppManager getInstance() {
        return MetaAppManagerHolder.instance;
    }

    public void init(Context context) {
        // Only the application context is kept, so an activity passed here is not held by this
        // singleton.
        this.context = context.getApplicationContext();
    }

    public boolean isInstalled() {
        try {
            context.getPackageManager().getPackageInfo(metaAppPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 询问 MetaApp 的 provider 本游戏是否运行在 MetaApp 内，无法访问 MetaApp 时返回 false
     */
    public boolean isInsideMetaApp() {
        try {
            Bundle reply = context.getContentResolver().call(
                    Uri.parse("content://" + ResourceHelper.getString(context, "mpg_metaapp_authority")),
                    "isInside", context.getPackageName(), null);
            // A null reply or a missing "inside" key both give false, since getBoolean defaults to
            // false.
            return reply != null && reply.getBoolean("inside");
        } catch (RuntimeException e) {
            // An unknown authority makes call throw IllegalArgumentException, a RuntimeException,
            // so a device without the provider answers false here.
            return false;
        }
    }

    /**
     * 启动 MetaApp 并带上本游戏的包名，没有启动入口或无法启动时返回 false
     */
    public boolean startMetaApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(metaAppPackage());
        // getLaunchIntentForPackage gives null when the package is absent or has no launcher
        // activity.
        if (intent == null) {
            return false;
        }
        intent.putExtra("gamePackage", activity.getPackageName());
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // startActivity throws ActivityNotFoundException, a RuntimeException, when the intent
            // cannot be resolved.
            return false;
        }
    }

    public void downloadMetaApp(Activity activity) {
        // Unlike the methods above, this catches nothing, so an ActivityNotFoundException from
        // startActivity reaches the caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(ResourceHelper.getString(activity, "mpg_metaapp_download_url"))));
    }

    private String metaAppPackage() {
        return ResourceHelper.getString(context, "mpg_metaapp_package");
    }

    /**
     * 静态内部类持有单例
     */
    private static class MetaAppManagerHolder {
        @SuppressLint("StaticFieldLeak")
        private static final MetaAppManager instance = new MetaAppManager();
    }
}
