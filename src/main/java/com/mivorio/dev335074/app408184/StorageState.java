package com.mivorio.dev335074.app408184;

import android.os.Environment;

/**
 * The state of the device's shared storage, read from Environment.getExternalStorageState().
 */
public final class StorageState {
    /** True when shared storage is mounted, read-only or not. */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when shared storage is mounted for writing. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
