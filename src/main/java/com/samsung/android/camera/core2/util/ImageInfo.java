/*
 * Carries metadata for one image (size, format, timestamp, capture result, debug bytes, physical
 * id, picture type and stride layout), so it can be created before the pixels exist and completed
 * later. Values arrive through the full constructor, from an Image plus its capture result, or by
 * copying another ImageInfo. copyFrom assigns references, so the capture result, byte array and
 * StrideInfo end up shared by both objects. StrideInfo works out row stride, height slice and
 * whether the buffer has no padding, either from an Image's planes or from given numbers.
 */
package com.samsung.android.camera.core2.util;

import android.graphics.ImageFormat;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.container.PictureDataInfo.PicType;

import java.util.Locale;

/**
 * Meta data for an image. Can be used to hold meta data before the image is actually created
 * and can be filled up when the image is available.
 */
public class ImageInfo {
    private Size mSize;
    private int mFormat = 0;
    private long mTimestamp;
    private TotalCaptureResult mCaptureResult;
    private byte[] mExtraDebugInfoApp4;
    private String mPhysicalId;
    private PicType mPicType;
    private StrideInfo mStrideInfo;

    /**
     * Only the picture type is set; size, capture result and stride info stay null and the numbers
     * stay zero, the same state clear produces.
     */
    public ImageInfo() {
        mPicType = PicType.UNDEFINED;
    }

    public ImageInfo(Image image, TotalCaptureResult captureResult) {
        copyFrom(image, captureResult);
    }

    public ImageInfo(Size size, int format, long timestamp, TotalCaptureResult captureResult,
            StrideInfo strideInfo) {
        this(size, format, timestamp, captureResult, null, null, PicType.UNDEFINED, strideInfo);
    }

    public ImageInfo(Size size, int format, long timestamp, TotalCaptureResult captureResult,
            byte[] extraDebugInfoApp4, String physicalId, PicType picType, StrideInfo strideInfo) {
        mSize = size;
        mFormat = format;
        mTimestamp = timestamp;
        mCaptureResult = captureResult;
        mExtraDebugInfoApp4 = extraDebugInfoApp4;
        mPhysicalId = physicalId;
        mPicType = picType;
        mStrideInfo = strideInfo;
    }

    /**
     * The argument must not be null, because copyFrom reads its fields directly.
     */
    public ImageInfo(ImageInfo imageInfo) {
        this.copyFrom(imageInfo);
    }

    public void clear() {
        mSize = null;
        mFormat = 0;
        mTimestamp = 0L;
        mCaptureResult = null;
        mExtraDebugInfoApp4 = null;
        mPhysicalId = null;
        mPicType = PicType.UNDEFINED;
        mStrideInfo = null;
    }

    public void copyFrom(ImageInfo imageInfo) {
        mSize = imageInfo.mSize;
        mFormat = imageInfo.mFormat;
        mTimestamp = imageInfo.mTimestamp;
        mCaptureResult = imageInfo.mCaptureResult;
        mExtraDebugInfoApp4 = imageInfo.mExtraDebugInfoApp4;
        mPhysicalId = imageInfo.mPhysicalId;
        mPicType = imageInfo.mPicType;
        mStrideInfo = imageInfo.mStrideInfo;
    }

    /**
     * Debug bytes, physical id and picture type are reset here, because an Image carries none of
     * them; the rest comes from the image and its planes.
     */
    public void copyFrom(Image image, TotalCaptureResult captureResult) {
        mSize = new Size(image.getWidth(), image.getHeight());
        mFormat = image.getFormat();
        mTimestamp = image.getTimestamp();
        mCaptureResult = captureResult;
        mExtraDebugInfoApp4 = null;
        mPhysicalId = null;
        mPicType = PicType.UNDEFINED;
        mStrideInfo = new StrideInfo(image);
    }

    public TotalCaptureResult getCaptureResult() {
        return mCaptureResult;
    }

    public void setCaptureResult(TotalCaptureResult captureResult) {
        mCaptureResult = captureResult;
    }

    public byte[] getExtraDebugInfoApp4() {
        return mExtraDebugInfoApp4;
    }

