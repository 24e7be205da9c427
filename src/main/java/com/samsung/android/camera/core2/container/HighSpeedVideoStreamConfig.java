/*
 * An immutable size, fps range and time limit triple. unMarshal decodes these in bulk from a flat
 * int array, and compareTo orders them by pixel area. equals and hashCode use all three fields, so
 * the type can serve as a set element or map key.
 */
package com.samsung.android.camera.core2.container;

import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for high speed video configuration with size, fps range and time limit.
 */
public class HighSpeedVideoStreamConfig implements Comparable<HighSpeedVideoStreamConfig>
{
    private final Size size;
    private final Range<Integer> fps;
    private final int timeLimit;

    public HighSpeedVideoStreamConfig(Size size, Range<Integer> fps, int timeLimit)
    {
        this.size = size;
        this.fps = fps;
        this.timeLimit = timeLimit;
    }

    /**
     * Unmarshalling buffer to high speed video configuration array.
     *
     * @param metas The raw array also category together metadata tag from {@link CameraCharacteristics}
     * @return The converted {@link HighSpeedVideoStreamConfig} list
     */
    public static List<HighSpeedVideoStreamConfig> unMarshal(int metas[])
    {
        List<HighSpeedVideoStreamConfig> highSpeedVideoStreamConfigList = new ArrayList<>();
        if (metas == null)
            return highSpeedVideoStreamConfigList;
        // Each group of five ints is width, height, fps lower, fps upper and time limit; for
        // example {1280, 720, 120, 240, 0} yields 1280x720, [120, 240], 0. The length must be a
        // multiple of five, and Range throws IllegalArgumentException if a lower bound is above
        // the upper one.
        for (int i = 0; i < metas.length; i += 5)
        {
            highSpeedVideoStreamConfigList.add(new HighSpeedVideoStreamConfig(
                    new Size(metas[i], metas[i + 1]),
                    new Range<>(metas[i + 2], metas[i + 3]),
                    metas[i + 4]));
        }
        return highSpeedVideoStreamConfigList;
    }

    @Override
    public int compareTo(@NonNull HighSpeedVideoStreamConfig o)
    {
        // Subtracts this area from the other's, so larger sizes sort first. For example, 1280x720
        // (921600) against 1920x1080 (2073600) gives +1, placing the smaller one after. Equal
        // areas return 0 whatever the fps or time limit.
        return Integer.signum(o.size.getWidth() * o.size.getHeight() - size.getWidth() * size.getHeight());
    }

    @Override
    public boolean equals(Object obj)
    {
        return this == obj || obj instanceof HighSpeedVideoStreamConfig &&
                size.equals(((HighSpeedVideoStreamConfig) obj).size) &&
                fps.equals(((HighSpeedVideoStreamConfig) obj).fps) &&
                timeLimit == ((HighSpeedVideoStreamConfig) obj).timeLimit;
    }

    public Range<Integer> getFps()
    {
        return fps;
    }

    public Size getSize()
    {
        return size;
    }

    public int getTimeLimit()
    {
        return timeLimit;
    }

    @Override
    public int hashCode()
    {
        return (size.hashCode() * 31 + fps.hashCode()) * 31 + timeLimit;
    }

    @Override
    public @NonNull String toString()
    {
        return "size = " + size + ", fps = " + fps + ", timeLimit = " + timeLimit;
    }
}
