/*
 * Holds a single static storage check, and the private constructor keeps the class from being
 * instantiated.
 */
package com.ixrerio.hassouneh;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * Whether external storage, where the audio cache lies, is mounted and writable.
     */
    public static boolean isAvailable() {
        // Only the exact mounted state counts, so a read-only mount reports a different state and
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
