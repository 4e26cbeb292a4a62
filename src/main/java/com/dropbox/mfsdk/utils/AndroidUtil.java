/*
 * Looks up a string resource by name through ResourceUtils, for the SDK's dialogs and toasts.
 */
package com.dropbox.mfsdk.utils;

import android.content.Context;

public class AndroidUtil {

    public static String getStringResource(Context context, String name) {
        return ResourceUtils.getStringText(context, name);
    }
}
