/*
 * An immutable pairing of a size and an image count. unMarshal decodes these in bulk from a flat
 * int array, and compareTo orders them by pixel area. equals and hashCode cover both fields.
 */
package com.samsung.android.camera.core2.container;

import android.util.Size;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for SSM configuration.
 */
public class SsmCapability implements Comparable<SsmCapability>
{
    private final Size size;
    private final int imageCount;

    public SsmCapability(Size size, int imageCount)
    {
        this.size = size;
        this.imageCount = imageCount;
    }

    /**
     * Unmarshalling buffer to SSM configuration array.
     *
     * @param metas The raw array also category together metadata tag from {@link CameraCharacteristics}
     * @return The converted {@link SsmCapability} list
     */
    public static List<SsmCapability> unMarshal(int metas[])
    {
        List<SsmCapability> capabilityList = new ArrayList<>();
        if (metas == null)
            return capabilityList;
        // Each group of three ints is width, height and image count, so {1920, 1080, 480} yields
        // one 1920x1080 entry with count 480. The length must be a multiple of three.
        for (int i = 0; i < metas.length; i += 3)
        {
            capabilityList.add(new SsmCapability(
                    new Size(metas[i], metas[i + 1]),
                    metas[i + 2]));
        }
        return capabilityList;
    }

    @Override
    public int compareTo(@NonNull SsmCapability o)
    {
        // Subtracts the other area from this one, so, unlike the other config types here, smaller
        // sizes sort first: 1280x720 against 1920x1080 gives -1. Equal areas return 0 regardless
        // of image count.
        return Integer.signum(size.getWidth() * size.getHeight() - o.size.getWidth() * o.size.getHeight());
    }

    @Override
    public boolean equals(Object obj)
    {
        return this == obj || obj instanceof SsmCapability &&
                size.equals(((SsmCapability) obj).size) &&
                imageCount == ((SsmCapability) obj).imageCount;
    }

    public Size getSize()
    {
        return size;
    }

    public int getImageCount()
    {
        return imageCount;
    }

    @Override
    public int hashCode()
    {
        return 31 * size.hashCode() + imageCount;
    }

    @Override
    public @NonNull String toString()
    {
        return "size = " + size + ", imageCount = " + imageCount;
    }
}
