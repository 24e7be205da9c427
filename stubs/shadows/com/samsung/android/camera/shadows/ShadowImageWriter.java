/*
 * Lets code that feeds an ImageReader through an ImageWriter run on the host. newInstance ties the
 * writer to the reader's Surface and size, each dequeue hands out a fresh NV21-backed image, and
 * queueing copies that image's bytes to the reader as a frame and invalidates the image.
 */
package com.samsung.android.camera.shadows;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Stands in for an ImageWriter, whose native producer does not run on the host. A writer is made
 * on the Surface of an ImageReader and has its size; a dequeued Image holds a YUV_420_888 frame in
 * NV21 memory (the planes as a camera gives them: Y, then V and U interleaved), and a queued Image
 * becomes the next frame of that ImageReader.
 */
@Implements(value = ImageWriter.class, isInAndroidSdk = false)
public class ShadowImageWriter {
    private Surface mSurface;
    private int mWidth;
    private int mHeight;

    @Implementation
    protected static ImageWriter newInstance(Surface surface, int maxImages) {
        ImageReader reader = ShadowFrameImageReader.readerOf(surface);
        if (reader == null) {
            throw new IllegalArgumentException("the surface is no ImageReader's");
        }
        ImageWriter writer = Shadow.newInstanceOf(ImageWriter.class);
        ShadowImageWriter shadow = Shadow.extract(writer);
        shadow.mSurface = surface;
        shadow.mWidth = reader.getWidth();
        shadow.mHeight = reader.getHeight();
        return writer;
    }

    @Implementation
    protected Image dequeueInputImage() {
        // maxImages is ignored here, so dequeueing never throws, unlike the framework, which
        // throws IllegalStateException once maxImages images are dequeued.
        return new WriterImage(mWidth, mHeight);
    }

    @Implementation
    protected void queueInputImage(Image image) {
        WriterImage frame = (WriterImage) image;
        byte[] data = new byte[frame.mMemory.capacity()];
        frame.mMemory.get(0, data);
        ShadowFrameImageReader.queueFrame(mSurface, data, mWidth, mHeight, ImageFormat.YUV_420_888, frame.mTimestamp);
        frame.close();
    }

    @Implementation
    protected void close() {
        mSurface = null;
    }

    /**
     * A frame to fill: packed NV21 memory, with the U and V planes interleaved in it.
     */
    private static final class WriterImage extends Image {
        private final int mImageWidth;
        private final int mImageHeight;
        private final ByteBuffer mMemory;
        private final Plane[] mPlanes;
        private long mTimestamp;

        WriterImage(int width, int height) {
            mImageWidth = width;
            mImageHeight = height;
            mMemory = ByteBuffer.allocateDirect(Pixels.nv21Size(width, height));
            int lumaSize = width * height;
            int chromaSize = mMemory.capacity() - lumaSize;
            mPlanes = new Plane[]{
                    new WriterPlane(mMemory.slice(0, lumaSize), width, 1),
                    new WriterPlane(mMemory.slice(lumaSize + 1, chromaSize - 1), width, 2),
                    new WriterPlane(mMemory.slice(lumaSize, chromaSize - 1), width, 2)};
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mImageWidth;
        }

        @Override
        public int getHeight() {
            return mImageHeight;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public void setTimestamp(long timestamp) {
            throwISEIfImageIsInvalid();
            mTimestamp = timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return mPlanes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    private static final class WriterPlane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        WriterPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            mBuffer = buffer;
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
