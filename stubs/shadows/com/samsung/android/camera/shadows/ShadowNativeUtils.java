package com.samsung.android.camera.shadows;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.SystemClock;
import android.view.Surface;

import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.NativeUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the native library "nativeutils-jni" behind core2.util.NativeUtils: an Image's
 * memory as a direct buffer, copies out of Images and Surfaces, the JPEG size and footer, YUV to
 * NV21, and the producer side of Surfaces. A Surface keeps what was set on it (dimensions,
 * format, orientation, scaling) and the last frame produced into it; a frame produced into an
 * ImageReader's Surface is queued to that reader. A Surface that was valid and no longer is
 * reports the abandoned-queue code (-19); one the host never made valid is used as it is.
 */
@Implements(NativeUtils.class)
public class ShadowNativeUtils {
    static final int JPEG_FOOTER_SIZE = 8;
    static final int JPEG_BLOB_ID = 0x00ff;
    private static final int NO_ERROR = 0;
    private static final int ENODEV = -19;
    private static final int NO_MEMORY = -12;
    private static final int BAD_VALUE = -22;
    private static final long NATIVE_CONTEXT_BASE = 0x4e43000000000000L;

    private static final Map<Surface, SurfaceState> sSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Image, ByteBuffer> sImageMemory = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Long, WeakReference<Image>> sNativeContexts = new HashMap<>();
    private static long sNextNativeContext = NATIVE_CONTEXT_BASE;

    /**
     * What a Surface holds on the producer side.
     */
    static final class SurfaceState {
        /** The Surface whose consumer gets the frames: itself, or the one a private Surface was made from. */
        Surface consumer;
        boolean wasValid;
        int width;
        int height;
        int format;
        int facing;
        int sensorOrientation;
        int scalingMode;
        boolean connected;
        /** The last frame: packed NV21 for YUV, the JPEG bytes for BLOB. */
        byte[] frame;
        int frameWidth;
        int frameHeight;
        int frameFormat;
    }

    @Resetter
    public static void reset() {
        sSurfaces.clear();
        sImageMemory.clear();
        synchronized (sNativeContexts) {
            sNativeContexts.clear();
        }
    }

    static SurfaceState stateOf(Surface surface) {
        synchronized (sSurfaces) {
            SurfaceState state = sSurfaces.get(surface);
            if (state == null) {
                state = new SurfaceState();
                state.consumer = surface;
                sSurfaces.put(surface, state);
            }
            if (surface.isValid()) state.wasValid = true;
            return state;
        }
    }

    private static boolean isAbandoned(Surface surface) {
        return stateOf(surface).wasValid && !surface.isValid();
    }

    /**
     * Records the memory that holds all planes of an Image, for the calls that read the Image as
     * one buffer (the camera stand-in registers its Images here).
     */
    static void setImageMemory(Image image, ByteBuffer memory) {
        sImageMemory.put(image, memory);
    }

    /**
     * The Image a native context handle stands for, or null.
     */
    static Image imageOf(long nativeContext) {
        synchronized (sNativeContexts) {
            WeakReference<Image> ref = sNativeContexts.get(nativeContext);
            return ref == null ? null : ref.get();
        }
    }

    /**
     * Keeps a frame as the Surface's current buffer.
     */
    static void setCurrentFrame(Surface surface, byte[] frame, int width, int height, int format) {
        SurfaceState state = stateOf(surface);
        synchronized (state) {
            state.frame = frame;
            state.frameWidth = width;
            state.frameHeight = height;
            state.frameFormat = format;
        }
    }

