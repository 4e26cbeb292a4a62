/*
 * Stores pending OrderCache objects by Java serialization, one file per key in the app's files
 * directory. Writing a key replaces its file, reading returns null when the file is absent or
 * unreadable, and removing deletes it. Errors are logged rather than thrown, so callers must treat
 * null as no stored order.
 */
package com.dropbox.mfsdk.utils;

import android.content.Context;

import com.dropbox.mfsdk.entry.OrderCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps each pending order in a file of the app's own, so it outlives the process.
 */
public class OrderCacheManager {

    private static final String TAG = "OrderCacheManager";

    public static void writeOrderInfo(Context context, String key, OrderCache orderCache) {
        // FileOutputStream truncates, so a second write for the same key replaces the first order.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, key)))) {
            out.writeObject(orderCache);
        } catch (Exception e) {
            SDKLogger.e(TAG, e.getMessage());
        }
    }

    /**
     * Null when nothing is stored under the key or it can't be read.
     */
    public static OrderCache readOrderInfo(Context context, String key) {
        File file = file(context, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Any failure, such as a class that no longer matches the stored data, is caught below
            // and gives null.
            return (OrderCache) in.readObject();
        } catch (Exception e) {
            SDKLogger.e(TAG, e.getMessage());
            return null;
        }
    }

    public static void removeOrderInfo(Context context, String key) {
        // delete's result is ignored, so removing a key with no file is not an error.
        file(context, key).delete();
    }

    private static File file(Context context, String key) {
        // The key becomes part of the file name: key "42" maps to files/mf_order_42.
        return new File(context.getFilesDir(), "mf_order_" + key);
    }
}
