/*
 * An immutable device ID and size pair decoded from a flat int array. unMarshal places entries of
 * equal size next to each other while keeping input order within each group. compareTo orders
 * entries by area, largest first.
 */
package com.samsung.android.camera.core2.container;

import android.util.Size;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Wrapper class for stream configuration with device ID and size.
 */
public class SuperNightRawStreamConfig implements Comparable<SuperNightRawStreamConfig>
{
    private final int deviceId;
    private final Size size;

    public SuperNightRawStreamConfig(int deviceId, Size size)
    {
        this.deviceId = deviceId;
        this.size = size;
    }

    /**
     * Unmarshalling buffer to stream configuration array.
     *
     * In the returned list, all of the same size objects are placed together.
     *
     * @param metas     The raw array also category together metadata tag from
     *                  {@link CameraCharacteristics}
     * @return          The converted {@link SuperNightRawStreamConfig} list
     */
    public static List<SuperNightRawStreamConfig> unMarshal(int metas[])
    {
        List<SuperNightRawStreamConfig> streamConfigList = new ArrayList<>();
        if (metas == null)
            return streamConfigList;
        // Each record is five ints wide, but only the first three are read: device ID, width and
        // height. The fourth and fifth ints of each record are skipped, and the length must be a
        // multiple of five.
        for (int i = 0; i < metas.length; i += 5)
        {
            int lastIndex = streamConfigList.size(), insertIndex = lastIndex;
            Size size = new Size(metas[i + 1], metas[i + 2]);

            // Scans the whole list and keeps the position just after the last entry with the same
            // size, defaulting to the end. For records A(4000x3000), B(2000x1500) and
            // C(4000x3000), the list grows [A], then [A, B], then C lands at index 1 to give [A,
            // C, B].
            for (int currentIndex = 0; currentIndex < lastIndex; currentIndex++)
            {
                if (Objects.equals(size, streamConfigList.get(currentIndex).getSize()))
                {
                    insertIndex = currentIndex + 1;
                }
            }

            streamConfigList.add(insertIndex,
                    new SuperNightRawStreamConfig(
                    metas[i],
                    size));
        }
        return streamConfigList;
    }

    @Override
    public int compareTo(@NonNull SuperNightRawStreamConfig o)
    {
        // Larger areas sort first; equal areas return 0 whatever the device ID.
        return Integer.signum(o.size.getWidth() * o.size.getHeight() - size.getWidth() * size.getHeight());
    }

    @Override
    public boolean equals(Object obj)
    {
        return this == obj || obj instanceof SuperNightRawStreamConfig &&
                deviceId == ((SuperNightRawStreamConfig) obj).deviceId &&
                size.equals(((SuperNightRawStreamConfig) obj).size);
    }

    public int getDeviceId()
    {
        return deviceId;
    }

    public Size getSize()
    {
        return size;
    }

    @Override
    public int hashCode()
    {
        return deviceId * 31 + size.hashCode();
    }

    @Override
    public @NonNull String toString()
    {
        return "deviceId = " + deviceId + ", size = " + size;
    }
}
