/*
 * Serves a frame-backed Image's width, height, format and planes from the frame that
 * ShadowFrameImageReader sets through setFrame and clears on release, unlike Android, whose
 * SurfaceImage reads them from the native buffer.
 */
package com.samsung.android.camera.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.ImageFormat;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;

/**
 * Stands in for the camera buffer behind an ImageReader's Image (the reader's SurfaceImage): an
 * Image that ShadowFrameImageReader gave a queued frame answers its size, format and planes from
 * that frame; any other asks the native reader.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowFrameSurfaceImage {
    private static final String SURFACE_PLANE = "android.media.ImageReader$SurfaceImage$SurfacePlane";

    @RealObject
    private Image mRealImage;
    private volatile ShadowFrameImageReader.Frame mFrame;

    void setFrame(ShadowFrameImageReader.Frame frame) {
        mFrame = frame;
    }

    ShadowFrameImageReader.Frame getFrame() {
        return mFrame;
    }

    /**
     * YUV_420_888 planes over the NV21 memory: Y, then U and V reading the interleaved VU rows
     * with a pixel stride of 2; a JPEG or RAW_SENSOR Image has one plane over the whole buffer.
     */
    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) {
        ShadowFrameImageReader.Frame frame = mFrame;
        if (frame == null) {
            return reflector(SurfaceImageReflector.class, mRealImage)
                    .nativeCreatePlanes(numPlanes, hardwareBufferFormat, readerUsage);
        }
        Class<?> planeClass = ReflectionHelpers.loadClass(mRealImage.getClass().getClassLoader(), SURFACE_PLANE);
        Object[] planes = (Object[]) java.lang.reflect.Array.newInstance(planeClass, numPlanes);
        if (frame.format == ImageFormat.JPEG) {
            planes[0] = plane(planeClass, 0, 0, slice(frame.memory, 0, frame.memory.capacity()));
            return planes;
        }
        if (frame.format == ImageFormat.RAW_SENSOR) {
            planes[0] = plane(planeClass, frame.rowStride, 2, slice(frame.memory, 0, frame.memory.capacity()));
            return planes;
        }
        int ySize = frame.rowStride * frame.height;
        // Unlike Android, the chroma planes are slices of the NV21 memory, and chromaLength ends
        // each at its last sample: a 4x4 frame has ySize 16 and chromaLength 4*1+3=7, so V covers
        // bytes 16..22 and U 17..23 of the 24-byte buffer.
        int chromaLength = frame.rowStride * (frame.height / 2 - 1) + frame.width - 1;
        planes[0] = plane(planeClass, frame.rowStride, 1, slice(frame.memory, 0, ySize));
        planes[1] = plane(planeClass, frame.rowStride, 2, slice(frame.memory, ySize + 1, chromaLength));
        planes[2] = plane(planeClass, frame.rowStride, 2, slice(frame.memory, ySize, chromaLength));
        return planes;
    }

    @Implementation
    protected int nativeGetWidth() {
        ShadowFrameImageReader.Frame frame = mFrame;
        return frame == null ? reflector(SurfaceImageReflector.class, mRealImage).nativeGetWidth() : frame.width;
    }

    @Implementation
    protected int nativeGetHeight() {
        ShadowFrameImageReader.Frame frame = mFrame;
        return frame == null ? reflector(SurfaceImageReflector.class, mRealImage).nativeGetHeight() : frame.height;
    }

    @Implementation
    protected int nativeGetFormat(int readerFormat) {
        ShadowFrameImageReader.Frame frame = mFrame;
        return frame == null ? reflector(SurfaceImageReflector.class, mRealImage).nativeGetFormat(readerFormat)
                : frame.format;
    }

    private Object plane(Class<?> planeClass, int rowStride, int pixelStride, ByteBuffer buffer) {
        return ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(mRealImage.getClass(), mRealImage),
                ClassParameter.from(int.class, rowStride),
                ClassParameter.from(int.class, pixelStride),
                ClassParameter.from(ByteBuffer.class, buffer));
    }

    private static ByteBuffer slice(ByteBuffer memory, int offset, int length) {
        return memory.duplicate().position(offset).limit(offset + length).slice();
    }

    @ForType(className = "android.media.ImageReader$SurfaceImage")
    interface SurfaceImageReflector {
        @Direct
        Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage);

        @Direct
        int nativeGetWidth();

        @Direct
        int nativeGetHeight();

        @Direct
        int nativeGetFormat(int readerFormat);
    }
}
