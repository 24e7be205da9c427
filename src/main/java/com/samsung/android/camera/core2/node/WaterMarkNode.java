/*
 * Blends a bitmap watermark into each picture buffer in NV21 layout (a Y plane, then interleaved
 * V,U) that passes through processPicture. Until both the image and the padding are set, pictures
 * are returned unchanged. The bitmap is rotated to suit the JPEG orientation and trimmed to even
 * dimensions. It is then converted to a Y plane with interleaved chroma and a parallel per-pixel
 * alpha array, and placed at a corner chosen from the padding. This prepared state is cached and
 * rebuilt only when the image, padding, orientation or picture size changes. All public methods
 * are synchronized on the node, so setters and processing never interleave.
 */
package com.samsung.android.camera.core2.node;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.util.Locale;

public class WaterMarkNode extends Node {
    private static final CLog.Tag WATERMARK_TAG = new CLog.Tag(WaterMarkNode.class.getSimpleName());

    private final NodeCallback mNodeCallback;
    /**
     * Source bitmap as stored by setWaterMarkImage; release recycles and clears it.
     */
    private Bitmap mWaterMarkBitmap;
    /**
     * Distance from the picture edges; for 90 and 270 orientations its x and y are swapped onto
     * the other axis.
     */
    private Point mPaddingPos;

    /**
     * Picture size that the cached stride, slice and position were computed for; it starts null,
     * so the first picture always refreshes them.
     */
    private Size mSrcImgSize = null;
    /**
     * Cached NV21 bytes of the rotated, even-trimmed watermark, rebuilt whenever
     * mNeedWaterMarkUpdated is set.
     */
    private byte[] mWaterMarkImg;
    /**
     * Set by both setters and by orientation or size changes; cleared only after processPicture
     * rebuilds the cached watermark.
     */
    private boolean mNeedWaterMarkUpdated = false;
    private Point mWaterMarkPos;
    private int mWaterMarkOrientation;
    /**
     * Per-pixel alpha from 0 to 255, in the same row-major order as the watermark's Y plane;
     * encodeYUV420SP fills it.
     */
    private short[] mAlphaOfWaterMark;

    /**
     * Row stride and height slice of the picture buffer; the chroma plane starts at rowStride *
     * heightSlice.
     */
    private int mSrcImgRowStride;
    private int mSrcImgHeightSlice;
    /**
     * Rotated bitmap size rounded down to even values, e.g. 501x201 becomes 500x200, so whole 2x2
     * chroma blocks fit.
     */
    private Size mWatermarkSize;
    private Bitmap mRotatedWMBitmap;

    public WaterMarkNode(WaterMarkInitParam waterMarkInitParam, NodeCallback callback) {
        super(150, WATERMARK_TAG, false);
        ConditionChecker.checkNotNull(waterMarkInitParam, "waterMarkInitParam");
        ConditionChecker.checkNotNull(callback, "callback");
        this.mNodeCallback = callback;
        // -1 matches no JPEG orientation, so the first picture always triggers a watermark
        // rebuild.
        mWaterMarkOrientation = -1;
    }

    public void reconfigure(WaterMarkInitParam waterMarkInitParam) {

    }

    public synchronized Bitmap getWaterMarkImage() {
        return this.mWaterMarkBitmap;
    }

    public synchronized void setWaterMarkImage(Bitmap waterMarkImage) {
        CLog.i(WATERMARK_TAG, "setWaterMarkImage ");
        ConditionChecker.checkNotNull(waterMarkImage, "waterMarkImage");
        // Marks the cached NV21 data stale so the next picture converts the new image.
        this.mWaterMarkBitmap = Bitmap.createBitmap(waterMarkImage);
        mNeedWaterMarkUpdated = true;
    }

    public synchronized Point getPaddingPosition() {
        return this.mPaddingPos;
    }

    public synchronized void setPaddingPosition(Point pos) {
        ConditionChecker.checkNotNull(pos, "pos");
        CLog.i(WATERMARK_TAG, "setPaddingPosition: x=%d, y=%d", pos.x, pos.y);
        this.mPaddingPos = pos;
        mNeedWaterMarkUpdated = true;
    }

