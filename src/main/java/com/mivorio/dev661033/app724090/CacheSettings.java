/*
 * Allows audio caching only while external storage is mounted. Both checks read the storage state
 * on every call, so their answer changes when storage is mounted or removed.
 */
package com.mivorio.dev661033.app724090;

import android.os.Environment;

/** Whether audio may be cached: the cache directory lives on external storage. */
public class CacheSettings {

    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether downloads left queued may start again by themselves: while caching is possible. */
    public static boolean isDownloadAllowed() {
        return isEnabled();
    }
}
