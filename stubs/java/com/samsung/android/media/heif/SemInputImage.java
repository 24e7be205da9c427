/*
 * Stand-in for the device framework's HEIF input image (com.samsung.android.media.heif): a picture
 * in a buffer, NV21 (format 2) or RGBA (format 5). See SemHeifConverter.
 */
package com.samsung.android.media.heif;

import java.nio.ByteBuffer;

public class SemInputImage {
    final ByteBuffer mBuffer;
    final int mWidth;
    final int mHeight;
    final int mFormat;
    int mStride;
    int mSliceHeight;

    public SemInputImage(ByteBuffer buffer, int width, int height, int format) {
        mBuffer = buffer;
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    public void setStride(int stride) {
        mStride = stride;
    }

    public void setSliceHeight(int sliceHeight) {
        mSliceHeight = sliceHeight;
    }

    /**
     * Kept only: the stand-in writes no rotation (see SemHeifConverter).
     */
    public void setRotationDegree(int rotationDegree) {
    }
}
