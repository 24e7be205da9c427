/*
 * Static helpers for camera image buffers: sizing NV21 and JPEG buffers, choosing sizes that match
 * an aspect ratio, mapping between public image formats and HAL pixel-format codes, converting
 * between YUV, RGB and RGBA, pulling EXIF thumbnails out of JPEG data, rotating and decoding
 * bitmaps, and dumping buffers to files. The heavy conversions and resizes run in native code
 * loaded by the static initializer. Each Java wrapper checks its arguments, rents ByteBuffers from
 * the DirectBuffer or ImageBuffer it was given, calls the native method, hands the buffers back,
 * and turns the native return code into a boolean. The sizing helpers feed one another: the
 * allocators and the format-based getBufferSize all end in getNV21BufferSize, and the ratio
 * searches all rely on getRatio and IMAGE_RATIO_TOLERANCE. Apart from the format-name map, which
 * is filled once at class load, the fields are constants.
 */
package com.samsung.android.camera.core2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ExifInterface;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Size;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Optional;

public class ImageUtils {
    /**
     * Target aspect ratios of about 1.3333 and 1.7778. compareRatio and the size searches treat
     * two ratios as equal when they differ by strictly less than IMAGE_RATIO_TOLERANCE, so
     * 1440x1080 matches 4:3 exactly, while 2220x1080 (about 2.056) matches neither ratio.
     */
    public static final float IMAGE_RATIO_4_3 = 4.0f / 3.0f;
    public static final float IMAGE_RATIO_16_9 = 16.0f / 9.0f;
    public static final float IMAGE_RATIO_TOLERANCE = 0.02f;
    private static final CLog.Tag TAG = new CLog.Tag(ImageUtils.class.getSimpleName());
    /**
     * getPaddedNV21BufferSize aligns both width and height to this value before it builds a stride
     * description.
     */
    private static final int NV21_IMAGE_SIZE_ALIGN = 64;
    /**
     * Output pixel size used by convertToRGB, which writes packed R, G, B bytes with no alpha.
     */
    private static final int BYTES_PER_RGB_PIX = 3;
    /**
     * HAL pixel-format codes with no public ImageFormat twin. toHalPixelFormat and toImageFormat
     * translate through them, and the Y16 code is also a key in the format-name map.
     */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final int HAL_PIXEL_FORMAT_Y16 = 0x20363159;
    /**
     * Only exposed through getRGBAMakerSize; nothing else in this class reads it.
     */
    private static final int RGBA_MAKER_SIZE = 32;

	/**
     * Image processing direction
     * (Used in nativeConvertPackedNV21ToRGBA_Partial)
     */
    public static final int IMAGE_PROCESSING_DIRECTION_RIGHT = 0x1;
    /**
     * The direction codes are distinct single bits, with UNKNOWN as zero.
     * convertPackedNV21ToRGBA_Partial passes its direction argument to native code without
     * checking it against these values.
     */
    public static final int IMAGE_PROCESSING_DIRECTION_LEFT = 0x2;
    public static final int IMAGE_PROCESSING_DIRECTION_UP = 0x4;
    public static final int IMAGE_PROCESSING_DIRECTION_DOWN = 0x8;
    public static final int IMAGE_PROCESSING_DIRECTION_UNKNOWN = 0x0;

    /**
     * Error code from the native library
     * So, if native method modified, these code have to modified
     */
    private static final int NO_ERROR = 0;

    /**
     * Resampling modes for the native resize calls. Only the ordinal crosses JNI, so the order of
     * these constants is what the native side receives; reordering them changes which mode native
     * code sees.
     */
    public enum QuramResizeType {
        BILINEAR,
        BILINEAR_EX,
        FOUR_SAMPLING,
        LANCZOS;

        /**
         * Used whenever a resize wrapper is called with an empty resize-type varargs.
         */
        public static QuramResizeType getDefaultType() {
            return LANCZOS;
        }
    }

    // Worst-case bits per pixel of a JPEG for each of 11 quality steps.
    private static final float WORSTCASE_JPEG_BPP[] = {
            6.26f, 6.49f, 6.75f, 7.04f, 7.37f, 7.73f, 8.23f, 8.84f, 9.77f, 11.3f, 12.0f
    };

    /**
     * Built once at class load by an anonymous subclass whose instance initializer fills it. Keys
     * are raw format ints, including some that are not ImageFormat constants. toImageFormatString
     * falls back to "UNKNOWN" for any key not present.
     */
    private static final SparseArray IMAGE_FORMAT_STRING_MAP = new SparseArray<String>() {{
            put(ImageFormat.UNKNOWN, "UNKNOWN");
            put(ImageFormat.DEPTH16, "DEPTH16");
            put(ImageFormat.DEPTH_POINT_CLOUD, "DEPTH_POINT_CLOUD");
            put(ImageFormat.FLEX_RGB_888, "FLEX_RGB_888");
            put(ImageFormat.FLEX_RGBA_8888, "FLEX_RGBA_8888");
            put(ImageFormat.JPEG, "JPEG");
            put(ImageFormat.NV16, "NV16");
            put(ImageFormat.NV21, "NV21");
            put(ImageFormat.PRIVATE, "PRIVATE");
            put(ImageFormat.RAW10, "RAW10");
            put(ImageFormat.RAW12, "RAW12");
            put(ImageFormat.RAW_PRIVATE, "RAW_PRIVATE");
            put(ImageFormat.RAW_SENSOR, "RAW_SENSOR");
            put(ImageFormat.RGB_565, "RGB_565");
            put(ImageFormat.YUV_420_888, "YUV_420_888");
            put(ImageFormat.YUV_422_888, "YUV_422_888");
            put(ImageFormat.YUV_444_888, "YUV_444_888");
            put(ImageFormat.YUY2, "YUY2");
            put(ImageFormat.YV12, "YV12");
            put(-1, "HEIF");
            put(538982489, "Y8");
            put(HAL_PIXEL_FORMAT_Y16, "Y16");
        }
    };

    static {
        // Runs at class initialization and binds every native method below. If the library cannot
        // be loaded, the UnsatisfiedLinkError aborts class initialization, so the pure-Java
        // helpers in this class become unusable too.
        System.loadLibrary("imageutils-jni");
    }

    /**
     * Reuses a non-null buffer as is, with no capacity check against the target size, and
     * allocates only when given null. The allocation size comes from getNV21BufferSize using the
     * target size and imageInfo's stride info, so a padded stride yields a larger buffer. The
     * rewind leaves position at zero for the next writer.
     */
    public static DirectBuffer allocateDirectBuffer(@Nullable DirectBuffer buffer,
            @NonNull ImageInfo imageInfo, @NonNull Size targetSize) {
        if (buffer == null) {
            buffer = DirectBuffer.allocate(getNV21BufferSize(targetSize, imageInfo.getStrideInfo()));
        }

        buffer.rewind();

        return buffer;
    }

    /**
     * Same reuse-or-allocate rule as allocateDirectBuffer, but for a plain direct ByteBuffer. A
     * reused buffer is rewound, which leaves its limit and contents as they were.
     */
    public static ByteBuffer allocateDirectByteBuffer(@Nullable ByteBuffer buffer,
            @NonNull ImageInfo imageInfo, @NonNull Size targetSize) {
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(
                    getNV21BufferSize(targetSize, imageInfo.getStrideInfo()));
        }

        buffer.rewind();

