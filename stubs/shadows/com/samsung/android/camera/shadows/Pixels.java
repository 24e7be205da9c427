package com.samsung.android.camera.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stands in for the pixel code of the native helper libraries (imageutils-jni, nativeutils-jni,
 * node-jni): NV21 packing, YUV_420_888 to NV21, NV21 to RGBA, bilinear resizes, JPEG through
 * Bitmap, and the bright-region finder that the engine stand-ins report from. Buffers are read
 * from index 0 whatever their position, as native code reads them from their address.
 */
final class Pixels {
    private static final sun.misc.Unsafe UNSAFE;
    private static final long ADDRESS_OFFSET;

    static {
        try {
            Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) field.get(null);
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Pixels() {
    }

    /**
     * The native address of a direct buffer, what GetDirectBufferAddress gives.
     */
    static long address(ByteBuffer buffer) {
        return UNSAFE.getLong(buffer, ADDRESS_OFFSET);
    }

    /**
     * A copy of length bytes of native memory at the given address.
     */
    static byte[] readNative(long address, int length) {
        byte[] bytes = new byte[length];
        UNSAFE.copyMemory(null, address, bytes, sun.misc.Unsafe.ARRAY_BYTE_BASE_OFFSET, length);
        return bytes;
    }

    static int nv21Size(int width, int height) {
        return width * height * 3 / 2;
    }

    /**
     * Padded NV21 (rows of rowStride, heightSlice rows before the VU plane) to packed NV21.
     */
    static void packNV21(ByteBuffer src, ByteBuffer dst, int width, int height, int rowStride, int heightSlice) {
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            src.get(y * rowStride, row);
            dst.put(y * width, row);
        }
        int srcUv = rowStride * heightSlice;
        for (int y = 0; y < height / 2; y++) {
            src.get(srcUv + y * rowStride, row);
            dst.put(width * height + y * width, row);
        }
    }

