/*
 * Resolves the SDK's resources by name and type against the host app's package at runtime. Every
 * lookup goes through getIdentifier, so the SDK needs no generated R class.
 */
package com.dropbox.mfsdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Finds the SDK's resources by name, since a game merges them under its own package.
 */
public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static Drawable getDrawable(Context context, String name) {
        return context.getResources().getDrawable(getDrawableId(context, name), context.getTheme());
    }

    public static String getStringText(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Returns 0 when no such resource exists. getStringText and getDrawable then pass 0 on to
        // Resources, which throws Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