        return buffer;
    }

    /**
     * Array variant: there is no position to reset, so a non-null array is returned untouched even
     * if it is shorter than the computed NV21 size.
     */
    public static byte[] allocateByteBuffer(@Nullable byte[] buffer, @NonNull ImageInfo imageInfo,
            @NonNull Size targetSize) {
        if (buffer == null) {
            buffer = new byte[getNV21BufferSize(targetSize, imageInfo.getStrideInfo())];
        }

        return buffer;
    }

    /**
     * Turns the raw estimate from computeInitialSampleSize into a decoder sample size. Estimates
     * up to 8 round up to a power of two; larger ones round up to a multiple of 8. For example, 3
     * becomes 4, 5 becomes 8, 9 becomes 16 and 17 becomes 24.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * Converts a three-plane 4:2:0 YUV Image into packed RGB, three bytes per pixel, row by row
     * with no padding; null input gives null. Each plane is addressed through its own row and
     * pixel strides, so both planar and interleaved chroma layouts are handled. The returned
     * direct buffer is rewound, and the plane buffers are rewound again on exit so their positions
     * are back at zero.
     */
    public static ByteBuffer convertToRGB(Image YuvImg) {
        if (YuvImg == null) return null;
        int w = YuvImg.getWidth();
        int h = YuvImg.getHeight();

        // Capacity is exactly width*3*height. Each image row adds one finalRow of 3*w bytes, so h
        // rows fill it; for example, 640x480 gives 921600 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(w * BYTES_PER_RGB_PIX * h);

        Image.Plane yPlane = YuvImg.getPlanes()[0];
        Image.Plane uPlane = YuvImg.getPlanes()[1];
        Image.Plane vPlane = YuvImg.getPlanes()[2];

        ByteBuffer yBuf = yPlane.getBuffer();
        ByteBuffer uBuf = uPlane.getBuffer();
        ByteBuffer vBuf = vPlane.getBuffer();

        yBuf.rewind();
        uBuf.rewind();
        vBuf.rewind();

        int yRowStride = yPlane.getRowStride();
        int vRowStride = vPlane.getRowStride();
        int uRowStride = uPlane.getRowStride();

        int yPixStride = yPlane.getPixelStride();
        int vPixStride = vPlane.getPixelStride();
        int uPixStride = uPlane.getPixelStride();

        // Each row scratch array spans from the first to the last sample the row needs,
        // pixelStride*(n-1)+1 bytes, rather than a whole rowStride. This keeps a bulk get from
        // reading past the row's last sample, which matters on the last row, where a plane buffer
        // can end right after that sample. The chroma arrays hold w/2 samples because chroma is
        // halved horizontally.
        byte[] yuvPix = {0, 0, 0};
        byte[] yFullRow = new byte[yPixStride * (w - 1) + 1];
        byte[] uFullRow = new byte[uPixStride * (w / 2 - 1) + 1];
        byte[] vFullRow = new byte[vPixStride * (w / 2 - 1) + 1];
        byte[] finalRow = new byte[BYTES_PER_RGB_PIX * w];
        for (int i = 0; i < h; i++) {
            // Each chroma row serves two consecutive image rows, and below each chroma sample
            // serves two columns (halfW), which gives the 2x2 subsampling of 4:2:0.
            int halfH = i / 2;
            // Positioning absolutely for each row means earlier reads never shift where the next
            // row starts.
            yBuf.position(yRowStride * i);// Y data
            yBuf.get(yFullRow);
            uBuf.position(uRowStride * halfH);// U data
            uBuf.get(uFullRow);
            vBuf.position(vRowStride * halfH);// V data
            vBuf.get(vFullRow);
            for (int j = 0; j < w; j++) {
                int halfW = j / 2;
                yuvPix[0] = yFullRow[yPixStride * j];
                yuvPix[1] = uFullRow[uPixStride * halfW];
                yuvPix[2] = vFullRow[vPixStride * halfW];
                // Writes this pixel's three bytes at j*3 inside finalRow; yuvToRgb reads only the
                // first three entries of yuvPix.
                yuvToRgb(yuvPix, j * BYTES_PER_RGB_PIX, finalRow);
            }
            buf.put(finalRow);
        }

        yBuf.rewind();
        uBuf.rewind();
        vBuf.rewind();
        buf.rewind();
        return buf;
    }

    /**
     * Converts RGBA bytes (four per pixel, alpha ignored) to NV21: a full-resolution Y plane of
     * width*height bytes followed by interleaved V,U pairs. Chroma is taken from the top-left
     * pixel of each 2x2 block, not averaged. The output length is width*height*3/2; for 4x2 that
     * is 12 bytes, with Y in 0..7 and VU pairs at 8,9 and 10,11.
     */
    public static byte[] convertRgbaToYuv(byte[] rgba, int width, int height) {
        byte[] yuv = new byte[width * height * 3 / 2];
        // y_len marks the start of the chroma area; k counts pixels so that k*4 indexes each
        // four-byte RGBA group.
        int y_len = width * height;
        int k = 0;

        int y_index = 0;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                //R, G, B are the first three of the four bytes of each pixel in rgba
                int r = (rgba[k * 4] & 0xff);
                int g = (rgba[k * 4 + 1] & 0xff);
                int b = (rgba[k * 4 + 2] & 0xff);

                // RGB to YUV (BT.601 standard)
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // write data with NV21(YUV 4:2:0) format
                // then need to write Y-plane and UV-plane
                y = y < 0 ? 0 : Math.min(y, 255);

                yuv[y_index++] = (byte) y;
                // One VU pair is written for the top-left pixel of every whole 2x2 block, in VU
                // rows of width bytes; an odd last column or row has no room for one and gets none.
                if (j % 2 == 0 && i % 2 == 0 && i + 1 < width && j + 1 < height) {
                    // Chroma is clamped only when a pair is actually written.
                    u = u < 0 ? 0 : Math.min(u, 255);
                    v = v < 0 ? 0 : Math.min(v, 255);

                    // NV21(YUV 4:2:0) format has Chroma Order VU
                    int uv_index = y_len + (j / 2) * width + i;
                    yuv[uv_index] = (byte) v;
                    yuv[uv_index + 1] = (byte) u;
                }
                k++;
            }
        }
        return yuv;
    }

    /**
     * Converts a YUV byte array to an ARGB_8888 bitmap of width x height using the RenderScript
     * YUV-to-RGB intrinsic. The data goes into a one-dimensional U8 allocation of data.length
     * bytes, the intrinsic writes an RGBA_8888 allocation of width x height, and that allocation
     * is copied into the bitmap. The method destroys the RenderScript context it is given, along
     * with every object it created, so a caller cannot reuse rs after this call.
     */
    public static Bitmap convertYuvToRGB(RenderScript rs, @NonNull byte[] data, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        ScriptIntrinsicYuvToRGB yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(rs,
                Element.RGBA_8888(rs));

        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(data.length);
        Type.Builder bmpType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);

        Type inType = yuvType.create();
        Type outType = bmpType.create();

        Allocation convertYuvInput = Allocation.createTyped(rs, inType,
                Allocation.USAGE_SCRIPT);
        Allocation convertBmpOutput = Allocation.createTyped(rs, outType,
                Allocation.USAGE_SCRIPT);

        convertYuvInput.copyFrom(data);

        yuvToRgbScript.setInput(convertYuvInput);

        yuvToRgbScript.forEach(convertBmpOutput);
        convertBmpOutput.copyTo(bitmap);

        rs.destroy();
        inType.destroy();
        outType.destroy();
        yuvToRgbScript.destroy();
        convertYuvInput.destroy();
        convertBmpOutput.destroy();

        return bitmap;
    }

    /**
     * Upper-bound byte estimate for a JPEG of the given size. The quality selects a worst-case
     * bits-per-pixel entry, pixels*bpp/8 gives bytes, and the sum is rounded up to a multiple of
     * 16. Quality 50 or less (negatives included) uses index 0, 51..99 map to (q-46)/5 (so 51
     * gives 1 and 96 gives 10), and 100 or more gives 10. A null size gives 0.
     */
    public static int estimateJpegBufferSize(Size size, int jpegQuality) {
        if (size == null) {
            return 0;
        }

        int numPixels = size.getWidth() * size.getHeight();
        int maxJpegQualityIndex = 0;
        if (jpegQuality >= 100) {
            maxJpegQualityIndex = 10;
        } else if (jpegQuality > 50) {
            maxJpegQualityIndex = (jpegQuality - 46) / 5;
        }
        // Example: 1920x1080 at quality 95 picks index (95-46)/5 = 9 and bpp 11.3, so
        // 2073600*11.3/8 = 2928960 bytes, already a multiple of 16. The return expression relies
        // on + binding tighter than &, so 15 is added before the mask clears the low four bits.
        float bpp = WORSTCASE_JPEG_BPP[maxJpegQualityIndex];
        int alignConst = 16;
        // round up to a multiple of 16 bytes
        return (int) (numPixels * bpp / 8) + (alignConst - 1) & ~(alignConst - 1);
    }

    /**
     * Reads the EXIF thumbnail by copying the ImageBuffer's whole capacity into an array and
     * parsing it with ExifInterface. The buffer is rewound before the copy and again after,
     * leaving its position at zero. A parse failure is logged and treated like a missing
     * thumbnail; both cases return null. Otherwise the result is a rewound direct buffer holding
     * the compressed thumbnail bytes.
     */
    public static ByteBuffer extractThumbnailFromJpeg(ImageBuffer buffer) {
        if (buffer == null) {
            return null;
        }

        byte[] inputFileArr = new byte[buffer.capacity()];

        buffer.rewind();
        buffer.get(inputFileArr);
        buffer.rewind();

        ByteArrayInputStream fisIn = new ByteArrayInputStream(inputFileArr);

        ByteBuffer compressedThumbnail = null;
        ExifInterface exif = null;
        byte[] thumbnail = null;

        try {
            exif = new ExifInterface(fisIn);
            thumbnail = exif.getThumbnail();
        } catch (IOException e) {
            CLog.e(TAG, "Could not read exif tags from : " + e);
        }

        if (thumbnail != null) {
            compressedThumbnail = ByteBuffer.allocateDirect(thumbnail.length);
            compressedThumbnail.put(thumbnail);
            compressedThumbnail.rewind();
        } else {
            CLog.e(TAG, "there is no JPEG compressed thumbnail");
        }
        return compressedThumbnail;
    }

    /**
     * Stream variant that the byte-array and ByteBuffer overloads delegate to. Unlike the
     * ImageBuffer overload, it returns null immediately on an IOException; a null stream also
     * gives null.
     */
    public static ByteBuffer extractThumbnailFromJpeg(ByteArrayInputStream stream) {
        if (stream == null) {
            return null;
        }
        ByteBuffer compressedThumbnail = null;
        ExifInterface exif = null;
        byte[] thumbnail = null;

        try {
            exif = new ExifInterface(stream);
            thumbnail = exif.getThumbnail();
        } catch (IOException e) {
            CLog.e(TAG, "Could not read exif tags from : " + e);
            return null;
        }

        if (thumbnail != null) {
            compressedThumbnail = ByteBuffer.allocateDirect(thumbnail.length);
            compressedThumbnail.put(thumbnail);
            compressedThumbnail.rewind();
        } else {
            CLog.e(TAG, "there is no JPEG compressed thumbnail");
        }
        return compressedThumbnail;
    }

    /**
     * A heap buffer is parsed straight from its backing array, from the array offset to the end of
     * that array, with no copy. A direct buffer is rewound and copied in full, so its position
     * ends at its capacity.
     */
    public static ByteBuffer extractThumbnailFromJpeg(ByteBuffer jpegBuffer) {
        if (jpegBuffer == null) {
            return null;
        }
        ByteArrayInputStream fisIn = null;
        if (jpegBuffer.hasArray()) {
            fisIn = new ByteArrayInputStream(jpegBuffer.array(), jpegBuffer.arrayOffset(), jpegBuffer.array().length-jpegBuffer.arrayOffset());
        } else {
            byte[] inputFileArr = new byte[jpegBuffer.capacity()];
            jpegBuffer.rewind();
            jpegBuffer.get(inputFileArr);
            fisIn = new ByteArrayInputStream(inputFileArr);
        }

        return extractThumbnailFromJpeg(fisIn);
    }

    /**
     * Wraps the array without copying it and parses it through the stream overload.
     */
    public static ByteBuffer extractThumbnailFromJpeg(byte[] jpegArray) {
        if (jpegArray == null) {
            return null;
        }

        ByteArrayInputStream fisIn = new ByteArrayInputStream(jpegArray);

        return extractThumbnailFromJpeg(fisIn);
    }

    /**
     * Same as the stream overload, except that ExifInterface opens and reads the file at imagePath
     * itself; an unreadable file is logged and gives null.
     */
    public static ByteBuffer extractThumbnailFromJpeg(String imagePath) {
        if (imagePath == null) {
            return null;
        }

        ByteBuffer compressedThumbnail = null;
        ExifInterface exif = null;
        byte[] thumbnail = null;

        try {
            exif = new ExifInterface(imagePath);
            thumbnail = exif.getThumbnail();
        } catch (IOException e) {
            CLog.e(TAG, "Could not read exif tags from : " + e);
            return null;
        }

        if (thumbnail != null) {
            compressedThumbnail = ByteBuffer.allocateDirect(thumbnail.length);
            compressedThumbnail.put(thumbnail);
            compressedThumbnail.rewind();
        } else {
            CLog.e(TAG, "there is no JPEG compressed thumbnail");
        }
        return compressedThumbnail;
    }

    /**
     * Combines sensor orientation with display rotation: front lenses subtract the display
     * rotation and back lenses add it, and the result is reduced to 0..359. Example: front, sensor
     * 270, display 90 gives (270-90+360)%360 = 180; back, sensor 90, display 270 gives 360%360 =
     * 0. The +360 keeps the front result non-negative when the display rotation exceeds the sensor
     * orientation.
     */
    public static int getImageOrientation(int displayRotationDeg, int cameraFacing, int sensorOrientation) {
        int result;
        if(cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            result = ((sensorOrientation - displayRotationDeg) + 360) % 360;
        }
        else {
            result = (sensorOrientation + displayRotationDeg) % 360;
        }
        return result;
    }

    /**
     * Among sizes whose ratio is within IMAGE_RATIO_TOLERANCE of referRatio's, returns the one
     * with the largest pixel count. referRatio only supplies a ratio; its dimensions are not a
     * bound. Null entries are skipped, ties keep the first size seen, and the result is null when
     * nothing matches. Example: for a 4:3 reference, 4000x3000 beats 1440x1080, and 1920x1080 is
     * rejected at ratio 1.78.
     */
    public static Size getMaximumSizeInRatio(Size referRatio, Collection<Size> compareSizes) {
        if ((referRatio == null) || (compareSizes == null)) {
            return null;
        }

        Size result = null;
        float referNormalizedRatio = getRatio(referRatio);

        for (Size size : compareSizes) {
            if (size != null) {
                float normalizedRatio = getRatio(size);

                if (Math.abs(referNormalizedRatio - normalizedRatio) < IMAGE_RATIO_TOLERANCE) {
                    if (result == null || (size.getWidth() * size.getHeight()) >
                            (result.getWidth() * result.getHeight())) {
                        result = size;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Like getMaximumSizeInRatio, but a candidate must also fit inside referSize in both width and
     * height, so referSize is both the ratio and an upper bound. Example: for 1920x1440 with
     * candidates 4000x3000, 1440x1080 and 640x480, the result is 1440x1080.
     */
    public static Size getLimitedMaximumSizeInRatio(Size referSize, Collection<Size> compareSizes) {
        if ((referSize == null) || (compareSizes == null)) {
            return null;
        }

        Size result = null;
        float referNormalizedRatio = getRatio(referSize);

        for (Size size : compareSizes) {
            if (size != null) {
                if (size.getWidth() <= referSize.getWidth() &&
                        size.getHeight() <= referSize.getHeight()) {
                    float normalizedRatio = getRatio(size);

                    if (Math.abs(referNormalizedRatio - normalizedRatio) < IMAGE_RATIO_TOLERANCE) {
                        if (result == null || (size.getWidth() * size.getHeight()) >
                                (result.getWidth() * result.getHeight())) {
                            result = size;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Mirror of getMaximumSizeInRatio that picks the smallest pixel count; ties keep the first
     * matching size.
     */
    public static Size getMinimumSizeInRatio(Size referRatio, Collection<Size> compareSizes) {
        if ((referRatio == null) || (compareSizes == null)) {
            return null;
        }

        Size result = null;
        float referNormalizedRatio = getRatio(referRatio);

        for (Size size : compareSizes) {
            if (size != null) {
                float normalizedRatio = getRatio(size);

                if (Math.abs(referNormalizedRatio - normalizedRatio) < IMAGE_RATIO_TOLERANCE) {
                    if (result == null || (size.getWidth() * size.getHeight()) <
                            (result.getWidth() * result.getHeight())) {
                        result = size;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Passing null stride info sends getNV21BufferSize down the packed branch, width*height*3/2.
     */
    public static int getNV21BufferSize(Size size) {
        return getNV21BufferSize(size, null);
    }

    public static int getNV21BufferSize(int width, int height) {
        return getNV21BufferSize(width, height, null);
    }

    /**
     * A null size gives 0 rather than throwing.
     */
    public static int getNV21BufferSize(Size size, ImageInfo.StrideInfo strideInfo) {
        if (size == null) {
            return 0;
        }

        return getNV21BufferSize(size.getWidth(), size.getHeight(), strideInfo);
    }

    /**
     * Bytes needed for an NV21 frame. With stride info that is not packed, the luma plane takes
     * rowStride*heightSlice and the chroma plane rowStride*height/2; otherwise the frame is packed
     * at width*height*3/2. Example: packed 1920x1080 needs 3110400 bytes, while a row stride of
     * 1920 and a height slice of 1088 need 2088960 + 1036800 = 3125760.
     */
    public static int getNV21BufferSize(int width, int height, ImageInfo.StrideInfo strideInfo) {
        if (strideInfo != null && !strideInfo.isPackedFormat()) {
            return strideInfo.getRowStride() * strideInfo.getHeightSlice() +
                    (strideInfo.getRowStride() * height / 2);
        } else {
            return width * height * 3 / 2;
        }
    }

    /**
     * Both width and height are aligned with CalculationUtils.alignUp to NV21_IMAGE_SIZE_ALIGN.
     * The aligned values go into a StrideInfo built for the size, and getNV21BufferSize sizes the
     * frame from that stride description. A null size gives 0.
     */
    public static int getPaddedNV21BufferSize(Size size) {
        if (size == null) {
            return 0;
        }

        int width = CalculationUtils.alignUp(size.getWidth(), NV21_IMAGE_SIZE_ALIGN);
        int height = CalculationUtils.alignUp(size.getHeight(), NV21_IMAGE_SIZE_ALIGN);

        return getNV21BufferSize(size, new ImageInfo.StrideInfo(size, width, height));
    }

    public static int getBufferSize(Size size, int format, ImageInfo.StrideInfo strideInfo) {
        if (size == null) {
            return 0;
        }

        return getBufferSize(size.getWidth(), size.getHeight(), format, strideInfo);
    }

    /**
     * YUV_420_888 is sized as NV21, taking the stride info into account. Any other format uses
     * ImageFormat.getBitsPerPixel, which returns -1 for formats without a fixed per-pixel size,
     * and such formats leave the result at 0. Example: RGB_565 at 640x480 is 16 bits per pixel, so
     * 640*480*16/8 = 614400.
     */
    public static int getBufferSize(int width, int height, int format, ImageInfo.StrideInfo strideInfo) {
        int bufferSize = 0;

        switch(format) {
            case ImageFormat.YUV_420_888:
                bufferSize = getNV21BufferSize(width, height, strideInfo);
                break;
            default:
                int bitsPerPixel = ImageFormat.getBitsPerPixel(format);
                if (bitsPerPixel > 0) {
                    bufferSize = width * height * bitsPerPixel / 8;
                }
                break;
        }

        return bufferSize;
    }

    public static int getRGBAMakerSize() {
        return RGBA_MAKER_SIZE;
    }

    /**
     * Among ratio matches, picks the size whose pixel count is closest to referRatio's own pixel
     * count, so here the reference's dimensions matter and not just its shape. Example: for
     * 1600x1200 (1920000) with candidates 1440x1080 (1555200) and 2048x1536 (3145728), the
     * differences are 364800 and 1225728, so 1440x1080 wins. Ties keep the first match.
     */
    public static Size getNearestSizeInRatio(Size referRatio, Collection<Size> compareSizes) {
        if ((referRatio == null) || (compareSizes == null)) {
            return null;
        }

        float referNormalizedRatio = getRatio(referRatio);
        Size result = null;

        for (Size size : compareSizes) {
            if (size != null) {
                float normalizedRatio = getRatio(size);

                if (Math.abs(referNormalizedRatio - normalizedRatio) < IMAGE_RATIO_TOLERANCE) {
                    if (result == null ||
                            Math.abs(referRatio.getWidth() * referRatio.getHeight() - size.getWidth() * size.getHeight()) <
                                Math.abs(referRatio.getWidth() * referRatio.getHeight() - result.getWidth() * result.getHeight())) {
                        result = size;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds a size with the given width and a height derived from referRatio's shape, truncated
     * and then made even by subtracting one. Example: 16:9 with width 1001 gives 1001/1.7778 =
     * 563.06, truncated to 563 and then lowered to 562. A height of zero or less is left
     * unchanged.
     */
    public static Size getNearestSizeWithFixedWidth(Size referRatio, int baseWidth) {
        float referNormalizedRatio = getRatio(referRatio);
        int height = (int) (baseWidth / referNormalizedRatio);

        if (height > 0) {
            height = height % 2 == 0 ? height : height - 1;
        }

        CLog.i(TAG, "size : " + baseWidth + ", " + height);

        return new Size(baseWidth, height);
    }

    /**
     * Opposite of getImageOrientation, computed as (360 - angle) % 360: 90 becomes 270, and 0
     * stays 0 because of the modulo.
     */
    public static int getObjectOrientation(int displayRotationDeg, int cameraFacing, int sensorOrientation) {
        return (360 - getImageOrientation(displayRotationDeg, cameraFacing, sensorOrientation)) % 360;
    }

    /**
     * Calculating the ratio
     * @param size The size
     * @return The ratio from the given size
     */
    public static float getRatio(Size size) {
        if (size == null) {
            return 0.0f;
        }

        // abs makes a negative dimension still yield a positive ratio. A zero height gives
        // infinity and 0/0 gives NaN; both are replaced by 0, so callers comparing ratios never
        // see a non-finite value.
        float ratio = Math.abs((float) size.getWidth() / size.getHeight());
        if (Float.isInfinite(ratio) || Float.isNaN(ratio)) {
            ratio = 0.0f;
        }

        return ratio;
    }

    /**
     * The comparison is strict: a difference of exactly the tolerance does not count as equal.
     */
    public static boolean compareRatio(float ratioA, float ratioB) {
        return Math.abs(ratioA - ratioB) < IMAGE_RATIO_TOLERANCE;
    }

    /**
     * @param actWidth    Actual width of image to be decoded.
     * @param actHeight   Actual height of image to be decoded.
     * @param desWidth    Desired width of image to receive.
     * @param desHeight   Desired height of image to receive.
     * @return The sample size
     */
    public static int getSampleSize(int actWidth, int actHeight, int desWidth, int desHeight) {
        // Each side's reduction factor is rounded to the nearest integer, and the larger factor
        // wins. Example: 4000x3000 to 1000x800 gives round(3.75) = 4 and 4, so 4; 1000x700 to
        // 1000x1000 gives 1 and round(0.7) = 1, so 1.
        final int heightRatio = Math.round((float) actHeight / (float) desHeight);
        final int widthRatio = Math.round((float) actWidth / (float) desWidth);
        // Always choose a high setting of inSampleSize
        final int inSampleSize = Math.max(heightRatio, widthRatio);
        return inSampleSize;
    }

    /**
     * Writes the bytes from the buffer's current position to its limit into fileName, overwriting
     * any existing file, then rewinds so the buffer can be read again from zero. Errors are logged
     * and swallowed; when the write throws, the rewind is skipped.
     */
    public static void dumpImage(ByteBuffer byteBuffer, String fileName) {
        CLog.i(TAG, "dumpImage: filePath=" + fileName + " capacity=",
                byteBuffer.capacity());

        FileOutputStream fop = null;
        try {
            fop = new FileOutputStream(fileName, false);
            FileChannel fileChannel = fop.getChannel();

            fileChannel.write(byteBuffer);
            fileChannel.close();
            byteBuffer.rewind();
        } catch (Exception e) {
            CLog.e(TAG, "Got exception ", e);
        } finally {
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * Has imageData fill a heap buffer sized to its capacity so the ByteBuffer overload can write
     * it, then rewinds the source ImageBuffer.
     */
    public static void dumpImage(ImageBuffer imageData, String fileName) {
        ByteBuffer buffer = ByteBuffer.allocate(imageData.capacity());
        imageData.get(buffer);
        buffer.rewind();

        ImageUtils.dumpImage(buffer, fileName);
        imageData.rewind();
    }

    /**
     * True for null, or when either side measures exactly zero.
     */
    public static boolean isInvalidRect(Rect rect) {
        if (rect == null) {
            return true;
        }

        if (rect.width() == 0 || rect.height() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Decodes JPEG bytes into a full-resolution ARGB_8888 bitmap in two passes. The first pass
     * sets inJustDecodeBounds so only the header is parsed; an outWidth or outHeight of -1 means
     * the header could not be read, and the method returns null before any pixels are allocated.
     * The second pass reuses the same options with bounds-only turned off and no subsampling. An
     * OutOfMemoryError in either decode is caught and gives null.
     */
    public static Bitmap makeBitmap(byte[] jpegData) {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
            if (options.mCancel || options.outWidth == -1
                    || options.outHeight == -1) {
                CLog.e(TAG, "Got oom exception " + options.mCancel + ", " + options.outWidth + ", " + options.outHeight);
                return null;
            }

            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        } catch (OutOfMemoryError ex) {
            CLog.e(TAG, "Got oom exception ", ex);
            return null;
        }
    }

    /**
     * Rotates about the origin; Bitmap.createBitmap fits the result to the rotated bounds. A side
     * is then center-cropped only when it exceeds twice the desired length; otherwise it is kept
     * as is. Example: 4000x3000 turned 90 degrees is 3000x4000; with 1000x1500 wanted, width 3000
     * > 2000 crops to 1000 from x=1000, and height 4000 > 3000 crops to 1500 from y=1250. A zero
     * rotation returns bm untouched, with no cropping.
     */
    public static Bitmap rotateBitmap(Bitmap bm, int desWidth, int desHeight, int rotationDegree) {
        if (rotationDegree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegree);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            CLog.v(TAG, "rotateBitmap-->degree= " + rotationDegree + ",bitmap.getWidth()= " + bm.getWidth() +
                            ",bitmap.getHeight()= " + bm.getHeight());
            CLog.v(TAG, "rotateBitmap-->desiredHeight= " + desHeight + ",(bitmap.getHeight() - desiredHeight) / 2= " +
                            (bm.getHeight() - desHeight) / 2);

            if (bm.getWidth() > desWidth * 2) {
                bm = Bitmap.createBitmap(bm, (bm.getWidth() - desWidth) / 2, 0, desWidth,
                        bm.getHeight());
            }
            if (bm.getHeight() > desHeight * 2) {
                bm = Bitmap.createBitmap(bm, 0, (bm.getHeight() - desHeight) / 2, bm.getWidth(),
                        desHeight);
            }
        }
        return bm;
    }

    /**
     * Rotates about the bitmap's center with filtering; zero degrees or a null bitmap return the
     * input. If the new bitmap cannot be allocated, the OutOfMemoryError is swallowed and the
     * unrotated input is returned, so the result alone does not show whether the rotation
     * happened.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0 || null == bitmap) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (OutOfMemoryError ex) {
        }
        return bitmap;
    }

    /**
     * Maps public formats to HAL codes. JPEG and DEPTH_POINT_CLOUD both become the blob code,
     * DEPTH16 and the raw Y16 value both become the Y16 code, and any other value passes through
     * unchanged.
     */
    public static int toHalPixelFormat(int imageFormat) {
        int format;
        switch (imageFormat) {
            case ImageFormat.JPEG:
            case ImageFormat.DEPTH_POINT_CLOUD:
                format = HAL_PIXEL_FORMAT_BLOB;
                break;
            case ImageFormat.DEPTH16:
            case HAL_PIXEL_FORMAT_Y16:
                format = HAL_PIXEL_FORMAT_Y16;
                break;
            default:
                format = imageFormat;
                break;
        }
        return format;
    }

    /**
     * Reverse of toHalPixelFormat. Because two public formats share each of those HAL codes,
     * depthEnabled chooses between them, so the round trip is not always the identity: DEPTH16
     * becomes the Y16 code and comes back as that raw code when depthEnabled is false.
     */
    public static int toImageFormat(int halPixelFormat, boolean depthEnabled) {
        int format;
        switch (halPixelFormat) {
            case HAL_PIXEL_FORMAT_BLOB:
                format = depthEnabled ? ImageFormat.DEPTH_POINT_CLOUD : ImageFormat.JPEG;
                break;
            case HAL_PIXEL_FORMAT_Y16:
                format = depthEnabled ? ImageFormat.DEPTH16 : HAL_PIXEL_FORMAT_Y16;
                break;
            default:
                format = halPixelFormat;
                break;
        }
        return format;
    }

    /**
     * SparseArray.get returns null for an absent key, and Optional turns that null into "UNKNOWN".
     * The cast is needed because the map field is declared with a raw type.
     */
    public static String toImageFormatString(int format) {
        return (String) Optional.ofNullable(IMAGE_FORMAT_STRING_MAP.get(format))
                .orElse("UNKNOWN");
    }

    /**
     * Converts one Y, Cb, Cr triple from yuvData[0..2] to RGB and stores it at
     * rgb[offset..offset+2]; offset indexes the output only. Each result is clamped to 0..255
     * before the narrowing cast, so 255 is stored as the byte -1, which has the same bit pattern.
     * Example: Y=0, Cb=128, Cr=255 gives R = 1.402*127 = 178, G of about -90.7 clamped to 0, and B
     * = 0. Null arrays return without writing.
     */
    public static void yuvToRgb(byte[] yuvData, int offset, byte[] rgb) {
        if (yuvData == null || rgb == null) return;
        float Y, Cb, Cr;
        float R, G, B;

        Y  = (float) (0xff & yuvData[0]);
        Cb = (float) (0xff & yuvData[1]);
        Cr = (float) (0xff & yuvData[2]);

        R = Y + 1.402f * (Cr - 128);
        G = Y - 0.34414f * (Cb - 128) - 0.71414f * (Cr - 128);
        B = Y + 1.772f * (Cb - 128);

        final int MIN_COLOR_VALUE = 0;
        final int MAX_COLOR_VALUE = 0xff;
        rgb[offset] = (byte) Math.max(MIN_COLOR_VALUE, Math.min(MAX_COLOR_VALUE, R));
        rgb[offset + 1] = (byte) Math.max(MIN_COLOR_VALUE, Math.min(MAX_COLOR_VALUE, G));
        rgb[offset + 2] = (byte) Math.max(MIN_COLOR_VALUE, Math.min(MAX_COLOR_VALUE, B));
    }

    /**
     * Estimates a sample size from the decoded bounds. lowerBound is the factor needed to keep the
     * pixel count at or under maxNumOfPixels; upperBound is the largest factor that keeps both
     * sides at least minSideLength. A negative argument disables its limit, with 1 or 128 used as
     * that bound. Example: 4000x3000 with maxNumOfPixels 1000000 and no side limit gives
     * ceil(sqrt(12)) = 4.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels < 0) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength < 0) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                        Math.floor(h / minSideLength));

        // When the side limit would allow less reduction than the pixel limit needs, the pixel
        // limit is returned.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels < 0) && (minSideLength < 0)) {
            return 1;
        } else if (minSideLength < 0) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Validates the buffers and sizes, then resizes RGBA data in native code. Only the first
     * varargs resize type is used, LANCZOS when none is given, and it is passed as its ordinal.
     * Any native return other than NO_ERROR is logged and gives false.
     */
    public static boolean quramResizeRGBA(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean addRgbMarker, QuramResizeType... resizeType) {
        if (srcBuf == null || dstBuf == null) {
            CLog.e(TAG, "quramResizeRGBA - src buffer(%s) or dst buffer(%s) is null", srcBuf, dstBuf);
            return false;
        }

        if (srcWidth < 1 || srcHeight < 1) {
            CLog.e(TAG, "quramResizeRGBA - srcWidth(%s) or srcHeight(%d) is invalid", srcWidth, srcHeight);
            return false;
        }

        if (dstWidth < 1 || dstHeight < 1) {
            CLog.e(TAG, "quramResizeRGBA - dstWidth(%s) or dstHeight(%d) is invalid", dstWidth, dstHeight);
            return false;
        }

        QuramResizeType usedResizeType = resizeType.length > 0 ? resizeType[0] : QuramResizeType.getDefaultType();
        int ret = nativeQuramResizeRGBA(srcBuf, dstBuf, srcWidth, srcHeight, dstWidth, dstHeight, addRgbMarker, usedResizeType.ordinal());
        if (ret != NO_ERROR) {
            CLog.e(TAG, "quramResizeRGBA - nativeQuramResizeRGBA fail(%d)", ret);
            return false;
        }

        return true;
    }

    /**
     * DirectBuffer overload: rents a ByteBuffer from each side, delegates to the ByteBuffer
     * overload for validation and the native call, and returns both buffers before reporting the
     * result, so a false result still gives them back.
     */
    public static boolean quramResizeRGBA(@Nullable DirectBuffer srcDirectBuf, @Nullable DirectBuffer dstDirectBuf,
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean addRgbMarker,
            QuramResizeType... resizeType) {
        if (srcDirectBuf == null  || dstDirectBuf == null) {
            CLog.e(TAG, "quramResizeRGBA - src buffer(%s) or dst buffer(%s) is null", srcDirectBuf, dstDirectBuf);
            return false;
        }

        ByteBuffer srcBuf = srcDirectBuf.rentByteBuffer();
        ByteBuffer dstBuf = dstDirectBuf.rentByteBuffer();

        boolean ret = quramResizeRGBA(srcBuf, dstBuf, srcWidth, srcHeight, dstWidth, dstHeight, addRgbMarker, resizeType);

        srcDirectBuf.returnByteBuffer(srcBuf);
        dstDirectBuf.returnByteBuffer(dstBuf);

        return ret;
    }

    /**
     * Resizes packed NV21 to packed NV21, with the same checks and resize-type selection as the
     * ByteBuffer RGBA resize but no marker flag.
     */
    public static boolean quramResizePackedNV21(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight, int dstWidth, int dstHeight, QuramResizeType... resizeType) {
        if (srcBuf == null || dstBuf == null) {
            CLog.e(TAG, "quramResizePackedNV21 - src buffer(%s) or dst buffer(%s) is null", srcBuf, dstBuf);
            return false;
        }

        if (srcWidth < 1 || srcHeight < 1) {
            CLog.e(TAG, "quramResizePackedNV21 - srcWidth(%s) or srcHeight(%d) is invalid", srcWidth, srcHeight);
            return false;
        }

        if (dstWidth < 1 || dstHeight < 1) {
            CLog.e(TAG, "quramResizePackedNV21 - dstWidth(%s) or dstHeight(%d) is invalid", dstWidth, dstHeight);
            return false;
        }

        QuramResizeType usedResizeType = resizeType.length > 0 ? resizeType[0] : QuramResizeType.getDefaultType();
        int ret = nativeQuramResizePackedNV21(srcBuf, dstBuf, srcWidth, srcHeight, dstWidth, dstHeight, usedResizeType.ordinal());
        if (ret != NO_ERROR) {
            CLog.e(TAG, "quramResizePackedNV21 - nativeQuramResizePackedNV21 fail(%d)", ret);
            return false;
        }

        return true;
    }

    /**
     * Same rent, delegate and return sequence as the DirectBuffer RGBA resize.
     */
    public static boolean quramResizePackedNV21(@Nullable DirectBuffer srcDirectBuf, @Nullable DirectBuffer dstDirectBuf,
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, QuramResizeType... resizeType) {
        if (srcDirectBuf == null  || dstDirectBuf == null) {
            CLog.e(TAG, "quramResizePackedNV21 - src buffer(%s) or dst buffer(%s) is null", srcDirectBuf, dstDirectBuf);
            return false;
        }

        ByteBuffer srcBuf = srcDirectBuf.rentByteBuffer();
        ByteBuffer dstBuf = dstDirectBuf.rentByteBuffer();

        boolean ret = quramResizePackedNV21(srcBuf, dstBuf, srcWidth, srcHeight, dstWidth, dstHeight, resizeType);

        srcDirectBuf.returnByteBuffer(srcBuf);
        dstDirectBuf.returnByteBuffer(dstBuf);

        return ret;
    }


    /**
     * The source is NV21 stored in a padded frame, given as srcPaddedWidth x srcPaddedHeight
     * alongside the real size; the destination is written packed. All six dimensions must be at
     * least 1.
     */
    public static boolean quramResizeNV21ToPackedNV21(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight,
                                               int srcPaddedWidth, int srcPaddedHeight, int dstWidth, int dstHeight, QuramResizeType... resizeType) {
        if (srcBuf == null || dstBuf == null) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - src buffer(%s) or dst buffer(%s) is null", srcBuf, dstBuf);
            return false;
        }

        if (srcWidth < 1 || srcHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - srcWidth(%s) or srcHeight(%d) is invalid", srcWidth, srcHeight);
            return false;
        }

        if (srcPaddedWidth < 1 || srcPaddedHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - srcPaddedWidth(%s) or srcPaddedHeight(%d) is invalid", srcPaddedWidth, srcPaddedHeight);
            return false;
        }

        if (dstWidth < 1 || dstHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - dstWidth(%s) or dstHeight(%d) is invalid", dstWidth, dstHeight);
            return false;
        }

        QuramResizeType usedResizeType = resizeType.length > 0 ? resizeType[0] : QuramResizeType.getDefaultType();
        int ret = nativeQuramResizeNV21ToPackedNV21(srcBuf, dstBuf, srcWidth, srcHeight, srcPaddedWidth, srcPaddedHeight, dstWidth, dstHeight, usedResizeType.ordinal());
        if (ret != NO_ERROR) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - nativeQuramResizeNV21ToPackedNV21 fail(%d)", ret);
            return false;
        }

        return true;
    }

    /**
     * Same rent, delegate and return sequence as the other DirectBuffer overloads.
     */
    public static boolean quramResizeNV21ToPackedNV21(@Nullable DirectBuffer srcDirectBuf, @Nullable DirectBuffer dstDirectBuf,
                                                      int srcWidth, int srcHeight, int srcPaddedWidth, int srcPaddedHeight, int dstWidth, int dstHeight, QuramResizeType... resizeType) {
        if (srcDirectBuf == null  || dstDirectBuf == null) {
            CLog.e(TAG, "quramResizeNV21ToPackedNV21 - src buffer(%s) or dst buffer(%s) is null", srcDirectBuf, dstDirectBuf);
            return false;
        }

        ByteBuffer srcBuf = srcDirectBuf.rentByteBuffer();
        ByteBuffer dstBuf = dstDirectBuf.rentByteBuffer();

        boolean ret = quramResizeNV21ToPackedNV21(srcBuf, dstBuf, srcWidth, srcHeight, srcPaddedWidth, srcPaddedHeight, dstWidth, dstHeight, resizeType);

        srcDirectBuf.returnByteBuffer(srcBuf);
        dstDirectBuf.returnByteBuffer(dstBuf);

        return ret;
    }

    /**
     * Resizes padded NV21 into RGBA in a single native call; the real and padded sizes and the
     * marker flag are passed through unchanged.
     */
    public static boolean quramResizeNV21ToRGBA(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight,
                                                int srcPaddedWidth, int srcPaddedHeight, int dstWidth, int dstHeight, boolean addRgbMarker, QuramResizeType... resizeType) {
        if (srcBuf == null || dstBuf == null) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - src buffer(%s) or dst buffer(%s) is null", srcBuf, dstBuf);
            return false;
        }

        if (srcWidth < 1 || srcHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - srcWidth(%s) or srcHeight(%d) is invalid", srcWidth, srcHeight);
            return false;
        }

        if (srcPaddedWidth < 1 || srcPaddedHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - srcPaddedWidth(%s) or srcPaddedHeight(%d) is invalid", srcPaddedWidth, srcPaddedHeight);
            return false;
        }

        if (dstWidth < 1 || dstHeight < 1) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - dstWidth(%s) or dstHeight(%d) is invalid", dstWidth, dstHeight);
            return false;
        }

        QuramResizeType usedResizeType = resizeType.length > 0 ? resizeType[0] : QuramResizeType.getDefaultType();
        int ret = nativeQuramResizeNV21ToRGBA(srcBuf, dstBuf, srcWidth, srcHeight, srcPaddedWidth, srcPaddedHeight, dstWidth, dstHeight, addRgbMarker, usedResizeType.ordinal());
        if (ret != NO_ERROR) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - nativeQuramResizeNV21ToRGBA fail(%d)", ret);
            return false;
        }

        return true;
    }

    /**
     * Same rent, delegate and return sequence as the other DirectBuffer overloads.
     */
    public static boolean quramResizeNV21ToRGBA(@Nullable DirectBuffer srcDirectBuf, @Nullable DirectBuffer dstDirectBuf,
                                                int srcWidth, int srcHeight, int srcPaddedWidth, int srcPaddedHeight, int dstWidth, int dstHeight, boolean addRgbMarker, QuramResizeType... resizeType) {
        if (srcDirectBuf == null || dstDirectBuf == null) {
            CLog.e(TAG, "quramResizeNV21ToRGBA - src buffer(%s) or dst buffer(%s) is null", srcDirectBuf, dstDirectBuf);
            return false;
        }

        ByteBuffer srcBuf = srcDirectBuf.rentByteBuffer();
        ByteBuffer dstBuf = dstDirectBuf.rentByteBuffer();

        boolean ret = quramResizeNV21ToRGBA(srcBuf, dstBuf, srcWidth, srcHeight, srcPaddedWidth, srcPaddedHeight, dstWidth, dstHeight, addRgbMarker, resizeType);

        srcDirectBuf.returnByteBuffer(srcBuf);
        dstDirectBuf.returnByteBuffer(dstBuf);

        return ret;
    }

    /**
     * Converts packed NV21 to RGBA at the same size. It checks its own sizes and hands both
     * buffers back before examining the native result, so they are returned whether or not the
     * conversion fails.
     */
    public static boolean convertPackedNV21ToRGBA(DirectBuffer srcDirectBuf, DirectBuffer dstDirectBuf, int width, int height, boolean addRgbMarker) {
        if (srcDirectBuf == null || dstDirectBuf == null) {
            CLog.e(TAG, "convertPackedNV21ToRGBA - src buffer(%s) or dst buffer(%s) is null", srcDirectBuf, dstDirectBuf);
            return false;
        }

        if (width < 1 || height < 1) {
            CLog.e(TAG, "convertPackedNV21ToRGBA - width(%s) or height(%d) is invalid", width, height);
            return false;
        }

        ByteBuffer srcBuf = srcDirectBuf.rentByteBuffer();
        ByteBuffer dstBuf = dstDirectBuf.rentByteBuffer();

        int ret = nativeConvertPackedNV21ToRGBA(srcBuf, dstBuf, width, height, addRgbMarker);

        srcDirectBuf.returnByteBuffer(srcBuf);
        dstDirectBuf.returnByteBuffer(dstBuf);

        if (ret != NO_ERROR) {
            CLog.e(TAG, "convertPackedNV21ToRGBA - nativeConvertPackedNV21ToRGBA fail(%d)", ret);
            return false;
        }

        return true;
    }

    /**
     * Converts part of a packed frame. Only the buffers and the four sizes are checked; direction,
     * rotate and stride go to native code as given, with direction expected to be one of the
     * IMAGE_PROCESSING_DIRECTION bits.
     */
    public static boolean convertPackedNV21ToRGBA_Partial(DirectBuffer srcDirectBuf, DirectBuffer dstDirectBuf, int direction,
                                                          int width, int height, int partialWidth, int partialHeight, boolean addRgbMarker, int rotate, int stride) {
        if (srcDirectBuf == null || dstDirectBuf == null) {
            CLog.e(TAG, "convertPackedNV21ToRGBA_Partial - src buffer(%s) or dst buffer(%s) is null", srcDirectBuf, dstDirectBuf);
            return false;
        }

        if (width < 1 || height < 1) {
            CLog.e(TAG, "convertPackedNV21ToRGBA_Partial - width(%s) or height(%d) is invalid", width, height);
            return false;
        }

        if (partialWidth < 1 || partialHeight < 1) {
            CLog.e(TAG, "convertPackedNV21ToRGBA_Partial - partialWidth(%s) or partialHeight(%d) is invalid", partialWidth, partialHeight);
            return false;
        }

        ByteBuffer srcBuf = srcDirectBuf.rentByteBuffer();
        ByteBuffer dstBuf = dstDirectBuf.rentByteBuffer();

        int ret = nativeConvertPackedNV21ToRGBA_Partial(srcBuf, dstBuf, direction, width, height, partialWidth, partialHeight, addRgbMarker, rotate, stride);

        srcDirectBuf.returnByteBuffer(srcBuf);
        dstDirectBuf.returnByteBuffer(dstBuf);

        if (ret != NO_ERROR) {
            CLog.e(TAG, "convertPackedNV21ToRGBA_Partial - nativeConvertPackedNV21ToRGBA_Partial fail(%d)", ret);
            return false;
        }

        return true;
    }

    /**
     * Repacks a strided YUV_420_888 ImageBuffer into packed NV21 in another ImageBuffer. The
     * destination must hold at least the packed size, width*height*3/2 (3110400 bytes at
     * 1920x1080). The source must carry stride info, whose row stride and height slice tell native
     * code where the padded planes lie. The destination's ImageInfo is replaced only on success.
     */
    public static boolean convertNV21ToPackedNV21(@Nullable ImageBuffer srcImageBuf, @Nullable ImageBuffer dstImageBuf) {
        if (srcImageBuf == null || dstImageBuf == null) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - source buffer (%s) or dst buffer(%s) is null", srcImageBuf, dstImageBuf);
            return false;
        }

        ImageInfo info = srcImageBuf.getImageInfo();
        Size size = info.getSize();
        if (info.getFormat() != ImageFormat.YUV_420_888) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - source format(%d) is not YUV_420_888", info.getFormat());
            return false;
        }

        if (getNV21BufferSize(size) > dstImageBuf.capacity()) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - destination buffer capacity(%d) is too small", dstImageBuf.capacity());
            return false;
        }

        ImageInfo.StrideInfo strideInfo = info.getStrideInfo();
        if (strideInfo == null) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - source strideInfo is null");
            return false;
        }

        ByteBuffer srcBuf = srcImageBuf.rentByteBuffer();
        ByteBuffer dstBuf = dstImageBuf.rentByteBuffer();

        int ret = nativeConvertNV21ToPackedNV21(srcBuf, dstBuf, size.getWidth(), size.getHeight(), strideInfo.getRowStride(), strideInfo.getHeightSlice());

        srcImageBuf.returnByteBuffer(srcBuf);
        dstImageBuf.returnByteBuffer(dstBuf);

        if (ret != NO_ERROR) {
            CLog.e(TAG, "convertNV21ToPackedNV21 - nativeConvertNV21ToPackedNV21 fail(%d)", ret);
            return false;
        }

        // setImageInfo must run first, because the stride info for the unpadded size is then set
        // on whatever info the destination now reports.
        dstImageBuf.setImageInfo(info);
        dstImageBuf.getImageInfo().setStrideInfo(new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()));

        return true;
    }

    /**
     * Packs a YUV_420_888 camera Image into NV21 in dst. Each plane's buffer, row stride and pixel
     * stride are passed to native code, so the plane layout is described to it rather than
     * assumed. The capacity check uses the packed size width*height*3/2. On success, dst's info is
     * taken from the image and given a stride info for the unpadded size.
     */
    public static boolean convertFlexibleYuvToPackedNV21(@Nullable Image image, ImageBuffer dst) {
        if (image == null || dst == null) {
            CLog.e(TAG, "convertFlexibleYuvToPackedNV21 - source image (%s) or dst buffer(%s) is null", image, dst);
            return false;
        }

        if (image.getFormat() != ImageFormat.YUV_420_888) {
            CLog.e(TAG, "convertFlexibleYuvToPackedNV21 - source image format(%d) is not YUV_420_888", image.getFormat());
            return false;
        }

        if (getNV21BufferSize(image.getWidth(), image.getHeight()) > dst.capacity()) {
            CLog.e(TAG, "convertFlexibleYuvToPackedNV21 - dst buffer capacity(%d) is too small", dst.capacity());
            return false;
        }

        Image.Plane[] planes = image.getPlanes();
        // The arrays are sized for the three planes of a YUV_420_888 image; the loop fills them up
        // to planes.length.
        ByteBuffer[] yuvBufs = new ByteBuffer[3];
        int[] rowStrides = new int[3];
        int[] pixelStrides = new int[3];
        Size size = new Size(image.getWidth(), image.getHeight());

        for (int i = 0; i < planes.length; i++) {
            yuvBufs[i] = planes[i].getBuffer();
            rowStrides[i] = planes[i].getRowStride();
            pixelStrides[i] = planes[i].getPixelStride();
        }

        ByteBuffer dstBuf = dst.rentByteBuffer();

        int ret = nativeConvertFlexibleYuvToPackedNV21(yuvBufs, dstBuf, size.getWidth(), size.getHeight(), rowStrides, pixelStrides);

        dst.returnByteBuffer(dstBuf);

        if (ret != NO_ERROR) {
            CLog.e(TAG, "convertFlexibleYuvToPackedNV21 - nativeConvertFlexibleYuvToPackedNV21 fail(%d)", ret);
            return false;
        }

        dst.setImageInfo(image, null);
        dst.getImageInfo().setStrideInfo(new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()));

        return true;
    }

    /**
     * Asks native code for a long offset between two plane buffers. A null plane is logged and
     * gives 0, which the caller cannot tell apart from a real zero offset.
     */
    public static long getPlaneOffset(ByteBuffer basePlane, ByteBuffer nextPlane) {
        if (basePlane == null || nextPlane == null) {
            CLog.e(TAG, "getPlaneOffset - base plane (%s) or next plane (%s) is null", basePlane, nextPlane);
            return 0;
        }

        return nativeGetPlaneOffset(basePlane, nextPlane);
    }

    /************************************************************************
     * JNI methods
     ************************************************************************/
    private static native int nativeQuramResizeRGBA(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean addRgbMarker, int resizeType);
    /**
     * Each int-returning native method here reports success as NO_ERROR (0); the Java wrappers log
     * any other value and return false.
     */
    private static native int nativeQuramResizePackedNV21(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int resizeType);
    private static native int nativeQuramResizeNV21ToPackedNV21(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight, int srcPaddedWidth, int srcPaddedHeight, int dstWidth, int dstHeight, int resizeType);
    private static native int nativeQuramResizeNV21ToRGBA(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight, int srcPaddedWidth, int srcPaddedHeight, int dstWidth, int dstHeight, boolean addRgbMarker, int resizeType);
    private static native int nativeConvertPackedNV21ToRGBA(ByteBuffer srcBuf, ByteBuffer dstBuf, int width, int height, boolean addRgbMarker);
    private static native int nativeConvertPackedNV21ToRGBA_Partial(ByteBuffer srcBuf, ByteBuffer dstBuf, int direction, int width, int height, int partialWidth, int partialHeight, boolean addRgbMarker, int rotate, int stride);
    private static native int nativeConvertNV21ToPackedNV21(ByteBuffer srcBuf, ByteBuffer dstBuf, int srcWidth, int srcHeight, int srcPaddedWidth, int srcPaddedHeight);
    private static native int nativeConvertFlexibleYuvToPackedNV21(ByteBuffer[] planes, ByteBuffer dstBuf, int imageWidth, int imageHeight, int[] rowStrides, int[] pixelStrides);
    private static native long nativeGetPlaneOffset(ByteBuffer basePlane, ByteBuffer nextPlane);
}
