package com.meta.android.mpg.foundation.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Finds layouts, view ids and strings by name in the context's package, so the library's
 * resources can be merged into the game's.
 */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    public static View inflateLayout(Context context, String name) {
        // A null root drops the layout root's layout_* attributes. WindowViewManager.addView
        // supplies a WRAP_CONTENT size instead.
        return LayoutInflater.from(context).inflate(getId(context, name, "layout"), null);
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static String getString(Context context, String name) {
        return context.getString(getId(context, name, "string"));
    }

    public static String getFormattedString(Context context, String name, Object... args) {
        return context.getString(getId(context, name, "string"), args);
    }

    private static int getId(Context context, String name, String type) {
        // Gives 0 when no resource of that name and type exists in the package; inflate and
        // getString then throw Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
