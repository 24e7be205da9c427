package com.samsung.android.camera.core2.util;

import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Direct buffer containing an image. It includes an image information such as size, format.
 */
public class ImageBuffer extends DirectBuffer {
    private final ImageInfo mImageInfo;

    /**
     * The info is copied, so later changes to the caller's ImageInfo do not reach this buffer.
     * Null gives a cleared info.
     */
    protected ImageBuffer(
            ByteBuffer byteBuffer, DirectBuffer wrapBuffer, boolean needRelease, ImageInfo imageInfo) {
        super(byteBuffer, wrapBuffer, needRelease);
        mImageInfo = new ImageInfo();

        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public static ImageBuffer allocate(int capacity, ImageInfo imageInfo) {
        ConditionChecker.checkPositive(capacity, "capacity");
        return new ImageBuffer(nativeAllocateNativeHeap(capacity), null, true, imageInfo);
    }

    /**
     * Copies the full capacity no matter what position and limit src has, then restores src's
     * position and limit. The copy is left rewound.
     */
    public static ImageBuffer copyFrom(ImageBuffer src) {
        ConditionChecker.checkNotNull(src, "buffer");

        ImageBuffer copied = allocate(src.capacity(), src.getImageInfo());
        int tempLimit = src.limit();
        int tempPosition = src.position();
        src.clear();
        copied.put(src);
        copied.rewind();
        // The limit is restored before the position, because a position beyond the current limit
        // would be rejected.
        src.limit(tempLimit);
        src.position(tempPosition);

        return copied;
    }


    /**
     * Wraps a ByteBuffer to ImageBuffer.
     *
     * An internal ByteBuffer of ImageBuffer is a duplicate of the specified ByteBuffer. If this method is called
     * with a DirectByteBuffer, then consider to use {@link #wrap(DirectBuffer, ImageInfo)} for performance.
     *
     * @param byteBuffer A ByteBuffer to be wrapped.
     * @param needRelease If it is true, the internal ByteBuffer will be released with ImageBuffer.
     */
    public static ImageBuffer wrap(
            ByteBuffer byteBuffer, boolean needRelease, ImageInfo imageInfo) {
        // Only the ByteBuffer view is duplicated, not its contents, so writes show up in both.
        return new ImageBuffer(byteBuffer.duplicate(), null, needRelease, imageInfo);
    }

    /**
     * Wraps a sub-range of ByteBuffer to ImageBuffer.
     *
     * An internal ByteBuffer of ImageBuffer will always point to the same address of the specified ByteBuffer. However,
     * if this method is called with a DirectByteBuffer, then consider to use
     * {@link #wrap(DirectBuffer, int, int, ImageInfo)} for performance.
     *
     * @param byteBuffer A ByteBuffer to be wrapped.
     * @param offset the index of the first byte of the sub-range to be included in the ImageBuffer
     * @param count the number of byte to be included in the ImageBuffer
     * @param needRelease If it is true, the internal ByteBuffer will be released with ImageBuffer.
     */
    public static ImageBuffer wrap(
            ByteBuffer byteBuffer, int offset, int count, boolean needRelease, ImageInfo imageInfo) {
        // The source's limit and position are saved and restored after slicing, so the caller sees
        // no change. offset + count must not exceed the capacity.
        int tempLimit = byteBuffer.limit();
        int tempPosition = byteBuffer.position();
        ((Buffer) byteBuffer).limit(offset + count).position(offset);
        ImageBuffer result = new ImageBuffer(byteBuffer.slice(), null, needRelease, imageInfo);
        ((Buffer) byteBuffer).limit(tempLimit).position(tempPosition);
        return result;
    }

    /**
     * Wrap a DirectBuffer to ImageBuffer.
     *
     * An internal ByteBuffer of ImageBuffer will always point to the same address of the specified DirectBuffer.
     * The returned ImageBuffer has no ownership of life cycle.
     *
     * @param src A source DirectBuffer to be wrapped.
     */
    public static ImageBuffer wrap(DirectBuffer src, ImageInfo imageInfo) {
        // Keeps a reference to src only if src owns or wraps memory, which ties the wrapper to the
        // source's lifetime. The wrapper itself never releases anything.
        return new ImageBuffer(src.mByteBuffer.duplicate(),
                src.mWrapBuffer == null && !src.mNeedRelease ? null : src, false, imageInfo);
    }

    /**
     * Wrap a sub-range of DirectBuffer to ImageBuffer.
     *
     * An internal ByteBuffer of ImageBuffer will always point to the same address of the specified DirectBuffer.
     * For more information see {@link ImageBuffer#wrap(DirectBuffer, ImageInfo)}.
     *
     * @param src A source DirectBuffer to be wrapped.
     * @param offset the index of the first byte of the sub-range to be included in the ImageBuffer
     * @param count the number of byte to be included in the ImageBuffer
     */
    public static ImageBuffer wrap(DirectBuffer src, int offset, int count, ImageInfo imageInfo) {
        int tempLimit = src.mByteBuffer.limit();
        int tempPosition = src.mByteBuffer.position();
        ((Buffer) src.mByteBuffer).limit(offset + count).position(offset);
        ImageBuffer result = new ImageBuffer(src.mByteBuffer.slice(),
                src.mWrapBuffer == null && !src.mNeedRelease ? null : src, false, imageInfo);
        ((Buffer) src.mByteBuffer).limit(tempLimit).position(tempPosition);
        return result;
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        if (imageInfo == null) {
            mImageInfo.clear();
        } else {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public void setImageInfo(Image image, TotalCaptureResult totalCaptureResult) {
        if (image == null) {
            mImageInfo.clear();
        } else {
            mImageInfo.copyFrom(image, totalCaptureResult);
        }
    }

    public void getAndUpdateImageInfo(ImageBuffer buffer) {
        // Copies this buffer's info into the target after the data, so the target's info matches
        // what it now holds.
        super.get(buffer);
        buffer.setImageInfo(mImageInfo);
    }

    public void getAndUpdateImageInfo(ImageFile file) {
        super.get(file);
        file.setImageInfo(mImageInfo);
    }

    public void putAndUpdateImageInfo(Image image, TotalCaptureResult totalCaptureResult) {
        super.put(image);
        setImageInfo(image, totalCaptureResult);
    }

    public void putAndUpdateImageInfo(ImageBuffer buffer) {
        super.put(buffer);
        setImageInfo(buffer.mImageInfo);
    }

    public void putAndUpdateImageInfo(ImageFile file) {
        super.put(file);
        setImageInfo(file.getImageInfo());
    }

    @Override
    public ImageBuffer duplicate() {
        // The duplicate shares memory and release ownership stays with the original. It gets its
        // own copy of the image info.
        return new ImageBuffer(mByteBuffer.duplicate(),
            mWrapBuffer == null && !mNeedRelease ? null : this, false, mImageInfo);
    }

    @Override
    public ImageBuffer slice(int offset, int count) {
        int tempLimit = mByteBuffer.limit();
        int tempPosition = mByteBuffer.position();
        ((Buffer) mByteBuffer).limit(offset + count).position(offset);
        ImageBuffer result = new ImageBuffer(mByteBuffer.slice(),
                mWrapBuffer == null && !mNeedRelease ? null : this, false, mImageInfo);
        ((Buffer) mByteBuffer).limit(tempLimit).position(tempPosition);
        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s - buffer(%s), size(%s), " +
                "format(%s), timestamp(%d)", getClass().getSimpleName(), mByteBuffer, mImageInfo.getSize(),
                ImageUtils.toImageFormatString(mImageInfo.getFormat()), mImageInfo.getTimestamp());
    }
}
