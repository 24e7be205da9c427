package com.samsung.android.camera.core2.container;

import android.util.Size;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for stream configuration with format, size and input/output type.
 */
public class StreamConfig implements Comparable<StreamConfig>
{
    /**
     * Holds the converted image format, not the raw metadata value.
     */
    private final int format;
    private final Size size;
    private final boolean isInput;

    public StreamConfig(int format, Size size, boolean isInput)
    {
        this.format = format;
        this.size = size;
        this.isInput = isInput;
    }

    /**
     * Unmarshalling buffer to stream configuration array.
     *
     * @param metas     The raw array also category together metadata tag from
     *                  {@link CameraCharacteristics}
     * @param forDepth  If target array is a depth array or not
     * @return          The converted {@link StreamConfig} list
     */
    public static List<StreamConfig> unMarshal(int metas[], boolean forDepth)
    {
        List<StreamConfig> streamConfigList = new ArrayList<>();
        if (metas == null)
            return streamConfigList;
        // Four ints per entry: raw format, width, height, direction flag. The format is converted
        // with the depth flag applied, and any flag value greater than 0 marks an input stream.
        for (int i = 0; i < metas.length; i += 4)
        {
            streamConfigList.add(new StreamConfig(
                    ImageUtils.toImageFormat(metas[i], forDepth),
                    new Size(metas[i + 1], metas[i + 2]),
                    metas[i + 3] > 0));
        }
        return streamConfigList;
    }

    @Override
    public int compareTo(@NonNull StreamConfig o)
    {
        // Orders by descending area. Format and direction do not affect the order.
        return Integer.signum(o.size.getWidth() * o.size.getHeight() - size.getWidth() * size.getHeight());
    }

    @Override
    public boolean equals(Object obj)
    {
        return this == obj || obj instanceof StreamConfig &&
                format == ((StreamConfig) obj).format &&
                size.equals(((StreamConfig) obj).size) &&
                isInput == ((StreamConfig) obj).isInput;
    }

    public int getFormat()
    {
        return format;
    }

    public Size getSize()
    {
        return size;
    }

    @Override
    public int hashCode()
    {
        return (format * 31 + size.hashCode()) * 31 + (isInput ? 1 : 0);
    }

    public boolean isInput()
    {
        return isInput;
    }

    @Override
    public @NonNull String toString()
    {
        return "format = " + ImageUtils.toImageFormatString(format) + ", size = " + size + ", isInput = " + isInput;
    }
}
