package com.samsung.android.camera.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the camera's side of an ImageReader's Surface: whoever plays the camera queues a
 * frame with queueFrame, the reader's OnImageAvailableListener fires, and acquireNextImage or
 * acquireLatestImage hand back an Image with the frame's planes. Extends Robolectric's native
 * ImageReader shadow (whose images have no planes); a reader with no queued frame behaves as that
 * shadow makes it.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowFrameImageReader extends ShadowNativeImageReader {
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    private static final Map<Surface, ImageReader> sReaders = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader mRealReader;
    private final ArrayDeque<Frame> mFrames = new ArrayDeque<>();
    private int mFrameImagesOut;

    /**
     * A queued frame: its memory, plane layout and timestamp.
     */
    static final class Frame {
        final ByteBuffer memory;
        final int width;
        final int height;
        final int format;
        final int rowStride;
        final long timestamp;

        Frame(ByteBuffer memory, int width, int height, int format, int rowStride, long timestamp) {
            this.memory = memory;
            this.width = width;
            this.height = height;
            this.format = format;
            this.rowStride = rowStride;
            this.timestamp = timestamp;
        }
    }

    @Resetter
    public static void reset() {
        sReaders.clear();
    }

    /**
     * Queues a frame into the ImageReader whose Surface this is, and tells the reader's listener.
     * For YUV_420_888 (or NV21) the data is packed NV21, for JPEG the JPEG bytes, for RAW_SENSOR
     * 16-bit samples; the Image's planes are then laid out as a camera gives them (NV21 memory:
     * Y plane, then V and U interleaved; a JPEG followed by the camera footer; raw rows of 2
     * bytes a pixel). The frame also becomes the Surface's
     * current buffer (what NativeUtils copies out of a Surface). Returns false when the Surface is
     * no open ImageReader's, or the reader has another format.
     */
    public static boolean queueFrame(Surface surface, byte[] data, int width, int height, int format, long timestamp) {
        ShadowNativeUtils.setCurrentFrame(surface, data, width, height, format);
        ImageReader reader = sReaders.get(surface);
        if (reader == null) return false;
        ShadowFrameImageReader shadow = Shadow.extract(reader);
        int readerFormat = reader.getImageFormat();
        ByteBuffer memory;
        if (format == ImageFormat.JPEG && readerFormat == ImageFormat.JPEG) {
            memory = ByteBuffer.allocateDirect(data.length + ShadowNativeUtils.JPEG_FOOTER_SIZE);
            memory.put(0, data);
            memory.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(data.length, ShadowNativeUtils.JPEG_BLOB_ID)
                    .putInt(data.length + 4, data.length);
        } else if ((format == ImageFormat.YUV_420_888 || format == ImageFormat.NV21)
                && readerFormat == ImageFormat.YUV_420_888) {
            memory = ByteBuffer.allocateDirect(Pixels.nv21Size(width, height));
            memory.put(0, data, 0, memory.capacity());
        } else if (format == ImageFormat.RAW_SENSOR && readerFormat == ImageFormat.RAW_SENSOR) {
            memory = ByteBuffer.allocateDirect(width * height * 2);
            memory.put(0, data, 0, memory.capacity());
        } else {
            return false;
        }
        int rowStride = readerFormat == ImageFormat.RAW_SENSOR ? width * 2 : width;
        synchronized (shadow.mFrames) {
            if (!reflector(ImageReaderReflector.class, reader).getIsReaderValid()) return false;
            shadow.mFrames.add(new Frame(memory, width, height, readerFormat, rowStride, timestamp));
        }
        reflector(ImageReaderReflector.class).postEventFromNative(new WeakReference<>(reader));
        return true;
    }

    /**
     * The ImageReader whose Surface this is, or null.
     */
    static ImageReader readerOf(Surface surface) {
        return surface == null ? null : sReaders.get(surface);
    }

    @Implementation
    @Override
    protected Surface getSurface() {
        // The superclass reads its own real-object field, which is not injected into a subclass.
        ReflectionHelpers.setField(ShadowNativeImageReader.class, this, "realImageReader", mRealReader);
        Surface surface = super.getSurface();
        if (surface != null) sReaders.put(surface, mRealReader);
        return surface;
    }

    /**
     * Hands the oldest queued frame to the Image; without one, a YUV, JPEG or RAW_SENSOR reader
     * has no buffer and any other reader asks the native one.
     */
    @Implementation
    protected int nativeImageSetup(Image image) {
        Frame frame;
        synchronized (mFrames) {
            if (mFrames.isEmpty()) {
                // The host's native reader has no YUV, JPEG or raw buffers to give.
                int format = mRealReader.getImageFormat();
                return format == ImageFormat.YUV_420_888 || format == ImageFormat.JPEG
                        || format == ImageFormat.RAW_SENSOR ? ACQUIRE_NO_BUFS
                        : reflector(ImageReaderReflector.class, mRealReader).nativeImageSetup(image);
            }
            if (mFrameImagesOut >= mRealReader.getMaxImages()) return ACQUIRE_MAX_IMAGES;
            frame = mFrames.poll();
            mFrameImagesOut++;
        }
        ShadowFrameSurfaceImage surfaceImage = Shadow.extract(image);
        surfaceImage.setFrame(frame);
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestamp);
        ShadowNativeUtils.setImageMemory(image, frame.memory);
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected void nativeReleaseImage(Image image) {
        ShadowFrameSurfaceImage surfaceImage = Shadow.extract(image);
        if (surfaceImage.getFrame() == null) {
            reflector(ImageReaderReflector.class, mRealReader).nativeReleaseImage(image);
            return;
        }
        surfaceImage.setFrame(null);
        synchronized (mFrames) {
            mFrameImagesOut--;
        }
    }

    @Implementation
    protected void nativeClose() {
        synchronized (mFrames) {
            mFrames.clear();
        }
        reflector(ImageReaderReflector.class, mRealReader).nativeClose();
    }

    @ForType(ImageReader.class)
    interface ImageReaderReflector {
        @Direct
        int nativeImageSetup(Image image);

        @Direct
        void nativeReleaseImage(Image image);

        @Direct
        void nativeClose();

        @org.robolectric.util.reflector.Accessor("mIsReaderValid")
        boolean getIsReaderValid();

        @Static
        void postEventFromNative(Object selfRef);
    }
}