    /**
     * Picks the top-left pixel for the watermark: bottom-left for 0, bottom-right for 90,
     * top-right for 180, top-left for 270. For example, picture 4000x3000, watermark 500x200,
     * padding (31,40) at 0 gives x=31 and y=3000-200-40=2760, then the evening step turns x into
     * 30.
     */
    private Point getWatermarkPosition(Size pictureSize, Size watermarkSize, Point paddingPos, int imageOrientation) {
        CLog.i(WATERMARK_TAG, "getWatermarkPosition: pictureSize=%dx%d, watermarkSize=%dx%d, imageOrientation=%d",
                pictureSize.getWidth(), pictureSize.getHeight(),
                watermarkSize.getWidth(), watermarkSize.getHeight(), imageOrientation);
        Point watermarkPos = new Point(paddingPos.x, paddingPos.y);

        // Any orientation not listed keeps the padding itself as the position.
        switch (imageOrientation) {
            case 180:
                watermarkPos.x = pictureSize.getWidth() - watermarkSize.getWidth() - paddingPos.x;
                watermarkPos.y = paddingPos.y;
                break;
            case 270:
                watermarkPos.x = paddingPos.y;
                watermarkPos.y = paddingPos.x;
                break;
            case 90:
                watermarkPos.x = pictureSize.getWidth() - watermarkSize.getWidth() - paddingPos.y;
                watermarkPos.y = pictureSize.getHeight() - watermarkSize.getHeight() - paddingPos.x;
                break;
            case 0:
                watermarkPos.x = paddingPos.x;
                watermarkPos.y = pictureSize.getHeight() - watermarkSize.getHeight() - paddingPos.y;
                break;
        }

        /* Start position of watermark should start at even. */
        if (watermarkPos.x % 2 != 0) {
            watermarkPos.x -= 1;
        }
        if (watermarkPos.y % 2 != 0) {
            watermarkPos.y -= 1;
        }
        CLog.i(WATERMARK_TAG, "getWatermarkPosition: paddingPos=(%d,%d), watermarkPos=(%d,%d)", paddingPos.x, paddingPos.y, watermarkPos.x, watermarkPos.y);

        return watermarkPos;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(WATERMARK_TAG, "processPicture E - picture %s", picture);
        if (mWaterMarkBitmap == null || mPaddingPos == null) {
            CLog.i(WATERMARK_TAG, "processPicture X");
            return picture;
        }

        Size pictureSize = picture.getImageInfo().getSize();
        if (pictureSize == null) {
            CLog.e(WATERMARK_TAG, "pictureSize is null");
            mNodeCallback.onError();
            return picture;
        }

        CaptureResult captureResult = picture.getImageInfo().getCaptureResult();
        Integer tempJpegOrientation = SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION);
        // A missing orientation is treated as 0, so processing continues with bottom-left
        // placement.
        if (tempJpegOrientation == null) {
            tempJpegOrientation = 0;
            CLog.e(WATERMARK_TAG, "[ERROR] CaptureResult.JPEG_ORIENTATION is null.");
        }

        if (mWaterMarkOrientation != tempJpegOrientation) {
            mWaterMarkOrientation = tempJpegOrientation;
            mNeedWaterMarkUpdated = true;
        }

        // Stride and height slice are read only here, when the size differs from the cached one;
        // equals(null) is false, so the first picture always enters.
        if (!pictureSize.equals(mSrcImgSize)) {
            mSrcImgSize = picture.getImageInfo().getSize();
            mSrcImgRowStride = picture.getImageInfo().getStrideInfo().getRowStride();
            mSrcImgHeightSlice = picture.getImageInfo().getStrideInfo().getHeightSlice();
            mNeedWaterMarkUpdated = true;
        }

        if (mNeedWaterMarkUpdated || mWaterMarkImg == null) {
            CLog.i(WATERMARK_TAG, "processPicture - mWaterMarkOrientation=%d", mWaterMarkOrientation);
            int rotateBitmap = 0;

            // Turns the bitmap against the JPEG orientation: JPEG 270 rotates it 90, JPEG 90
            // rotates it 270, 180 stays 180, and any other value leaves it upright.
            if (mWaterMarkOrientation == 270) {
                rotateBitmap = 90;
            } else if (mWaterMarkOrientation == 180) {
                rotateBitmap = 180;
            } else if (mWaterMarkOrientation == 90) {
                rotateBitmap = 270;
            }

            // Kept in a field so release can recycle it.
            mRotatedWMBitmap = ImageUtils.rotateBitmap(mWaterMarkBitmap, rotateBitmap);

            mWatermarkSize = new Size(mRotatedWMBitmap.getWidth() % 2 == 0 ? mRotatedWMBitmap.getWidth() : mRotatedWMBitmap.getWidth() - 1,
                    mRotatedWMBitmap.getHeight() % 2 == 0 ? mRotatedWMBitmap.getHeight() : mRotatedWMBitmap.getHeight() - 1);

            // getNV21 reads mWatermarkSize, so the size must be set on the line above first; the
            // call also replaces mAlphaOfWaterMark.
            mWaterMarkImg = getNV21(mRotatedWMBitmap);
            mWaterMarkPos = getWatermarkPosition(mSrcImgSize, mWatermarkSize, mPaddingPos, mWaterMarkOrientation);

            mNeedWaterMarkUpdated = false;
        }