    /**
     * Accumulates instead of replacing: the first non-null array is stored as given, later
     * non-null arrays are merged onto it with ArrayUtils.addAll, and null never drops data already
     * held. Only clear or copyFrom remove it.
     */
    public void setExtraDebugInfoApp4(byte[] extraDebugInfoApp4) {
        if (mExtraDebugInfoApp4 == null) {
            mExtraDebugInfoApp4 = extraDebugInfoApp4;
        } else if (extraDebugInfoApp4 != null) {
            mExtraDebugInfoApp4 = ArrayUtils.addAll(mExtraDebugInfoApp4, extraDebugInfoApp4);
        }
    }

    public int getFormat() {
        return mFormat;
    }

    public void setFormat(int format) {
        mFormat = format;
    }

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getPhysicalId() {
        return mPhysicalId;
    }

    public void setPhysicalId(String physicalId) {
        mPhysicalId = physicalId;
    }

    public PicType getPicType() {
        return mPicType;
    }

    public void setPicType(PicType picType) {
        mPicType = picType;
    }

    public StrideInfo getStrideInfo() {
        return mStrideInfo;
    }

    public void setStrideInfo(StrideInfo strideInfo) {
        mStrideInfo = strideInfo;
    }

    @Override
    public String toString() {
        // The byte array is shown only by its length, for example "length 128", never by its
        // contents.
        return String.format(Locale.UK, "ImageInfo - size(%s), format(%d), timeStamp(%d), "
                        + "captureResult(%s), extraDebugInfoApp4(%s), physicalId(%s), picType(%s), %s",
                mSize, mFormat, mTimestamp, mCaptureResult,
                mExtraDebugInfoApp4 != null ? "length " + mExtraDebugInfoApp4.length : "null",
                mPhysicalId, mPicType, mStrideInfo);
    }

    public String toSimpleString() {
        return String.format(Locale.UK, "size(%s), format(%d), %s", mSize, mFormat, mStrideInfo);
    }

    /**
     * Stride information
     */
    public static class StrideInfo {
        private final int mRowStride;
        private final int mHeightSlice;
        private final boolean mIsPacked;

        /**
         * Zero size with zero stride and slice, so both comparisons match and it counts as packed.
         */
        public static final StrideInfo EMPTY_STRIDE_INFO = new StrideInfo(new Size(0, 0), 0, 0);

        /**
         * Assumes no padding: row stride equals width and slice equals height.
         */
        public StrideInfo(Size imageSize) {
            mRowStride = imageSize.getWidth();
            mHeightSlice = imageSize.getHeight();
            mIsPacked = true;
        }

        public StrideInfo(Size imageSize, int rowStride, int heightSlice) {
            mRowStride = rowStride;
            mHeightSlice = heightSlice;
            // For a 4000x3000 size with row stride 4032 and slice 3000, packed is false because
            // the stride exceeds the width.
            mIsPacked = (rowStride == imageSize.getWidth()) && (heightSlice == imageSize.getHeight());
        }

        public StrideInfo(Image image) {
            Image.Plane[] planes = image.getPlanes();
            switch (image.getFormat()) {
                case ImageFormat.YUV_420_888:
                    // Plane 0 is the Y plane and its row stride is read directly. The slice is
                    // not, so it is derived below from the offset between plane 0 and plane 2
                    // buffers.
                    mRowStride = planes[0].getRowStride();
                    int byteBufferY = (int) ImageUtils.getPlaneOffset(planes[0].getBuffer(),
                            planes[2].getBuffer());
                    // Example: row stride 4032 and an offset of 4032 x 3040 bytes give a slice of
                    // 3040; with an image height of 3000 the image is not packed.
                    mHeightSlice = byteBufferY / mRowStride;
                    mIsPacked = (mRowStride == image.getWidth() && mHeightSlice == image.getHeight());
                    break;
                case ImageFormat.JPEG:
                    // JPEG data is compressed and has no row layout to describe, so width and
                    // height are used and it is treated as packed.
                    mRowStride = image.getWidth();
                    mHeightSlice = image.getHeight();
                    mIsPacked = true;
                    break;
                default:
                    // Other formats take the first plane's row stride and the image height, and
                    // are marked packed.
                    mRowStride = planes[0].getRowStride();
                    mHeightSlice = image.getHeight();
                    mIsPacked = true;
            }
        }

        public int getRowStride() {
            return mRowStride;
        }

        public int getHeightSlice() {
            return mHeightSlice;
        }

        public boolean isPackedFormat() {
            return mIsPacked;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "StrideInfo[rowStride(%d), heightSlice(%d), isPacked(%b)]",
                    mRowStride, mHeightSlice, mIsPacked);
        }
    }
}
