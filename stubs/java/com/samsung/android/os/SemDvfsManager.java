/*
 * Stand-in for the device framework's performance lock (com.samsung.android.os.SemDvfsManager),
 * which on a device holds a floor on the CPU core count or frequency for a while. Here it only
 * keeps the value and the lock state it is given. The supported tables come from the host: core
 * counts from the processors the JVM sees, frequencies from the host's cpufreq files, or null
 * where the host has none.
 */
package com.samsung.android.os;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class SemDvfsManager {
    private static final int TYPE_CORE_NUM_MIN = 14;
    private static final String CPU_FREQUENCY_FILE =
            "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";

    private final int mType;
    private int mDvfsValue;
    /** Uptime at which the lock ends; 0 while it is not held. */
    private long mLockEndTime;

    private SemDvfsManager(int type) {
        mType = type;
    }

    public static SemDvfsManager createInstance(Context context, String name, int type) {
        return new SemDvfsManager(type);
    }

    /**
     * Highest first, so entry 0 is the strongest floor.
     */
    public int[] getSupportedFrequency() {
        if (mType == TYPE_CORE_NUM_MIN) {
            int cores = Runtime.getRuntime().availableProcessors();
            int[] table = new int[cores];
            for (int i = 0; i < cores; i++) {
                table[i] = cores - i;
            }
            return table;
        }

        try {
            String[] values = new String(Files.readAllBytes(Paths.get(CPU_FREQUENCY_FILE))).trim().split("\\s+");
            return Arrays.stream(values).mapToInt(Integer::parseInt)
                    .boxed().sorted((a, b) -> b - a).mapToInt(Integer::intValue).toArray();
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    public int[] getSupportedFrequencyForSsrm() {
        return getSupportedFrequency();
    }

    public synchronized void setDvfsValue(int value) {
        mDvfsValue = value;
    }

    public synchronized void acquire(int millis) {
        mLockEndTime = SystemClock.uptimeMillis() + millis;
    }

    public synchronized void release() {
        mLockEndTime = 0;
    }
}