        // The rented buffer goes back through returnByteBuffer on both the failure and success
        // paths.
        ByteBuffer dstRentBuffer = picture.rentByteBuffer();
        dstRentBuffer.rewind();

        if (!mergeWaterMarkImage(mWaterMarkImg, dstRentBuffer)) {
            CLog.e(WATERMARK_TAG, "processPicture fail - mergeWaterMarkImage fail");
            picture.returnByteBuffer(dstRentBuffer);
            mNodeCallback.onError();
            return null;
        }

        Integer processedOption = extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION);
        // Adds bit value 2 to the processed-option flags and keeps any existing bits, e.g. 1
        // becomes 3; a missing entry becomes 2.
        extraBundle.put(ExtraBundle.INFO_PROCESSED_OPTION, processedOption != null ? (processedOption | 2) : 2);

        picture.returnByteBuffer(dstRentBuffer);

        CLog.i(WATERMARK_TAG, "processPicture X");

        return picture;
    }

    @Override
    public synchronized void release() {

        if (mWaterMarkBitmap != null) {
            mWaterMarkBitmap.recycle();
            mWaterMarkBitmap = null;
        }

        if (mRotatedWMBitmap != null) {
            mRotatedWMBitmap.recycle();
            mRotatedWMBitmap = null;
        }

        mWaterMarkImg = null;
        mAlphaOfWaterMark = null;
        super.release();
    }

    /**
     * Converts row-major ARGB ints into a width*height Y plane followed by half-height rows of
     * interleaved V,U. Width and height must be even, because pixels are read in horizontal pairs
     * and chroma is written per row pair. It also fills mAlphaOfWaterMark, which must already hold
     * width*height entries.
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] rgba, int width, int height) {
        int pixelIndex = 0;
        int yIndex = 0;
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // Both rows of a pair map to the same chroma row; e.g. with width 500, rows 2 and 3
            // both start at frameSize + 500.
            int uvIndex = frameSize + (j >> 1) * width;
            // two horizontally adjacent pixels per step
            for (int i = 0; i < width; i += 2) {
                int alpha1 = (rgba[pixelIndex] & 0xff000000) >>> 24;
                int R1 = (rgba[pixelIndex] & 0xff0000) >> 16;
                int G1 = (rgba[pixelIndex] & 0xff00) >> 8;
                int B1 = (rgba[pixelIndex] & 0xff);

                // well known RGB to YUV algorithm
                int Y1 = ((2449 * R1 + 4809 * G1 + 802 * B1 + 934) >> 13);
                // The coefficients are fixed point over 8192 (>> 13), and each chroma row sums to
                // zero, so any grey (R=G=B) gives Cr=Cb=128.
                int Cr1 = ((4096 * R1 - 3432 * G1 - 664 * B1 + 128) >> 13) + 128;
                int Cb1 = ((-1384 * R1 - 2712 * G1 + 4096 * B1 + 128) >> 13) + 128;

                mAlphaOfWaterMark[pixelIndex] = (short) (alpha1 < 0 ? 0 : Math.min(alpha1, 255));
                pixelIndex++;

                int alpha2 = (rgba[pixelIndex] & 0xff000000) >>> 24;
                int R2 = (rgba[pixelIndex] & 0xff0000) >> 16;
                int G2 = (rgba[pixelIndex] & 0xff00) >> 8;
                int B2 = (rgba[pixelIndex] & 0xff);

                int Y2 = ((2449 * R2 + 4809 * G2 + 802 * B2 + 934) >> 13);
                int Cr2 = ((4096 * R2 - 3432 * G2 - 664 * B2 + 128) >> 13) + 128;
                int Cb2 = ((-1384 * R2 - 2712 * G2 + 4096 * B2 + 128) >> 13) + 128;

                mAlphaOfWaterMark[pixelIndex] = (short) (alpha2 < 0 ? 0 : Math.min(alpha2, 255));
                pixelIndex++;

                // Y values are clamped to 0..255 before narrowing to byte.
                yuv420sp[yIndex++] = (byte) (Y1 < 0 ? 0 : Math.min(Y1, 255));
                yuv420sp[yIndex++] = (byte) (Y2 < 0 ? 0 : Math.min(Y2, 255));

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                // meaning for every 4 Y pixels there are 1 V and 1 U. Note the sampling is every other
                // pixel AND every other scan line.
                if (j % 2 == 0) {
                    // An even row mixes its average with the byte already there. The odd row of
                    // the pair then overwrites the same two bytes, so the odd row's pair average
                    // is what remains.
                    yuv420sp[uvIndex] = (byte) ((((Cr2 + Cr1) >> 1) + yuv420sp[uvIndex]) >> 1);
                    yuv420sp[uvIndex + 1] = (byte) ((((Cb2 + Cb1) >> 1) + yuv420sp[uvIndex + 1]) >> 1);
                    uvIndex += 2;
                } else {
                    yuv420sp[uvIndex++] = (byte) ((Cr2 + Cr1) >> 1);
                    yuv420sp[uvIndex++] = (byte) ((Cb2 + Cb1) >> 1);
                }
            }
        }
    }

    /**
     * Reads only the top-left mWatermarkSize region of the bitmap, so a trimmed odd last column or
     * row is dropped. It allocates a fresh alpha array with the same pixel count.
     */
    private byte[] getNV21(Bitmap scaled) {
        int inputWidth = this.mWatermarkSize.getWidth();
        int inputHeight = this.mWatermarkSize.getHeight();

        CLog.e(WATERMARK_TAG, "getNV21 inputWidth = " + inputWidth + "  inputHeight = " + inputHeight);

        int[] argb = new int[inputWidth * inputHeight];
        mAlphaOfWaterMark = new short[inputWidth * inputHeight];

        scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);

        byte[] yuv = new byte[ImageUtils.getNV21BufferSize(inputWidth, inputHeight)];

        encodeYUV420SP(yuv, argb, inputWidth, inputHeight);

        return yuv;
    }

    /**
     * Alpha-blends the cached watermark into the picture in place, in 2x2 blocks: four Y bytes and
     * one V,U pair per block. Returns false with the picture untouched when cached state is
     * missing or the start lies past the right or bottom edge. Blocks that fall outside the
     * picture are skipped one at a time.
     */
    private boolean mergeWaterMarkImage(byte[] waterMarkImg, ByteBuffer pictureImg) {
        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage using ByteBuffer E");

        if (mWatermarkSize == null || mSrcImgSize == null || mWaterMarkPos == null) {
            CLog.e(WATERMARK_TAG, "mergeWaterMarkImage fail");
            return false;
        }

        final int heightOfWaterMark = mWatermarkSize.getHeight();
        final int widthOfWaterMark = mWatermarkSize.getWidth();
        final int srcImgRowStride = mSrcImgRowStride;
        final int srcImgHeightSlice = mSrcImgHeightSlice;
        final int srcImgWidth = mSrcImgSize.getWidth();
        final int srcImgHeight = mSrcImgSize.getHeight();

        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage : srcImgRowStride=%d, srcImgHeightSlice=%d, srcImgWidth=%d, srcImgHeight=%d",
                srcImgRowStride, srcImgHeightSlice, srcImgWidth, srcImgHeight);

        if (mWaterMarkPos.x >= srcImgWidth || mWaterMarkPos.y >= srcImgHeight) {
            CLog.e(WATERMARK_TAG, "mergeWaterMarkImage fail: position(%d, %d) is invalid.",
                    mWaterMarkPos.x, mWaterMarkPos.y);
            return false;
        }

        int yOffsetSrc = mWaterMarkPos.y * srcImgRowStride + mWaterMarkPos.x;
        // Chroma begins after rowStride*heightSlice Y bytes, and picture row y uses chroma row
        // y/2. Because x is even, the V,U pair for column x starts at byte x of that row.
        int chOffsetSrc = srcImgRowStride * srcImgHeightSlice + (mWaterMarkPos.y / 2) * srcImgRowStride + mWaterMarkPos.x;
        // In the watermark buffer, chroma follows its width*height Y plane with no padding.
        int chOffsetWaterMark = widthOfWaterMark * heightOfWaterMark;

        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage : blend start");
        for (int y0 = 0; y0 < heightOfWaterMark / 2; y0++) {
            int y = mWaterMarkPos.y + y0 * 2;
            int x = mWaterMarkPos.x;

            int indexSrcY1 = yOffsetSrc + y0 * 2 * srcImgRowStride;
            int indexSrcY2 = indexSrcY1 + srcImgRowStride;
            int indexSrcCh = chOffsetSrc + y0 * srcImgRowStride;

            // Skips the pair when the top row is above the picture or the lower row is past the
            // last row; e.g. height 3000 allows top rows up to 2998.
            if (y < 0 || y >= srcImgHeight - 1) {
                continue;
            }

            int indexWmY1 = y0 * 2 * widthOfWaterMark;
            int indexWmY2 = indexWmY1 + widthOfWaterMark;
            int indexWmCh = chOffsetWaterMark + y0 * widthOfWaterMark;

            for (int x0 = 0; x0 < widthOfWaterMark; x0 += 2) {
                // checking for valid range
                if (x + x0 < 0 || x + x0 >= srcImgWidth - 1) {
                    continue;
                }

                // Each byte becomes (src*(255-a) + wm*a)/255; e.g. src 100, wm 200 and a 128 give
                // 38300/255 = 150. An alpha of 0 keeps the picture byte, and 255 gives the
                // watermark byte.
                pictureImg.put(indexSrcY1 + x0, (byte) (((pictureImg.get(indexSrcY1 + x0) & 0xFF) * (255 - mAlphaOfWaterMark[indexWmY1 + x0])
                        + (waterMarkImg[indexWmY1 + x0] & 0xFF) * mAlphaOfWaterMark[indexWmY1 + x0]) / 255));
                pictureImg.put(indexSrcY1 + x0 + 1, (byte) (((pictureImg.get(indexSrcY1 + x0 + 1) & 0xFF) * (255 - mAlphaOfWaterMark[indexWmY1 + x0 + 1])
                        + (waterMarkImg[indexWmY1 + x0 + 1] & 0xFF) * mAlphaOfWaterMark[indexWmY1 + x0 + 1]) / 255));

                pictureImg.put(indexSrcY2 + x0, (byte) (((pictureImg.get(indexSrcY2 + x0) & 0xFF) * (255 - mAlphaOfWaterMark[indexWmY2 + x0])
                        + (waterMarkImg[indexWmY2 + x0] & 0xFF) * mAlphaOfWaterMark[indexWmY2 + x0]) / 255));
                pictureImg.put(indexSrcY2 + x0 + 1, (byte) ((((pictureImg.get(indexSrcY2 + x0 + 1) & 0xFF)) * (255 - mAlphaOfWaterMark[indexWmY2 + x0 + 1])
                        + (waterMarkImg[indexWmY2 + x0 + 1] & 0xFF) * mAlphaOfWaterMark[indexWmY2 + x0 + 1]) / 255));

                // The V and U bytes take the alpha of the upper row's two pixels in the block.
                pictureImg.put(indexSrcCh + x0, (byte) ((((pictureImg.get(indexSrcCh + x0) & 0xFF)) * (255 - mAlphaOfWaterMark[indexWmY1 + x0])
                        + (waterMarkImg[indexWmCh + x0] & 0xFF) * mAlphaOfWaterMark[indexWmY1 + x0]) / 255));
                pictureImg.put(indexSrcCh + x0 + 1, (byte) ((((pictureImg.get(indexSrcCh + x0 + 1) & 0xFF)) * (255 - mAlphaOfWaterMark[indexWmY1 + x0 + 1])
                        + (waterMarkImg[indexWmCh + x0 + 1] & 0xFF) * mAlphaOfWaterMark[indexWmY1 + x0 + 1]) / 255));
            }
        }
        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage : blend end");

        // When capture dumping is enabled, the blended buffer is written out, named by picture
        // size.
        if (FileUtils.isDumpCaptureImageEnabled()) {
            String fileName = String.format(Locale.UK, "watermarkMergedImage_%dx%d.nv21", srcImgWidth, srcImgHeight);
            FileUtils.dumpToFile(pictureImg, fileName);
        }

        CLog.i(WATERMARK_TAG, "mergeWaterMarkImage using ByteBuffer X");

        return true;
    }

    /**
     * toString prints only the identity hash of the capability, not its contents.
     */
    public static class WaterMarkInitParam {
        public CamCapability camCapability;

        public WaterMarkInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    this.getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /**
     * Invoked from processPicture whenever it returns null or meets a missing picture size.
     */
    public interface NodeCallback {
        void onError();
    }
}
