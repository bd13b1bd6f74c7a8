/*
 * Shows a notice overlay with a fixed title, a caller's message and one button, all from a single
 * shared instance. show stores the close listener and posts to the UI thread. There, initView
 * inflates or reuses the layout, the view is added to the window with 11, and the message is set.
 * A button tap calls the stored listener first and then removes the overlay.
 */
package com.meta.android.mpg.mix.loginui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meta.android.mpg.foundation.internal.ResourceHelper;
import com.meta.android.mpg.foundation.internal.WindowViewManager;
import com.meta.android.mpg.mix.util.Logger;
import com.meta.android.mpg.mix.util.ThreadUtil;

/**
 * Singleton that shows a notice overlay carrying one message and one close button; the view is
 * inflated once per activity and reused.
 */
public final class LoadingImpl {

    /**
     * initView compares this view's context with the activity to tell whether the current activity
     * already has a view.
     */
    private View rootView;
    private TextView contentText;
    private CloseListener closeListener;

    private LoadingImpl() {
    }

    /**
     * 返回静态内部类持有的单例
     */
    public static LoadingImpl getInstance() {
        return LoadingInstanceHolder.instance;
    }

    private void initView(final Activity activity) {
        Logger.log("LoadingImpl initView", activity);
        // A new activity inflates the view, and later calls from it reuse it, rebinding the
        // fields and replacing the click listener.
        if (rootView == null || rootView.getContext() != activity) {
            rootView = ResourceHelper.inflateLayout(activity, "mpg_account_view_user_locked");
        }
        TextView tvTitle = rootView.findViewById(ResourceHelper.getViewId(activity,
                "tv_account_user_locked_title"));
        contentText = rootView.findViewById(ResourceHelper.getViewId(activity,
                "tv_account_user_locked_content"));
        Button btnPositive = rootView.findViewById(ResourceHelper.getViewId(activity,
                "btn_account_user_locked_positive"));
        tvTitle.setText(ResourceHelper.getString(activity, "mpg_system_notice"));
        // Each call creates a new listener, which captures that call's activity for removeView.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so the listener from the latest show call runs,
                // and none runs if null was passed.
                if (closeListener != null) {
                    closeListener.onClose();
                }
                WindowViewManager.getInstance().removeView(activity, rootView);
            }
        });
    }

    public void show(final Activity activity, final String message, CloseListener closeListener) {
        this.closeListener = closeListener;
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initView(activity);
                WindowViewManager.getInstance().addView(activity, rootView, 11);
                // initView rebound contentText in this same run, so the message goes to the view
                // that was just added.
                contentText.setText(message);
            }
        });
    }

    public interface CloseListener {
        void onClose();
    }

    /**
     * 静态内部类持有单例
     */
    private static class LoadingInstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final LoadingImpl instance = new LoadingImpl();
    }
}