    /**
     * YUV_420_888 planes (Y, U, V with their strides) to packed NV21: Y, then V and U interleaved.
     */
    static void flexibleToNV21(ByteBuffer[] planes, ByteBuffer dst, int width, int height,
            int[] rowStrides, int[] pixelStrides) {
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            if (pixelStrides[0] == 1) {
                planes[0].get(y * rowStrides[0], row);
            } else {
                for (int x = 0; x < width; x++) row[x] = planes[0].get(y * rowStrides[0] + x * pixelStrides[0]);
            }
            dst.put(y * width, row);
        }
        int uv = width * height;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                dst.put(uv + y * width + 2 * x, planes[2].get(y * rowStrides[2] + x * pixelStrides[2]));
                dst.put(uv + y * width + 2 * x + 1, planes[1].get(y * rowStrides[1] + x * pixelStrides[1]));
            }
        }
    }

    /**
     * Padded NV21 to ARGB colours (full-range BT.601, as JPEG uses).
     */
    static int[] nv21ToArgb(ByteBuffer src, int width, int height, int rowStride, int heightSlice) {
        int[] argb = new int[width * height];
        int uvBase = rowStride * heightSlice;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int yy = src.get(y * rowStride + x) & 0xff;
                int uvIndex = uvBase + (y / 2) * rowStride + (x & ~1);
                int v = (src.get(uvIndex) & 0xff) - 128;
                int u = (src.get(uvIndex + 1) & 0xff) - 128;
                int r = clamp(yy + (int) (1.402f * v));
                int g = clamp(yy - (int) (0.344136f * u + 0.714136f * v));
                int b = clamp(yy + (int) (1.772f * u));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    /**
     * ARGB colours to packed NV21, the chroma taken from the top-left pixel of each 2x2 block.
     */
    static void argbToNV21(int[] argb, int width, int height, ByteBuffer dst) {
        int uvBase = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                dst.put(y * width + x, (byte) clamp((int) (0.299f * r + 0.587f * g + 0.114f * b)));
                if ((y & 1) == 0 && (x & 1) == 0 && y / 2 < height / 2 && x / 2 < width / 2) {
                    int uvIndex = uvBase + (y / 2) * width + x;
                    dst.put(uvIndex, (byte) clamp((int) (0.5f * r - 0.418688f * g - 0.081312f * b) + 128));
                    dst.put(uvIndex + 1, (byte) clamp((int) (-0.168736f * r - 0.331264f * g + 0.5f * b) + 128));
                }
            }
        }
    }

    /**
     * ARGB colours to RGBA bytes, rows of stride pixels from byte offset dstOffset.
     */
    static void argbToRgba(int[] argb, int width, int height, ByteBuffer dst, int dstOffset, int stride) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int i = dstOffset + (y * stride + x) * 4;
                dst.put(i, (byte) (c >> 16));
                dst.put(i + 1, (byte) (c >> 8));
                dst.put(i + 2, (byte) c);
                dst.put(i + 3, (byte) (c >>> 24));
            }
        }
    }

    /**
     * The 32-byte RGBA marker written after the pixels: "RGBA", then width and height.
     */
    static void putRgbaMarker(ByteBuffer dst, int offset, int width, int height) {
        byte[] marker = new byte[32];
        marker[0] = 'R';
        marker[1] = 'G';
        marker[2] = 'B';
        marker[3] = 'A';
        ByteBuffer.wrap(marker).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(4, width).putInt(8, height);
        dst.put(offset, marker);
    }

    /**
     * Bilinear resize of interleaved 8-bit samples (channels per pixel), rows of the given byte
     * lengths, from and to the given byte offsets.
     */
    static void resize(ByteBuffer src, int srcOffset, int srcW, int srcH, int srcRowBytes,
            ByteBuffer dst, int dstOffset, int dstW, int dstH, int dstRowBytes, int channels) {
        float sx = dstW > 1 ? (float) (srcW - 1) / (dstW - 1) : 0;
        float sy = dstH > 1 ? (float) (srcH - 1) / (dstH - 1) : 0;
        for (int y = 0; y < dstH; y++) {
            float fy = y * sy;
            int y0 = (int) fy;
            int y1 = Math.min(y0 + 1, srcH - 1);
            float wy = fy - y0;
            for (int x = 0; x < dstW; x++) {
                float fx = x * sx;
                int x0 = (int) fx;
                int x1 = Math.min(x0 + 1, srcW - 1);
                float wx = fx - x0;
                for (int c = 0; c < channels; c++) {
                    int p00 = src.get(srcOffset + y0 * srcRowBytes + x0 * channels + c) & 0xff;
                    int p01 = src.get(srcOffset + y0 * srcRowBytes + x1 * channels + c) & 0xff;
                    int p10 = src.get(srcOffset + y1 * srcRowBytes + x0 * channels + c) & 0xff;
                    int p11 = src.get(srcOffset + y1 * srcRowBytes + x1 * channels + c) & 0xff;
                    float top = p00 + (p01 - p00) * wx;
                    float bottom = p10 + (p11 - p10) * wx;
                    dst.put(dstOffset + y * dstRowBytes + x * channels + c, (byte) Math.round(top + (bottom - top) * wy));
                }
            }
        }
    }

    /**
     * Padded NV21 to packed NV21 of another size: the Y plane and the VU plane resized apart.
     */
    static void resizeNV21(ByteBuffer src, int srcW, int srcH, int rowStride, int heightSlice,
            ByteBuffer dst, int dstW, int dstH) {
        resize(src, 0, srcW, srcH, rowStride, dst, 0, dstW, dstH, dstW, 1);
        resize(src, rowStride * heightSlice, srcW / 2, srcH / 2, rowStride,
                dst, dstW * dstH, dstW / 2, dstH / 2, dstW, 2);
    }

    static byte[] encodeJpeg(int[] argb, int width, int height, int quality) {
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Decodes a JPEG to packed NV21 of its own size, or null when it does not decode.
     */
    static ByteBuffer decodeJpegToNV21(byte[] jpeg, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length);
        if (bitmap == null) return null;
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        bitmap.recycle();
        ByteBuffer nv21 = ByteBuffer.allocateDirect(nv21Size(width, height));
        argbToNV21(argb, width, height, nv21);
        return nv21;
    }

    /**
     * Bounding box of the pixels brighter than halfway between the mean and the peak luminance,
     * or null when the frame is flat (no bright region stands out).
     */
    static Rect brightRegion(ByteBuffer luma, int width, int height, int rowStride) {
        int step = Math.max(1, Math.min(width, height) / 64);
        long sum = 0;
        int count = 0;
        int max = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int v = luma.get(y * rowStride + x) & 0xff;
                sum += v;
                count++;
                max = Math.max(max, v);
            }
        }
        int mean = (int) (sum / count);
        if (max - mean < 16) return null;
        int threshold = (mean + max) / 2;
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                if ((luma.get(y * rowStride + x) & 0xff) >= threshold) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return new Rect(left, top, Math.min(width, right + step), Math.min(height, bottom + step));
    }

    /**
     * One byte per pixel, 255 where the luminance is above the frame's mean, 0 elsewhere.
     */
    static byte[] foregroundMask(ByteBuffer luma, int width, int height, int rowStride) {
        long sum = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) sum += luma.get(y * rowStride + x) & 0xff;
        }
        int mean = (int) (sum / ((long) width * height));
        byte[] mask = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((luma.get(y * rowStride + x) & 0xff) > mean) mask[y * width + x] = (byte) 255;
            }
        }
        return mask;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
