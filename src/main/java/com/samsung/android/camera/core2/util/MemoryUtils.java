/*
 * Turns a device memory level read from a floating feature into buffer limits, and checks the
 * system's free memory before a buffer pool is used. The level is compared against the five
 * DEVICE_MEMORY_LEVEL constants, from 0 (very low) to 4 (very high).
 */
package com.samsung.android.camera.core2.util;

import android.app.ActivityManager;

public class MemoryUtils {
    public static final long DEFAULT_MEMORY_MARGIN = (long) (256) * 1024 * 1024; //256MB
    public static final long DEFAULT_MAX_BUFFER_POOL_SIZE = (long) (1024) * 1024 * 1024; //1024MB
    public static final int DEVICE_MEMORY_LEVEL_VERY_LOW = 0;
    public static final int DEVICE_MEMORY_LEVEL_LOW = 1;
    public static final int DEVICE_MEMORY_LEVEL_MID = 2;
    public static final int DEVICE_MEMORY_LEVEL_HIGH = 3;
    public static final int DEVICE_MEMORY_LEVEL_VERY_HIGH = 4;
    private static final CLog.Tag TAG = new CLog.Tag(MemoryUtils.class.getSimpleName());

    public static int getDeviceMemoryLevel() {
        return FloatingFeatureUtils.getFeatureInt("SEC_FLOATING_FEATURE_CAMERA_CONFIG_MEMORY_USAGE_LEVEL");
    }

    /**
     * Memory is checked first: it needs availMem of at least the system threshold plus the 256 MB
     * margin. For example, a 1.2 GB threshold needs at least 1.45 GB available. Only then is the
     * requested pool compared with the 1024 MB cap. Either failure returns false and logs.
     */
    public static boolean isAvailableMemoryEnough(ActivityManager mActivityManager, long bufferPoolSize) {
        boolean result = true;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(info);
        long memNeeded = DEFAULT_MEMORY_MARGIN;
        if (memNeeded + info.threshold > info.availMem) {
            result = false;
            CLog.w(TAG, "available memory is not enough : available mem %d, threshold %d, PoolSize %d",
                    info.availMem, memNeeded + info.threshold, bufferPoolSize);
        } else if (DEFAULT_MAX_BUFFER_POOL_SIZE < bufferPoolSize) {
            result = false;
            CLog.w(TAG, "Exceed max buffer pool size %d", bufferPoolSize);
        }
        return result;
    }

    public static int getYuvImageReaderMaxBufferCount() {
        // Only the very-high level gets 7 buffers; every other value, including unknown ones, gets
        // 5.
        return MemoryUtils.DEVICE_MEMORY_LEVEL_VERY_HIGH == getDeviceMemoryLevel() ? 7 : 5;
    }

    public static int calculateBufferPoolSize() {
        int bufferPoolSize = 0;
        int deviceMem = getDeviceMemoryLevel();
        // Levels 0 to 4 map to 1, 5, 10, 15 and 30. Any other value returns 0.
        switch (deviceMem) {
            case MemoryUtils.DEVICE_MEMORY_LEVEL_VERY_LOW:
                bufferPoolSize = 1;
                break;
            case MemoryUtils.DEVICE_MEMORY_LEVEL_LOW:
                bufferPoolSize = 5;
                break;
            case MemoryUtils.DEVICE_MEMORY_LEVEL_MID:
                bufferPoolSize = 10;
                break;
            case MemoryUtils.DEVICE_MEMORY_LEVEL_HIGH:
                bufferPoolSize = 15;
                break;
            case MemoryUtils.DEVICE_MEMORY_LEVEL_VERY_HIGH:
                bufferPoolSize = 30;
                break;
            default:
                break;
        }
        return bufferPoolSize;
    }

}
