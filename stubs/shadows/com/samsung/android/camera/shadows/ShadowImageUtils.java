/*
 * Replaces the native image routines of ImageUtils with Java code. Each method first checks both
 * buffers' capacities against the sizes its arguments imply, and returns -1 without writing
 * anything when either is short. Otherwise Pixels does the work, and the RGBA marker is appended
 * after the pixels when asked for. The resizes that end in RGBA resize the NV21 first, into a
 * temporary direct buffer, then convert.
 */
package com.samsung.android.camera.shadows;

import com.samsung.android.camera.core2.util.ImageUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stands in for the native library "imageutils-jni" behind core2.util.ImageUtils: the YUV packing
 * and conversions, NV21 to RGBA and the resizes. Every resize type is done bilinearly. Returns 0
 * (NO_ERROR) on success, -1 when a buffer is too small.
 */
@Implements(ImageUtils.class)
public class ShadowImageUtils {
    private static final int NO_ERROR = 0;
    private static final int ERROR = -1;
    private static final int RGBA_MARKER_SIZE = 32;

    @Implementation
    protected static int nativeQuramResizeRGBA(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight,
            int dstWidth, int dstHeight, boolean addRgbMarker, int resizeType) {
        if (srcBuf.capacity() < srcWidth * srcHeight * 4 || dstBuf.capacity() < rgbaSize(dstWidth, dstHeight, addRgbMarker)) {
            return ERROR;
        }
        Pixels.resize(srcBuf, 0, srcWidth, srcHeight, srcWidth * 4, dstBuf, 0, dstWidth, dstHeight, dstWidth * 4, 4);
        if (addRgbMarker) Pixels.putRgbaMarker(dstBuf, dstWidth * dstHeight * 4, dstWidth, dstHeight);
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeQuramResizePackedNV21(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight,
            int dstWidth, int dstHeight, int resizeType) {
        return nativeQuramResizeNV21ToPackedNV21(srcBuf, dstBuf, srcWidth, srcHeight, srcWidth, srcHeight,
                dstWidth, dstHeight, resizeType);
    }

    @Implementation
    protected static int nativeQuramResizeNV21ToPackedNV21(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth,
            int srcHeight, int srcPaddedWidth, int srcPaddedHeight, int dstWidth, int dstHeight, int resizeType) {
        if (srcBuf.capacity() < paddedNV21Size(srcPaddedWidth, srcPaddedHeight, srcHeight)
                || dstBuf.capacity() < Pixels.nv21Size(dstWidth, dstHeight)) {
            return ERROR;
        }
        Pixels.resizeNV21(srcBuf, srcWidth, srcHeight, srcPaddedWidth, srcPaddedHeight, dstBuf, dstWidth, dstHeight);
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeQuramResizeNV21ToRGBA(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight,
            int srcPaddedWidth, int srcPaddedHeight, int dstWidth, int dstHeight, boolean addRgbMarker, int resizeType) {
        if (srcBuf.capacity() < paddedNV21Size(srcPaddedWidth, srcPaddedHeight, srcHeight)
                || dstBuf.capacity() < rgbaSize(dstWidth, dstHeight, addRgbMarker)) {
            return ERROR;
        }
        ByteBuffer resized = ByteBuffer.allocateDirect(Pixels.nv21Size(dstWidth, dstHeight));
        Pixels.resizeNV21(srcBuf, srcWidth, srcHeight, srcPaddedWidth, srcPaddedHeight, resized, dstWidth, dstHeight);
        Pixels.argbToRgba(Pixels.nv21ToArgb(resized, dstWidth, dstHeight, dstWidth, dstHeight),
                dstWidth, dstHeight, dstBuf, 0, dstWidth);
        if (addRgbMarker) Pixels.putRgbaMarker(dstBuf, dstWidth * dstHeight * 4, dstWidth, dstHeight);
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeConvertPackedNV21ToRGBA(ByteBuffer srcBuf, ByteBuffer dstBuf, int width, int height,
            boolean addRgbMarker) {
        if (srcBuf.capacity() < Pixels.nv21Size(width, height) || dstBuf.capacity() < rgbaSize(width, height, addRgbMarker)) {
            return ERROR;
        }
        Pixels.argbToRgba(Pixels.nv21ToArgb(srcBuf, width, height, width, height), width, height, dstBuf, 0, width);
        if (addRgbMarker) Pixels.putRgbaMarker(dstBuf, width * height * 4, width, height);
        return NO_ERROR;
    }

    /**
     * Converts the newest partialWidth x partialHeight strip of the packed NV21 UI image: the
     * right edge for direction 1, the left edge for 2, the top for 4 and the bottom for 8. The
     * RGBA rows are stride pixels apart; the marker follows the strip.
     */
    @Implementation
    protected static int nativeConvertPackedNV21ToRGBA_Partial(ByteBuffer srcBuf, ByteBuffer dstBuf, int direction,
            int width, int height, int partialWidth, int partialHeight, boolean addRgbMarker, int rotate, int stride) {
        int rowPixels = Math.max(stride, partialWidth);
        int x0 = direction == ImageUtils.IMAGE_PROCESSING_DIRECTION_RIGHT ? width - partialWidth : 0;
        int y0 = direction == ImageUtils.IMAGE_PROCESSING_DIRECTION_DOWN ? height - partialHeight : 0;
        int pixelsEnd = ((partialHeight - 1) * rowPixels + partialWidth) * 4;
        if (partialWidth > width || partialHeight > height || srcBuf.capacity() < Pixels.nv21Size(width, height)
                || dstBuf.capacity() < pixelsEnd + (addRgbMarker ? RGBA_MARKER_SIZE : 0)) {
            return ERROR;
        }
        int[] argb = Pixels.nv21ToArgb(srcBuf, width, height, width, height);
        int[] strip = new int[partialWidth * partialHeight];
        for (int y = 0; y < partialHeight; y++) {
            System.arraycopy(argb, (y0 + y) * width + x0, strip, y * partialWidth, partialWidth);
        }
        Pixels.argbToRgba(strip, partialWidth, partialHeight, dstBuf, 0, rowPixels);
        if (addRgbMarker) Pixels.putRgbaMarker(dstBuf, pixelsEnd, partialWidth, partialHeight);
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeConvertNV21ToPackedNV21(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth,
            int srcHeight, int srcPaddedWidth, int srcPaddedHeight) {
        if (srcBuf.capacity() < paddedNV21Size(srcPaddedWidth, srcPaddedHeight, srcHeight)
                || dstBuf.capacity() < Pixels.nv21Size(srcWidth, srcHeight)) {
            return ERROR;
        }
        Pixels.packNV21(srcBuf, dstBuf, srcWidth, srcHeight, srcPaddedWidth, srcPaddedHeight);
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeConvertFlexibleYuvToPackedNV21(ByteBuffer[] planes, ByteBuffer dstBuf, int imageWidth,
            int imageHeight, int[] rowStrides, int[] pixelStrides) {
        if (planes[0] == null || planes[1] == null || planes[2] == null
                || dstBuf.capacity() < Pixels.nv21Size(imageWidth, imageHeight)) {
            return ERROR;
        }
        Pixels.flexibleToNV21(planes, dstBuf, imageWidth, imageHeight, rowStrides, pixelStrides);
        return NO_ERROR;
    }

    /**
     * The byte distance between the memory of two direct buffers.
     */
    @Implementation
    protected static long nativeGetPlaneOffset(ByteBuffer basePlane, ByteBuffer nextPlane) {
        return Pixels.address(nextPlane) - Pixels.address(basePlane);
    }

    private static int paddedNV21Size(int rowStride, int heightSlice, int height) {
        return rowStride * heightSlice + rowStride * (height / 2);
    }

    private static int rgbaSize(int width, int height, boolean addRgbMarker) {
        return width * height * 4 + (addRgbMarker ? RGBA_MARKER_SIZE : 0);
    }
}
