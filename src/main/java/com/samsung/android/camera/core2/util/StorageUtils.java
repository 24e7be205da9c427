/*
 * Reports free bytes on the external storage directory minus a reserved 209715200-byte margin, so
 * the result is negative when less than that is free.
 */
package com.samsung.android.camera.core2.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    private static final long LOW_STORAGE_THRESHOLD = 209715200;

    public static long getAvailableInternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().toString());
        return (stat.getAvailableBlocksLong() * stat.getBlockSizeLong() - LOW_STORAGE_THRESHOLD);
    }
}