    /**
     * Produces a frame into the Surface: it goes to the Surface's consumer, queued to it when that
     * is an ImageReader's Surface.
     */
    private static int deliver(Surface surface, byte[] frame, int width, int height, int format) {
        if (isAbandoned(surface)) return ENODEV;
        Surface consumer = stateOf(surface).consumer;
        if (ShadowFrameImageReader.readerOf(consumer) != null) {
            if (format == ImageFormat.JPEG) frame = java.util.Arrays.copyOf(frame, jpegSize(ByteBuffer.wrap(frame)));
            ShadowFrameImageReader.queueFrame(consumer, frame, width, height, format, SystemClock.elapsedRealtimeNanos());
        } else {
            setCurrentFrame(consumer, frame, width, height, format);
        }
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeDirectBufferProduceFrame(Surface surface, DirectBuffer data, int width, int height,
            int format) {
        ByteBuffer buffer = data.rentByteBuffer();
        try {
            if (format == NativeUtils.HAL_PIXEL_FORMAT_BLOB) {
                // The JPEG bytes, with the camera footer at the end of the frame buffer.
                ByteBuffer payload = buffer.duplicate();
                byte[] blob = new byte[width * height * 4];
                int length = payload.remaining();
                payload.get(blob, 0, length);
                ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(blob.length - JPEG_FOOTER_SIZE, JPEG_BLOB_ID)
                        .putInt(blob.length - JPEG_FOOTER_SIZE + 4, length);
                return deliver(surface, blob, width, height, ImageFormat.JPEG);
            }
            if (buffer.capacity() < Pixels.nv21Size(width, height)) return BAD_VALUE;
            byte[] nv21 = new byte[Pixels.nv21Size(width, height)];
            buffer.get(0, nv21);
            return deliver(surface, nv21, width, height, ImageFormat.YUV_420_888);
        } finally {
            data.returnByteBuffer(buffer);
        }
    }

    /**
     * The memory of the whole Image: the registered one, the single plane of a JPEG, RAW or depth
     * Image, or else a copy of the YUV planes laid out as NV21 with the Y row stride.
     */
    @Implementation
    protected static ByteBuffer nativeGetBufferfromImage(Image image) {
        ByteBuffer memory = sImageMemory.get(image);
        if (memory != null) return memory.duplicate().clear();
        Image.Plane[] planes = image.getPlanes();
        if (image.getFormat() != ImageFormat.YUV_420_888) return planes[0].getBuffer().duplicate().clear();
        int rowStride = planes[0].getRowStride();
        int width = image.getWidth();
        int height = image.getHeight();
        ByteBuffer nv21 = ByteBuffer.allocateDirect(rowStride * height * 3 / 2);
        ByteBuffer packed = ByteBuffer.allocateDirect(Pixels.nv21Size(width, height));
        Pixels.flexibleToNV21(new ByteBuffer[]{planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer()},
                packed, width, height,
                new int[]{rowStride, planes[1].getRowStride(), planes[2].getRowStride()},
                new int[]{planes[0].getPixelStride(), planes[1].getPixelStride(), planes[2].getPixelStride()});
        byte[] row = new byte[width];
        for (int y = 0; y < height * 3 / 2; y++) {
            packed.get(y * width, row);
            nv21.put(y * rowStride, row);
        }
        return nv21;
    }

    /**
     * From the camera footer at the end of the buffer, or up to the JPEG end marker without one.
     */
    @Implementation
    protected static int nativeGetJpegSize(Image image) {
        return jpegSize(image.getPlanes()[0].getBuffer());
    }

    static int jpegSize(ByteBuffer buffer) {
        int capacity = buffer.capacity();
        if (capacity >= JPEG_FOOTER_SIZE) {
            ByteBuffer footer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            if (footer.getInt(capacity - JPEG_FOOTER_SIZE) == JPEG_BLOB_ID) {
                return footer.getInt(capacity - JPEG_FOOTER_SIZE + 4);
            }
        }
        for (int i = capacity - 2; i >= 0; i--) {
            if ((buffer.get(i) & 0xff) == 0xff && (buffer.get(i + 1) & 0xff) == 0xd9) return i + 2;
        }
        return capacity;
    }

    @Implementation
    protected static int nativePutByteBufferFromImage(Image image, ByteBuffer dstBuffer) {
        ByteBuffer src = nativeGetBufferfromImage(image);
        int length = image.getFormat() == ImageFormat.JPEG ? jpegSize(src) : src.capacity();
        if (dstBuffer.capacity() < length) return NO_MEMORY;
        byte[] bytes = new byte[length];
        src.get(0, bytes);
        dstBuffer.put(0, bytes);
        return NO_ERROR;
    }

    @Implementation
    protected static int nativePutByteBufferFromSurface(Surface surface, ByteBuffer dstBuffer) {
        if (isAbandoned(surface)) return ENODEV;
        SurfaceState state = stateOf(stateOf(surface).consumer);
        synchronized (state) {
            if (state.frame == null) return BAD_VALUE;
            if (dstBuffer.capacity() < state.frame.length) return NO_MEMORY;
            dstBuffer.put(0, state.frame);
        }
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeGetNativeUtilVersion() {
        return 1;
    }

    @Implementation
    protected static int nativeConvertFlexibleToNV21(ByteBuffer[] inputBufer, ByteBuffer outputBuffer, int width,
            int height, int[] rowStride, int[] pixelStride) {
        Pixels.flexibleToNV21(inputBufer, outputBuffer, width, height, rowStride, pixelStride);
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeSetSurfaceDimens(Surface surface, int width, int height) {
        if (isAbandoned(surface)) return ENODEV;
        SurfaceState state = stateOf(surface);
        state.width = width;
        state.height = height;
        return NO_ERROR;
    }

    /**
     * Reads the NV21 frame from native memory at the given address.
     */
    @Implementation
    protected static int nativeProduceFrameWithNV21(Surface surface, long data, int width, int height) {
        if (data == 0) return BAD_VALUE;
        return deliver(surface, Pixels.readNative(data, Pixels.nv21Size(width, height)), width, height,
                ImageFormat.YUV_420_888);
    }

    /**
     * A new producer Surface whose frames go to the consumer of the given one.
     */
    @Implementation
    protected static Surface nativeCreatePrivateSurface(Surface surface) {
        if (isAbandoned(surface)) return null;
        Surface privateSurface = new Surface();
        stateOf(privateSurface).consumer = stateOf(surface).consumer;
        return privateSurface;
    }

    @Implementation
    protected static int nativeSetSurfaceFormat(Surface surface, int format, boolean forDisplay) {
        if (isAbandoned(surface)) return ENODEV;
        stateOf(surface).format = format;
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeProduceFrameWithNV21FromBuffer(Surface surface, DirectBuffer data, int width,
            int height, int row_stride, int height_slice) {
        ByteBuffer buffer = data.rentByteBuffer();
        try {
            if (buffer.capacity() < row_stride * height_slice + row_stride * (height / 2)) return BAD_VALUE;
            ByteBuffer packed = ByteBuffer.allocate(Pixels.nv21Size(width, height));
            Pixels.packNV21(buffer, packed, width, height, row_stride, height_slice);
            return deliver(surface, packed.array(), width, height, ImageFormat.YUV_420_888);
        } finally {
            data.returnByteBuffer(buffer);
        }
    }

    @Implementation
    protected static int nativeSetSurfaceOrientation(Surface surface, int facing, int sensorOrientation) {
        if (isAbandoned(surface)) return ENODEV;
        SurfaceState state = stateOf(surface);
        state.facing = facing;
        state.sensorOrientation = sensorOrientation;
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeSetScalingMode(Surface surface, int scalingMode) {
        if (isAbandoned(surface)) return ENODEV;
        stateOf(surface).scalingMode = scalingMode;
        return NO_ERROR;
    }

    /**
     * The dimensions set on the Surface, else those set on its consumer, else the consumer
     * ImageReader's, else those of the consumer's last frame.
     */
    @Implementation
    protected static int nativeDetectSurfaceDimens(Surface surface, int[] buffer) {
        if (isAbandoned(surface)) return ENODEV;
        SurfaceState state = stateOf(surface);
        SurfaceState consumer = stateOf(state.consumer);
        android.media.ImageReader reader = ShadowFrameImageReader.readerOf(state.consumer);
        buffer[0] = state.width > 0 ? state.width : consumer.width > 0 ? consumer.width
                : reader != null ? reader.getWidth() : consumer.frameWidth;
        buffer[1] = state.height > 0 ? state.height : consumer.height > 0 ? consumer.height
                : reader != null ? reader.getHeight() : consumer.frameHeight;
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeConnectSurface(Surface surface) {
        if (isAbandoned(surface)) return ENODEV;
        SurfaceState state = stateOf(surface);
        if (state.connected) return BAD_VALUE;
        state.connected = true;
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeDisconnectSurface(Surface surface) {
        if (isAbandoned(surface)) return ENODEV;
        SurfaceState state = stateOf(surface);
        if (!state.connected) return BAD_VALUE;
        state.connected = false;
        return NO_ERROR;
    }

    @Implementation
    protected static int nativeProduceFrameWithYuv420(Surface surface, Image data) {
        int width = data.getWidth();
        int height = data.getHeight();
        Image.Plane[] planes = data.getPlanes();
        ByteBuffer packed = ByteBuffer.allocate(Pixels.nv21Size(width, height));
        Pixels.flexibleToNV21(new ByteBuffer[]{planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer()},
                packed, width, height,
                new int[]{planes[0].getRowStride(), planes[1].getRowStride(), planes[2].getRowStride()},
                new int[]{planes[0].getPixelStride(), planes[1].getPixelStride(), planes[2].getPixelStride()});
        return deliver(surface, packed.array(), width, height, ImageFormat.YUV_420_888);
    }

    @Implementation
    protected static int nativeGetJpegFooterSize() {
        return JPEG_FOOTER_SIZE;
    }

    /**
     * A handle that node commands can turn back into the Image (see imageOf).
     */
    @Implementation
    protected static long nativeGetNativeContext(Image image) {
        synchronized (sNativeContexts) {
            for (Map.Entry<Long, WeakReference<Image>> entry : sNativeContexts.entrySet()) {
                if (entry.getValue().get() == image) return entry.getKey();
            }
            sNativeContexts.values().removeIf(ref -> ref.get() == null);
            long context = ++sNextNativeContext;
            sNativeContexts.put(context, new WeakReference<>(image));
            return context;
        }
    }
}
