/*
 * Stand-in for the device framework's HEIF encoder (com.samsung.android.media.heif). The host has
 * no HEIF encoder, so this writes the input picture encoded as JPEG instead (through Bitmap, at the
 * given quality), with the EXIF, when given, as its APP1 segment, so that the caller's flow runs.
 * Like the device encoder it writes the result over the input in the same buffer, whose limit then
 * marks the length. No thumbnail or rotation is written.
 */
package com.samsung.android.media.heif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SemHeifConverter {
    private static final int FORMAT_RGBA = 5;
    private static final byte[] EXIF_HEADER = "Exif\0\0".getBytes(StandardCharsets.US_ASCII);

    private final int mQuality;
    private boolean mInitialized;

    private SemHeifConverter(int quality) {
        mQuality = quality;
    }

    public static class Factory {
        private Factory() {
        }

        public static SemHeifConverter create(int inputFormat, int quality) {
            return new SemHeifConverter(quality);
        }
    }

    public void initialize() {
        mInitialized = true;
    }

    public void deinitialize() {
        mInitialized = false;
    }

    /**
     * Returns the encoded length, or -1 when not initialized or when the result does not fit the
     * buffer.
     */
    public int convert(SemHeifConfig config, ByteBuffer output) {
        if (!mInitialized) {
            return -1;
        }

        SemInputImage image = config.mImage;
        Bitmap bitmap = Bitmap.createBitmap(toArgb(image), image.mWidth, image.mHeight, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, jpeg);
        byte[] encoded = addExif(jpeg.toByteArray(), config.mExif);
        if (encoded.length > output.capacity()) {
            return -1;
        }

        output.clear();
        output.put(encoded);
        output.flip();
        return encoded.length;
    }

    private static int[] toArgb(SemInputImage image) {
        int width = image.mWidth;
        int height = image.mHeight;
        ByteBuffer buffer = image.mBuffer;
        int[] argb = new int[width * height];
        if (image.mFormat == FORMAT_RGBA) {
            int rowBytes = image.mStride >= width * 4 ? image.mStride : Math.max(image.mStride, width) * 4;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * rowBytes + x * 4;
                    argb[y * width + x] = 0xFF000000 | (buffer.get(i) & 0xFF) << 16
                            | (buffer.get(i + 1) & 0xFF) << 8 | (buffer.get(i + 2) & 0xFF);
                }
            }
            return argb;
        }

        int stride = Math.max(image.mStride, width);
        int chromaStart = stride * Math.max(image.mSliceHeight, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = buffer.get(y * stride + x) & 0xFF;
                int chroma = chromaStart + (y / 2) * stride + (x & ~1);
                int v = (buffer.get(chroma) & 0xFF) - 128;
                int u = (buffer.get(chroma + 1) & 0xFF) - 128;
                int r = clamp(luma + ((359 * v) >> 8));
                int g = clamp(luma - ((88 * u + 183 * v) >> 8));
                int b = clamp(luma + ((454 * u) >> 8));
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    /**
     * Puts the EXIF right after the JPEG's start marker, as an APP1 segment that starts with
     * "Exif\0\0"; EXIF too long for one segment is left out.
     */
    private static byte[] addExif(byte[] jpeg, byte[] exif) {
        if (exif == null || exif.length == 0) {
            return jpeg;
        }
        boolean hasHeader = exif.length >= EXIF_HEADER.length
                && new String(exif, 0, EXIF_HEADER.length, StandardCharsets.US_ASCII).equals("Exif\0\0");
        int payloadLength = (hasHeader ? 0 : EXIF_HEADER.length) + exif.length;
        if (payloadLength + 2 > 0xFFFF) {
            return jpeg;
        }

        ByteBuffer result = ByteBuffer.allocate(jpeg.length + 4 + payloadLength);
        result.put(jpeg, 0, 2);
        result.put((byte) 0xFF).put((byte) 0xE1).putShort((short) (payloadLength + 2));
        if (!hasHeader) {
            result.put(EXIF_HEADER);
        }
        result.put(exif);
        result.put(jpeg, 2, jpeg.length - 2);
        return result.array();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
