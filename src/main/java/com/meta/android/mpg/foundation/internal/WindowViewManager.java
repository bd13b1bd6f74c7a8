/*
 * Shows views as their own windows over an activity, centred and sized to their content, and
 * switches their window flags while they are shown. Whether a view is shown is read only from its
 * parent, so no list of views is kept. Repeated adds, removes or flag changes on a detached view
 * therefore do nothing. One instance is shared through a holder class that builds it on first use.
 */
package com.meta.android.mpg.foundation.internal;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Adds views as windows over an activity and changes their window flags.
 */
public final class WindowViewManager {

    private WindowViewManager() {
    }

    /**
     * 返回静态内部类持有的单例
     */
    public static WindowViewManager getInstance() {
        return WindowViewManagerHolder.instance;
    }

    /**
     * 以给定的 WindowManager.LayoutParams 标志位把视图添加为窗口，已显示的视图不再添加
     */
    public void addView(Activity activity, View view, int flags) {
        if (isShown(view)) {
            return;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.flags = flags;
        activity.getWindowManager().addView(view, params);
    }

    /**
     * 移除视图，视图为空或未显示时什么也不做
     */
    public void removeView(Activity activity, View view) {
        if (isShown(view)) {
            // removeViewImmediate takes the window down before returning, rather than on a later
            // pass.
            activity.getWindowManager().removeViewImmediate(view);
        }
    }

    public void addFlags(Activity activity, View view, int... flags) {
        updateFlags(activity, view, flags, true);
    }

    public void clearFlags(Activity activity, View view, int... flags) {
        updateFlags(activity, view, flags, false);
    }

    private void updateFlags(Activity activity, View view, int[] flags, boolean add) {
        if (!isShown(view)) {
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        for (int flag : flags) {
            // Example: with flags FLAG_DIM_BEHIND, clearing FLAG_DIM_BEHIND gives 0 and adding it
            // ORs it back in; bits not named stay as they were.
            params.flags = add ? params.flags | flag : params.flags & ~flag;
        }
        // Changing params alone does not reach the window; updateViewLayout applies them.
        activity.getWindowManager().updateViewLayout(view, params);
    }

    private static boolean isShown(View view) {
        // A view added as a window has the window's root as its parent until it is removed.
        return view != null && view.getParent() != null;
    }

    /**
     * 静态内部类持有单例
     */
    private static class WindowViewManagerHolder {
        private static final WindowViewManager instance = new WindowViewManager();
    }
}
