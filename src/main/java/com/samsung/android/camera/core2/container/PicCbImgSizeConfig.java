/*
 * Pairs an image size with a physical ID string and an optional ScaleType. All three fields have
 * setters, and equals and hashCode compare by value.
 */
package com.samsung.android.camera.core2.container;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class PicCbImgSizeConfig implements Cloneable
{
    Size size;
    String physicalId;
    ScaleType scaleType;

    public PicCbImgSizeConfig(@NonNull Size size, @NonNull String physicalId)
    {
        // The two-argument form leaves scaleType null, which equals and hashCode treat as a value
        // distinct from either constant.
        this(size, physicalId, null);
    }

    public PicCbImgSizeConfig(@NonNull Size size, @NonNull String physicalId,
                              @Nullable ScaleType scaleType)
    {
        this.size = size;
        this.physicalId = physicalId;
        this.scaleType = scaleType;
    }

    public Size getSize()
    {
        return size;
    }

    public void setSize(Size size)
    {
        this.size = size;
    }

    public String getPhysicalId()
    {
        return physicalId;
    }

    public void setPhysicalId(String physicalId)
    {
        this.physicalId = physicalId;
    }

    public ScaleType getScaleType()
    {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType)
    {
        this.scaleType = scaleType;
    }

    /**
     * Calls size.equals directly, so size must be non-null, while physicalId and scaleType go
     * through Objects.equals and may be null. Every field is settable and feeds hashCode, so
     * changing one while the object sits in a hash-based collection makes it unfindable there.
     */
    @Override
    public boolean equals(Object obj)
    {
        return this == obj ||
                obj instanceof PicCbImgSizeConfig &&
                        size.equals(((PicCbImgSizeConfig) obj).size) &&
                        Objects.equals(physicalId, ((PicCbImgSizeConfig) obj).physicalId) &&
                        Objects.equals(scaleType, ((PicCbImgSizeConfig) obj).scaleType);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(size, physicalId, scaleType);
    }

    /**
     * Object.clone copies the three references into a new instance; since the class is Cloneable,
     * the declared exception is not thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public @NonNull String toString()
    {
        return "PicCbImgSizeConfig{" +
                "size=" + size +
                ", physicalId='" + physicalId + '\'' +
                ", scaleType=" + scaleType +
                '}';
    }

    public enum ScaleType
    {
        UP_SCALE,

        ORIGINAL
    }
}
